/*
 * Adds a Cookie header to each outgoing request from values stored in app preferences, which are
 * read fresh on every call.
 */
package app.network;

import android.util.Log;

import com.norlerio.armorxmail.activity.MainActivity;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class CookieInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();

        MainActivity.Prefs prefs = new MainActivity.Prefs();
        String server_id = prefs.getString("cookie","");
        String user_id = prefs.getString("username","");

        // With a saved cookie, both the server id and the user id are sent; for example, cookie
        // "abc" and username "u" give "…=abc;…=u;secure". With only a username, just the user id
        // is sent. With neither, the request goes out unchanged.
        if (server_id.length() > 0) {
            // the session cookie value itself is not logged
            Log.e("AddCookiesInterceptor", "** COOKIE!!!: [" + user_id + "]");
            builder.addHeader("Cookie", "ARMORXSERVERID=" + server_id + ";ARMORXUSERID=" + user_id + ";secure");
        }
        else if (user_id.length() > 0) {
            builder.addHeader("Cookie", "ARMORXUSERID=" + user_id + ";secure");
        }

        return chain.proceed(builder.build());
    }
}
