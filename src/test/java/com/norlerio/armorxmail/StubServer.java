/*
 * Runs a mail server in its own JVM for the tests and talks to it. start picks a free port,
 * launches the process and polls until it accepts connections. call encrypts fields as the app's
 * AE form requests do and posts them. loginAs uses call to get a session and writes the
 * preferences that follow. waitFor idles the Robolectric main looper while it polls. The shown
 * tests open each server in try-with-resources, so close ends the process before the next test
 * starts its own.
 */
package com.norlerio.armorxmail;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.norlerio.armorxmail.activity.MainActivity;
import com.norlerio.armorxmail.helper.AesCrypto;

import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Starts the stand-in mail server (stubs/server) in a child JVM on a free port of 127.0.0.1, with a fresh store. */
public final class StubServer implements Closeable {
    /**
     * The child JVM. close destroys it.
     */
    private final Process process;
    private final int port;

    private StubServer(Process process, int port) {
        this.process = process;
        this.port = port;
    }

    public static StubServer start() throws Exception {
        int port;
        // Binding port 0 asks the OS for a free port. The socket is closed at once so the child
        // JVM can bind that port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        // The child runs on the same Java installation as the tests. Its classpath and data
        // directory come from the stub.classpath and stub.data system properties, which must be
        // set.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("stub.classpath"), "armorxstub.MailServer",
                String.valueOf(port), System.getProperty("stub.data"));
        builder.redirectErrorStream(true);
        // Every server run appends its combined output to the same log file.
        builder.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/stub-server.log")));
        Process process = builder.start();
        // Up to 300 tries, 50 ms apart, give the server about 15 s to accept. A refused connect
        // throws IOException, and the loop tries again.
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return new StubServer(process, port);
            } catch (java.io.IOException notYet) {
                Thread.sleep(50);
            }
        }
        // On timeout the child is destroyed so it does not outlive the failed start.
        process.destroy();
        throw new IllegalStateException("stub server did not start");
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    /** Stops the server and waits until it is gone, so a test that closes it mid-way finds no server answering. */
    @Override
    public void close() {
        // destroy only asks the process to stop, and waitFor blocks until it has exited. An
        // interrupt sets the flag again instead of being lost.
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Sends one AE request as the app's form requests do and returns the reply text. */
    public String call(String... fields) throws Exception {
        // Each field is followed by [@@], so the fields a and b become a[@@]b[@@].
        StringBuilder plain = new StringBuilder();
        for (String f : fields) {
            plain.append(f).append("[@@]");
        }
        // The joined text is AES-encrypted with the keys MainActivity decodes, then URL-encoded as
        // the AE form field.
        String body = "AE=" + URLEncoder.encode(AesCrypto.encrypt(MainActivity.decodeKey(MainActivity.KeySeed),
                MainActivity.decodeKey(MainActivity.CryptoKeys), plain.toString()), "UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(url() + "/box_mobileapi").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws for codes of 400 and above, so those replies are read from the
        // error stream and their body is still returned.
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Leaves the preferences (box_configs) that a finished login leaves, with a real session of the server. */
    public static void loginAs(StubServer server, String username, String password) throws Exception {
        // The getsid reply carries the session id in responseMESSAGE, stored below as cookie. The
        // login reply supplies the account details.
        JSONObject sid = new JSONObject(server.call("getsid", username, "", "", "", "android", ""));
        JSONObject login = new JSONObject(server.call("login", username, password, server.url(), "", "", "android",
                "login", "", "", ""));
        // optString leaves an empty string for any field the reply lacks. commit writes before
        // returning, so the app sees the values at once.
        SharedPreferences.Editor prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("box_configs", Context.MODE_PRIVATE).edit();
        prefs.putString("cookie", sid.getString("responseMESSAGE"))
                .putString("username", username).putString("password", password).putString("url", server.url())
                .putString("displayname", login.optString("responseUSERDISPLAYNAME"))
                .putString("email", login.optString("responseEMAIL"))
                .putString("accessOFFLINEDB", login.optString("responseOFFLINEDB"))
                .putString("accessATTACHMENTDOWNLOAD", login.optString("responseATTACHMENTDOWNLOAD"))
                .putString("server_script_verson", login.optString("ssv"))
                .putString("lastfolder", "101").putInt("licenseagree", 1).putInt("logined", 1).commit();
    }

    /** Runs the main looper until cond holds; fails after 15 s. */
    public static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // A wall-clock deadline of 15000 ms. Each round idles the main looper first, so posted
        // work, including results handed back from background threads, runs before the check. It
        // then sleeps 20 ms so those threads can move on.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in 15 s");
    }
}
