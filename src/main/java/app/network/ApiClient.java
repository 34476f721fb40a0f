/*
 * Builds the single shared Retrofit instance that ApiService calls go through, pairing a Gson
 * converter with an OkHttp client whose TLS checks are customized here. getClient creates it
 * lazily from the static BASE_URL and returns null while that URL is empty. resetClient drops the
 * cached instance so the next getClient rebuilds it, which is how a changed BASE_URL takes effect.
 * The OkHttp client combines a custom X509TrustManager, a hostname verifier with fixed certificate
 * matching for a few hosts, and CookieInterceptor.
 */
package app.network;

import android.os.Build;
import android.util.Log;

import com.norlerio.armorxmail.activity.MainActivity;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    /**
     * Empty until callers assign it; it must be set, and resetClient called if a client already
     * exists, before getClient returns a usable instance.
     */
    public static String BASE_URL = "";
    private static Retrofit retrofit = null;
    public static Retrofit getClient() {
        // A cached instance is reused even if BASE_URL changes later, and an empty URL skips
        // building, so callers must handle a null result.
        if ( retrofit == null && BASE_URL.length() > 0 ) {

            // The callback executor posts every Retrofit callback to the main looper, so enqueue
            // callbacks run on the UI thread.
            retrofit = new Retrofit.Builder().baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(getUnsafeOkHttpClient())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
        }
        return retrofit;
    }


    /**
     * Any failure while building the SSL context or the client is rethrown as an unchecked
     * RuntimeException before anything is cached, so retrofit stays null.
     */
    private static OkHttpClient getUnsafeOkHttpClient() {
        try {
            // Trust manager: with "allowTrustAllSSL" first checks auth type and validity, then always
            // delegates to the original trust manager and re-validates the reordered chain
            final TrustManager[] trustManagers = new TrustManager[] {
                new X509TrustManager() {

                    /**
                     * ищем узел цепочки, который является корневым
                     */
                    private X509Certificate findRootCert(List<X509Certificate> certs) {
                        // проходим по всем узлам
                        X509Certificate root = null;
                        // Picks the first certificate, in array order, that has no signer in the
                        // list or whose signer is itself. For example, with [leaf, intermediate,
                        // root] the leaf and intermediate both have signers present, so root,
                        // whose issuer equals its own subject, is chosen. Returns null only if
                        // every certificate has a different signer in the list.
                        for (X509Certificate cert : certs) {
                            // находим для каждого сертификата того, кто его подписал
                            final X509Certificate signer = findSigner(cert, certs);

                            // подписант не найден или сертификат самоподписан - кандидат на корень
                            if (signer == null || signer.equals(cert)) {
                                root = cert;
                                break;
                            }
                        }

                        return root;
                    }

                    /**
                     * поиск сертификата, подписанного данным сертификатом
                     */
                    private X509Certificate findSignedCert(X509Certificate cert, List<X509Certificate> certificates) {
                        // Matches by distinguished name only, without verifying signatures, and
                        // returns the first other certificate whose issuer DN equals cert's
                        // subject DN, or null.
                        X509Certificate signed = null;

                        // проходим по всему списку
                        for (X509Certificate crt : certificates) {
                            // subject предполагаемого подписанта
                            final Principal subjectDN = cert.getSubjectDN();
                            // издатель проверяемого сертификата
                            final Principal issuerDN = crt.getIssuerDN();
                            // издатель совпадает и это не тот же сертификат
                            if (issuerDN.equals(subjectDN) && !crt.equals(cert)) {
                                signed = crt;
                                break;
                            }
                        }

                        return signed;
                    }

                    /**
                     * поиск того, кто подписал сертификат
                     */
                    private X509Certificate findSigner(X509Certificate cert, List<X509Certificate> certificates) {
                        // Also a name match only: the first certificate whose subject DN equals
                        // cert's issuer DN, which for a self-signed cert may be cert itself.
                        X509Certificate signer = null;
                        // итерируем по списку всех сертификатов
                        for (X509Certificate crt : certificates) {
                            Principal subjectDN = crt.getSubjectDN();
                            Principal issuerDN = cert.getIssuerDN();
                            if (subjectDN.equals(issuerDN)) {
                                signer = crt;
                                break;
                            }
                        }
                        return signer;
                    }

                    /**
                     * упорядочивание цепочки сертификатов: корень в конце, подписанные им перед ним
                     */
                    private X509Certificate[] reorderCertificateChain(X509Certificate[] certificates) {
                        // Fills the output from the last slot backwards: the root goes last, then
                        // the certificate it signed, and so on. For example, input [root, leaf,
                        // intermediate] yields [leaf, intermediate, root]. The loop stops when no
                        // signed certificate is found or slot 0 is filled, and any slots it never
                        // reached stay null.
                        final X509Certificate[] ordered = new X509Certificate[certificates.length];
                        // массив конвертируем в список
                        final List<X509Certificate> unordered = Arrays.asList(certificates);
                        int position = certificates.length - 1;
                        // корневой сертификат ставим на последнюю позицию
                        ordered[position] = findRootCert(unordered);
                        // начинаем идти с верхней позиции
                        while (true) {
                            // поиск сертификата, подписанного текущим
                            final X509Certificate signed = findSignedCert(ordered[position], unordered);
                            // проверка, что он найден и есть свободная позиция
                            if (signed != null && position > 0) {
                                ordered[--position] = signed;
                            } else {
                                break;
                            }
                        }
                        return ordered;
                    }

                    // Loaded together with originalX509TrustManager on the first
                    // defaultTrustManager call. The fallback path in checkServerTrusted reads it
                    // afterwards, so that call has to happen first.
                    private KeyStore trustStore;
                    private X509TrustManager originalX509TrustManager;

                    // Looks up the platform default X509TrustManager once and caches it; passing a
                    // null KeyStore to init selects the system trust anchors. Any lookup failure
                    // becomes a CertificateException, which the catch in checkServerTrusted
                    // handles like a rejected chain.
                    private X509TrustManager defaultTrustManager() throws CertificateException {
                        if (originalX509TrustManager == null) {
                            try {
                                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                                tmf.init((KeyStore) null);
                                for (TrustManager tm : tmf.getTrustManagers()) {
                                    if (tm instanceof X509TrustManager) {
                                        originalX509TrustManager = (X509TrustManager) tm;
                                        break;
                                    }
                                }
                                // The Android CA store is loaded as a KeyStore so it can seed
                                // PKIXParameters in the fallback validation.
                                trustStore = KeyStore.getInstance("AndroidCAStore");
                                trustStore.load(null, null);
                            } catch (GeneralSecurityException | IOException ex) {
                                throw new CertificateException(ex);
                            }
                            if (originalX509TrustManager == null) {
                                throw new CertificateException("No X509TrustManager available");
                            }
                        }
                        return originalX509TrustManager;
                    }

                    @Override
                    public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
                        // Preferences are read on every handshake, so changing allowTrustAllSSL
                        // takes effect without rebuilding the client.
                        MainActivity.Prefs prefs = new MainActivity.Prefs();
                        String allowTrustAllSSL = prefs.getString("allowTrustAllSSL","0");
                        // With the setting at "1", the chain must first pass several checks: a
                        // non-empty chain and authType, an authType from a fixed list of five, and
                        // a leaf within its validity dates. Null or empty input throws
                        // IllegalArgumentException rather than CertificateException.
                        if ( allowTrustAllSSL.equals("1") ) {
                            if (chain == null || chain.length == 0) {
                                throw new IllegalArgumentException("Certificate is null or empty");
                            }
                            if (authType == null || authType.length() == 0) {
                                throw new IllegalArgumentException("Authtype is null or empty");
                            }
                            // Matching ignores case; for example, "ecdhe_rsa" passes and "DHE_RSA"
                            // is rejected.
                            if (!(authType.equalsIgnoreCase("ECDHE_RSA") || authType.equalsIgnoreCase("ECDHE_ECDSA") || authType.equalsIgnoreCase("RSA") || authType.equalsIgnoreCase("GENERIC") || authType.equalsIgnoreCase("ECDSA")))
                            {
                                throw new CertificateException("Certificate is not trust");
                            }
                            try {
                                chain[0].checkValidity();
                            } catch (Exception e) {
                                Log.e("CertificateException2", "Certificate not valid or trusted");
                                throw new CertificateException("Certificate not valid or trusted.");
                            }
                        }
                        // If the platform manager accepts the chain, the method returns and the
                        // chain is trusted. The log line is written before the delegated check
                        // runs.
                        try {
                            Log.e("CertificateException2", "CHECK OK!");
                            defaultTrustManager().checkServerTrusted(chain, authType);
                        } catch (CertificateException e) {
                            Log.e("CertificateException1", "1 CHECK FAIL! " + e.getMessage());
                            final X509Certificate[] ordered = reorderCertificateChain(chain);
                            CertPathValidator validator = null;

                            try {
                                // ищем валидатор пути
                                validator = CertPathValidator.getInstance("PKIX");
                            } catch (NoSuchAlgorithmException ex) {
                                Log.e("CertificateException2", "NoSuchAlgorithmException: " + ex.getMessage());
                                ex.printStackTrace();
                                throw e;
                            }
                            // Errors from CertificateFactory are not caught here, so they leave
                            // the method as a CertificateException.
                            final CertificateFactory factory = CertificateFactory.getInstance("X509");
                            final List<java.security.cert.X509Certificate> certList = Arrays.asList(ordered);
                            final CertPath certPath = factory.generateCertPath(certList);

                            PKIXParameters parameters = null;
                            try {
                                parameters = new PKIXParameters(trustStore);
                            } catch (InvalidAlgorithmParameterException ex) {
                                Log.e("CertificateException2", "invalidAlgorithmParameterException" + ex.getMessage());
                                ex.printStackTrace();
                                throw e;
                            } catch (KeyStoreException ex) {
                                Log.e("CertificateException2", "keyStoreException: " + ex.getMessage());
                                ex.printStackTrace();
                                throw e;
                            }
                            // Revocation checking is off, so PKIX checks only signatures, names,
                            // dates and anchors, with no CRL or OCSP lookups.
                            parameters.setRevocationEnabled(false);
                            try {
                                validator.validate(certPath, parameters);
                            } catch (CertPathValidatorException ex) {
                                Log.e("CertificateException2", "certPathValidatorException: " + ex.getMessage());
                                ex.printStackTrace();
                                // A failed path validation is wrapped and thrown in place of the
                                // original delegate exception.
                                throw new CertificateException(ex);
                            } catch (InvalidAlgorithmParameterException ex) {
                                Log.e("CertificateException2", "invalidAlgorithmParameterException: " + ex.getMessage());
                                ex.printStackTrace();
                                throw new CertificateException(ex);
                            }
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return new java.security.cert.X509Certificate[0];
                    }
                }
            };

            // Install the custom trust manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            // A null key-manager array means no client certificate is offered; the trust-manager
            // array holds only the custom manager above.
            sslContext.init(null, trustManagers, new SecureRandom());
            // Create an ssl socket factory with our trust manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory)
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            // known hosts must present the expected certificate
                            if ( hostname.equals("mail.mailhost.example") || hostname.equals("webmail-alpha.mailhost.example") || hostname.equals("webmail.alpha.mailhost.example") || hostname.equals("app.mailhost.example")) {
                                // For these hosts, the leaf certificate's serial number and
                                // subject DN must both equal fixed values, and any mismatch
                                // returns false without consulting the default verifier. If the
                                // peer chain cannot be read, the exception is only logged and
                                // control falls through to the checks below.
                                try {
                                    // getPeerCertificateChain returns the older
                                    // javax.security.cert types, whose serial and DN are compared
                                    // here as strings.
                                    javax.security.cert.X509Certificate[] certificates = session.getPeerCertificateChain();
                                    String serialNumber = certificates[0].getSerialNumber().toString();
                                    String subjectDN = certificates[0].getSubjectDN().toString();
                                    if (serialNumber.equals("9953141407941456112") && subjectDN.equals("CN=*.mailhost.example, OU=Domain Control Validated")) {
                                        return true;
                                    } else {
                                        return false;
                                    }
                                } catch (SSLPeerUnverifiedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // BASE_1_1 is API level 2, so this rejects only on the very first
                            // platform release.
                            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.BASE_1_1 ) {
                                return false;
                            }
                            // All other hosts, and listed hosts whose chain could not be read, go
                            // through the platform's default hostname verifier.
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                        }
                    });

            // Added as an application interceptor, so it runs once per call and adds cookie
            // headers before the request reaches the network.
            return builder.addInterceptor(new CookieInterceptor())
                    .build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Leaves BASE_URL alone; the next getClient builds a fresh client, including a new trust
     * manager with empty caches.
     */
    public static void resetClient() {
        retrofit = null;
    }
}
