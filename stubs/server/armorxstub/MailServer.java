// Stand-in for the mail server ("box") that the app talks to at <server URL>/box_mobileapi.
// A plain JDK HTTP server on 127.0.0.1: it decrypts each request's AE text, runs the command it names against an
// in-memory store seeded from data.json beside it (binary parts in parts/), and computes every reply from both.
// Start: java -cp <test classpath> armorxstub.MailServer <port> [data.json]
package armorxstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class MailServer {

    /** A command handler: computes the reply from the request and the store. */
    public interface Command {
        Reply run(Request request) throws Exception;
    }

    public final JsonObject data;
    public final File dir;
    private final Map<String, Command> commands = new HashMap<>();
    private int lastId = 1000;

    public MailServer(File dataFile) throws IOException {
        dir = dataFile.getAbsoluteFile().getParentFile();
        data = new JsonParser().parse(Files.readString(dataFile.toPath())).getAsJsonObject();
        LoginCommands.register(this);
        MailboxCommands.register(this);
        MessageCommands.register(this);
        ComposeCommands.register(this);
        AbookCommands.register(this);
        CalendarCommands.register(this);
        SyncCommands.register(this);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/server/data.json");
        MailServer server = new MailServer(dataFile);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/box_mobileapi", server::handle);
        // one thread: the store is never touched by two requests at once
        http.setExecutor(Executors.newSingleThreadExecutor());
        http.start();
        System.out.println("stub mail server listening on http://127.0.0.1:" + port);
    }

    public void command(String name, Command command) {
        commands.put(name, command);
    }

    public int nextId() {
        return ++lastId;
    }

    public File partFile(String name) {
        return new File(dir, "parts/" + name);
    }

    /** The account with this username and password, or null. */
    public JsonObject account(String username, String password) {
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("username").getAsString().equals(username) && a.get("password").getAsString().equals(password)) {
                return a;
            }
        }
        return null;
    }

    /** Decrypts text sent with any of the app's key pairs; null when none fits. */
    public String decrypt(String text) {
        byte[] sealed;
        try {
            sealed = Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (JsonElement pair : data.getAsJsonArray("keys")) {
            JsonArray p = pair.getAsJsonArray();
            try {
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE,
                        new SecretKeySpec(sha.digest(p.get(0).getAsString().getBytes(StandardCharsets.UTF_8)), "AES"),
                        new IvParameterSpec(md5.digest(p.get(1).getAsString().getBytes(StandardCharsets.UTF_8))));
                return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(cipher.doFinal(sealed))).toString();
            } catch (Exception wrongPair) {
                // another pair's key fails the padding or, when the padding passes by chance, gives no UTF-8 text:
                // try the next
            }
        }
        return null;
    }

    public String newSession() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Map<String, String> params = new HashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            String ae = params.get("AE");
            String plain = ae == null ? null : decrypt(ae);
            if (plain == null) {
                reply = Reply.status(400, "no readable AE");
            } else {
                Request request = new Request(this, plain.split("\\[@@\\]", -1), params);
                Command command = commands.get(request.command);
                reply = command == null ? Reply.status(404, "unknown command " + request.command) : command.run(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static void parse(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
