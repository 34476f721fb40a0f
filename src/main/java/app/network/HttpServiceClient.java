/*
 * Sends form-encoded POST requests with the app's fixed headers and cookie, and returns the whole
 * reply body as text. makeServiceCall builds the connection and encodes the parameter map through
 * getPostDataString. It writes that string as the body only when the map is non-empty, then reads
 * the reply through convertStreamToString. Any failure is logged and yields null instead of an
 * exception.
 */
package app.network;

import android.util.Log;

import com.norlerio.armorxmail.activity.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpServiceClient {
    private static final String TAG = "e";

    /**
     * Line breaks are normalised to '\n' and one is added after the last line, so "a\r\nb" comes
     * back as "a\nb\n". Text is decoded with the platform default charset, and on a read error the
     * part read so far is returned.
     */
    private String convertStreamToString(InputStream is) {
        /*
        * To convert the InputStream to String we use the
        * BufferedReader.readLine() method. We iterate until the BufferedReader
        * return null which means there's no more data to read. Each line will
        * appended to a StringBuilder and returned as String.
        */
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * Pairs are joined with '&' in the map's iteration order, not insertion order, and an empty
     * map gives "". Keys are always URL-encoded, and so is every value except that of "action",
     * which must already be body-ready: {action="a/b", q="x y"} may give "action=a/b&q=x+y".
     */
    private String getPostDataString(HashMap<String, String> params)
            throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;


        for (Map.Entry<String, String> entry : params.entrySet()) {

            if (first)
                first = false;
            else
                result.append("&");

            if (entry.getKey().equals("action")) {
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append(
                        "=");
                result.append(entry.getValue());
            } else {
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append(
                        "=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }

        }

        return result.toString();
    }

    /**
     * Making service call
     *
     * @url - url to make request
     */
    public String makeServiceCall(String requestURL) {
        return this.makeServiceCall(requestURL, new HashMap<>());
    }

    /**
     * Making service call
     *
     * @url - url to make request
     */
    public String makeServiceCall(String requestURL,
                                  HashMap<String, String> params) {
        String response = null;
        URL url;
        // The user cookie always carries this fixed value, not the stored username.
        String ARMORXUSERID = "android_app";
        try {
            url = new URL(requestURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            MainActivity.Prefs prefs = new MainActivity.Prefs();
            String serverId = prefs.getStringPref("cookie", "").trim();
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Accept-Language", "zh-tw");
            conn.setRequestProperty("User-Agent", "mailclient/Mail APP/Android");

            // Logs only that a server id is present, never its value.
            if (serverId.length() > 0) {
                Log.e(TAG, "*** COOKIE!!!: [set / " + ARMORXUSERID + "]");
            }
            String cookieValue = serverId.length() > 0 ? ("ARMORXSERVERID=" + serverId + "; ARMORXUSERID=" + ARMORXUSERID) : ("ARMORXUSERID=" + ARMORXUSERID + "");
            conn.setRequestProperty("Cookie", cookieValue);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            if (!params.isEmpty()) {
                OutputStream os = conn.getOutputStream();
                DataOutputStream writer = new DataOutputStream(os);
                // writeBytes keeps only the low byte of each char; the encoded parts are ASCII, so
                // the raw action value must be ASCII too to arrive unchanged.
                writer.writeBytes(getPostDataString(params));

                writer.flush();
                writer.close();
                os.close();
            }

            InputStream in = new BufferedInputStream(conn.getInputStream());
            response = convertStreamToString(in);
        } catch (MalformedURLException e) {
            Log.e(TAG, "HHHHH1 MalformedURLException: " + e.getMessage());
        } catch (ProtocolException e) {
            Log.e(TAG, "HHHHH2 ProtocolException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "HHHHH3 IOException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "HHHHH4 Exception: " + e.getMessage());
        }

        return response;
    }

}
