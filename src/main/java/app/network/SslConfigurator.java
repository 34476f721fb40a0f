/*
 * Replaces the process-wide defaults that HttpsURLConnection uses for host-name checking and
 * server certificate trust. installCertificateChecks sets a host-name verifier that compares the
 * leaf certificate's serial number and subject against fixed values for a few named hosts and
 * defers to the platform verifier for the rest. It then builds a TLS context around
 * CertChainTrustManager, which may apply extra checks chosen by a stored preference before
 * delegating to the platform trust manager. Only when a trust store was supplied does it retry a
 * failure by reordering the peer chain and validating it with PKIX against that store. Only
 * connections opened after the call pick up these defaults.
 */
package app.network;

import android.os.Build;
import android.util.Log;

import com.norlerio.armorxmail.activity.MainActivity;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.X509Certificate;

public class SslConfigurator
{
    /**
     * Built once and shared by later calls; it stays null if construction fails, so the next call
     * tries again.
     */
    private static TrustManager[] trustManagers;

    /**
     * Captured at class load, before installCertificateChecks replaces the default, so the
     * fallback reaches the platform verifier and not the replacement itself, which would recurse.
     */
    private static final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * With a null keyStore the factory is initialised with null, which JSSE takes as the platform
     * default trust store, and the PKIX fallback in checkServerTrusted is skipped.
     */
    public static class CertChainTrustManager implements X509TrustManager
    {

        private X509TrustManager originalX509TrustManager;
        private X509TrustManager standardTrustManager = null;
        private KeyStore trustStore;

        public CertChainTrustManager(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException
        {
            this.trustStore = keyStore;
            TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
            factory.init(keyStore);
            TrustManager[] trustManagers = factory.getTrustManagers();
            // The first trust manager the factory returns is taken as the X.509 one.
            originalX509TrustManager = (X509TrustManager) trustManagers[0];
        }

        /**
         * Returns the first certificate, in list order, whose issuer matches no subject in the
         * list or whose first match is itself; null if every certificate points to another one, as
         * in a cycle.
         */
        private java.security.cert.X509Certificate findRootCert(List<java.security.cert.X509Certificate> certList)
        {
            java.security.cert.X509Certificate rootCert = null;

            for (java.security.cert.X509Certificate cert : certList) {
                java.security.cert.X509Certificate signer = findSigner(cert, certList);
                if (signer == null || signer.equals(cert)) { // no signer found or self-signed
                    rootCert = cert;
                    break;
                }
            }

            return rootCert;
        }

        /**
         * Matches by comparing distinguished names only, not signatures; the first certificate
         * whose subject equals signedCert's issuer wins, which is signedCert itself when it is
         * self-issued and listed first.
         */
        private java.security.cert.X509Certificate findSigner(java.security.cert.X509Certificate signedCert, List<java.security.cert.X509Certificate> certList)
        {
            java.security.cert.X509Certificate signer = null;

            for (java.security.cert.X509Certificate cert : certList) {
                Principal signerDN = cert.getSubjectDN();
                Principal issuerDN = signedCert.getIssuerDN();
                if (signerDN.equals(issuerDN)) {
                    signer = cert;
                    break;
                }
            }
            return signer;
        }


        /**
         * Finds the first other certificate issued by signingCert's subject; excluding signingCert
         * keeps a self-signed root from being found as its own child.
         */
        private java.security.cert.X509Certificate findSignedCert(java.security.cert.X509Certificate signingCert, List<java.security.cert.X509Certificate> certList)
        {
            java.security.cert.X509Certificate signed = null;

            for (java.security.cert.X509Certificate cert : certList) {
                Principal signingDN = signingCert.getSubjectDN();
                Principal issuerDN = cert.getIssuerDN();
                if (signingDN.equals(issuerDN) && !cert.equals(signingCert)) {
                    signed = cert;
                    break;
                }
            }
            return signed;
        }


        /**
         * Rebuilds leaf-first order with the root in the last slot and each certificate it issued
         * in the slot before. Example: [B, leaf, root], where root issued B and B issued leaf,
         * gives chain[2]=root, chain[1]=B, chain[0]=leaf. Slots no link reaches stay null, and i >
         * 0 stops the walk once the array is full.
         */
        private java.security.cert.X509Certificate[] reorderCertificateChain(java.security.cert.X509Certificate[] origChain)
        {
            java.security.cert.X509Certificate[] chain = new java.security.cert.X509Certificate[origChain.length];

            List<java.security.cert.X509Certificate> certList = Arrays.asList(origChain);
            int i=chain.length-1;
            java.security.cert.X509Certificate rootCert = findRootCert(certList);
            chain[i] = rootCert;

            java.security.cert.X509Certificate signedCert = rootCert;

            while ((signedCert = findSignedCert(signedCert, certList)) != null && i > 0) {
                chain[--i] = signedCert;
            }
            return chain;
        }


        @Override
        public void checkClientTrusted(final java.security.cert.X509Certificate[] x509Certificates, final String authType) throws CertificateException
        {
            standardTrustManager.checkClientTrusted( x509Certificates, authType );
        }


        @Override
        public void checkServerTrusted(final java.security.cert.X509Certificate[] x509Certificates, final String authType) throws CertificateException
        {
            // With the preference at "1" the chain and auth type get extra checks first; any other
            // value goes straight to the normal check, which runs in both cases.
            MainActivity.Prefs prefs = new MainActivity.Prefs();
            final String allowSsl = prefs.getStringPref("allowTrustAllSSL", "0");
            if (allowSsl.equals("1")) {

                // These argument errors are unchecked IllegalArgumentExceptions, so they propagate
                // outside the CertificateException handling below.
                if (x509Certificates == null || x509Certificates.length == 0) {
                    throw new IllegalArgumentException("Certificate is null or empty");
                }

                if (authType == null || authType.length() == 0) {
                    throw new IllegalArgumentException("Authtype is null or empty");
                }

                // The auth type must be one of these five names, compared case-insensitively.
                if (!authType.equalsIgnoreCase("ECDHE_RSA") && !authType.equalsIgnoreCase("ECDHE_ECDSA") && !authType.equalsIgnoreCase("RSA") &&
                        !authType.equalsIgnoreCase("GENERIC") && !authType.equalsIgnoreCase("ECDSA")) {
                    throw new CertificateException("Certificate is not trust");
                }


                try {
                    // Only the first entry's validity dates are checked here, against the current
                    // time.
                    x509Certificates[0].checkValidity();
                } catch (Exception e) {
                    Log.e("CertificateException1", "Certificate not valid or trusted");
                    throw new CertificateException("Certificate not valid or trusted.");
                }

            }
            try {
                Log.e("CertificateException1", "CHECK OK!");
                // The platform store decides first; the fallback runs only when this throws.
                originalX509TrustManager.checkServerTrusted(x509Certificates, authType);
            } catch (CertificateException ce) {
                Log.e("CertificateException1", "1 CHECK FAIL! " + ce.getMessage());
                // With no custom store, which is how installCertificateChecks builds this manager,
                // the platform failure is final.
                if (trustStore == null) {
                    throw ce;
                }
                // PKIX needs the path ordered from leaf toward root, so peer chains sent in
                // another order are rearranged before the CertPath is built.
                java.security.cert.X509Certificate[] chain = reorderCertificateChain(x509Certificates);
                CertPathValidator certPathValidator;
                try {
                    certPathValidator = CertPathValidator.getInstance("PKIX");
                } catch (NoSuchAlgorithmException e) {
                    Log.e("CertificateException1", "NoSuchAlgorithmException: " + e.getMessage());
                    throw new CertificateException(e);
                }
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
                List<java.security.cert.X509Certificate> certificateList = Arrays.asList(chain);
                CertPath certPath = certificateFactory.generateCertPath(certificateList);
                PKIXParameters pkixParameters;
                try {
                    pkixParameters = new PKIXParameters(trustStore);
                } catch (InvalidAlgorithmParameterException e) {
                    Log.e("CertificateException1", "invalidAlgorithmParameterException" + e.getMessage());
                    throw new CertificateException(e);
                } catch (KeyStoreException e) {
                    Log.e("CertificateException1", "keyStoreException: " + e.getMessage());
                    throw new CertificateException(e);
                }
                // Revocation checking is off, so validation rests on signatures, dates and the
                // anchors in trustStore.
                pkixParameters.setRevocationEnabled(false);
                try {
                    certPathValidator.validate(certPath, pkixParameters);
                } catch (CertPathValidatorException e) {
                    Log.e("CertificateException1", "certPathValidatorException: " + e.getMessage());
                    throw new CertificateException(e);
                } catch (InvalidAlgorithmParameterException e) {
                    Log.e("CertificateException1", "invalidAlgorithmParameterException: " + e.getMessage());
                    throw new CertificateException(e);
                }

            }
        }


        @Override
        public java.security.cert.X509Certificate[] getAcceptedIssuers()
        {
            // An empty array, so no issuer hints are offered.
            return new java.security.cert.X509Certificate[0];
        }
    }


    /**
     * Changes process-wide state on every call: a new verifier instance is installed and a new TLS
     * context is built around the shared trust managers.
     */
    public static void installCertificateChecks()
    {
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier()
        {
            @Override
            public boolean verify(String hostname, SSLSession session)
            {
                // For this host the name is accepted only when the leaf's serial number and
                // subject DN both equal the fixed values. If the chain cannot be read, control
                // falls through to the later checks and finally to the platform verifier.
                if (hostname.equals("mail.securemail.example"))
                {
                    try {
                        X509Certificate[] certificates = session.getPeerCertificateChain();
                        String serialNumber = certificates[0].getSerialNumber().toString();
                        String SubjectDN = certificates[0].getSubjectDN().toString();

                        return serialNumber.equals("9953141407941456112") && SubjectDN.equals("CN=*.securemail.example, OU=Domain Control Validated");

                    } catch (SSLPeerUnverifiedException e) {
                        e.printStackTrace();
                    }

                }

                if (hostname.equals("webmail-b.securemail.example"))
                {
                    try {
                        X509Certificate[] certificates = session.getPeerCertificateChain();
                        String serialNumber = certificates[0].getSerialNumber().toString();
                        String SubjectDN = certificates[0].getSubjectDN().toString();

                        return serialNumber.equals("9953141407941456112") && SubjectDN.equals("CN=*.securemail.example, OU=Domain Control Validated");

                    } catch (SSLPeerUnverifiedException e) {
                        e.printStackTrace();
                    }

                }

                // For this host the verifier refuses whenever the chain can be read; the fetched
                // values are not used.
                if (hostname.equals("webmail.b.securemail.example"))
                {
                    try {
                        X509Certificate[] certificates = session.getPeerCertificateChain();
                        String serialNumber = certificates[0].getSerialNumber().toString();
                        String SubjectDN = certificates[0].getSubjectDN().toString();

                        return false;

                    } catch (SSLPeerUnverifiedException e) {
                        e.printStackTrace();
                    }

                }

                if (hostname.equals("app.securemail.example"))
                {
                    try {
                        X509Certificate[] certificates = session.getPeerCertificateChain();
                        String serialNumber = certificates[0].getSerialNumber().toString();
                        String SubjectDN = certificates[0].getSubjectDN().toString();

                        return serialNumber.equals("9953141407941456112") && SubjectDN.equals("CN=*.securemail.example, OU=Domain Control Validated");

                    } catch (SSLPeerUnverifiedException e) {
                        e.printStackTrace();
                    }
                }

                // Every other host, and any listed host whose chain could not be read, gets the
                // platform's standard check.
                return platformHostnameVerifier.verify(hostname, session);
            }
        });

        /**
         * Verify Certificate
         */
        if (trustManagers == null) {
            // Built with a null store, so the manager uses the platform default store and has no
            // PKIX fallback.
            try {
                trustManagers = new TrustManager[]{new CertChainTrustManager(null)};
            } catch (final NoSuchAlgorithmException e) {
                Log.e("allowAllSSL", e.toString());
                e.printStackTrace();
            } catch (KeyStoreException e) {
                Log.e("allowAllSSL", e.toString());
                e.printStackTrace();
            }
        }


        try
        {
            final SSLContext sc = SSLContext.getInstance("TLS");
            // If trustManagers is still null here, SSLContext.init falls back to the default trust
            // managers; with no key managers given, no client certificate is offered.
            sc.init(null, trustManagers, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e("allowAllSSL", e.toString());
        }
        catch (KeyManagementException e)
        {
            Log.e("allowAllSSL", e.toString());
        }
    }

}
