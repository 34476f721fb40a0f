// Stand-in mail server: the commands of the compose screens (see MailServer).
package armorxstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

final class ComposeCommands {

    static void register(MailServer server) {
        // [messagesend, user, pass, "", "", android], form SEND_MAIL_RAW = {to, cc, bcc (comma-separated
        // "addr" or "name <addr>"), subject, body (text), attachments [{filename, type, data (Base64)}]}:
        // files the message in the sender's sent folder and in the INBOX of every recipient with an account here
        server.command("messagesend", r -> {
            if (r.account == null) {
                return Reply.fail("NO_ACCESS", "帳號或密碼錯誤");
            }
            JsonObject mail = new JsonParser().parse(r.param("SEND_MAIL_RAW")).getAsJsonObject();
            String to = mail.get("to").getAsString();
            String cc = mail.get("cc").getAsString();
            String bcc = mail.get("bcc").getAsString();
            // parts are kept in temporary files, named relative to parts/ so the part readers find them
            JsonArray parts = new JsonArray();
            for (JsonElement e : mail.getAsJsonArray("attachments")) {
                JsonObject a = e.getAsJsonObject();
                String filename = a.get("filename").getAsString();
                File file = File.createTempFile("armorx-sent-", "-" + filename);
                file.deleteOnExit();
                Files.write(file.toPath(), Base64.getDecoder().decode(a.get("data").getAsString()));
                JsonObject part = new JsonObject();
                part.addProperty("id", String.valueOf(parts.size() + 1));
                part.addProperty("filename", filename);
                part.addProperty("type", a.get("type").getAsString());
                part.addProperty("ext", filename.substring(filename.lastIndexOf('.') + 1).toLowerCase());
                part.addProperty("file", server.partFile("").toPath().relativize(file.toPath()).toString());
                parts.add(part);
            }
            String body = mail.get("body").getAsString();
            JsonObject message = new JsonObject();
            message.addProperty("from", r.account.get("displayname").getAsString() + " <" + r.account.get("email").getAsString() + ">");
            message.addProperty("to", to);
            message.addProperty("cc", cc);
            message.addProperty("bcc", bcc);
            message.addProperty("subject", mail.get("subject").getAsString());
            message.addProperty("body", "<p>" + body.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\n", "<br>\n") + "</p>");
            message.addProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            message.addProperty("isImportant", false);
            message.addProperty("isAnswered", false);
            message.addProperty("isForwarded", false);
            message.addProperty("withWaterMark", 0);
            message.add("attachments", parts);

            String sent = "Sent";
            for (JsonElement e : server.data.getAsJsonArray("folders")) {
                if (e.getAsJsonObject().get("type").getAsString().equals("sent")) {
                    sent = e.getAsJsonObject().get("imapname").getAsString();
                }
            }
            file(server, message, r.account.get("username").getAsString(), sent, true);
            Set<String> owners = new LinkedHashSet<>();
            for (String address : (to + "," + cc + "," + bcc).split(",")) {
                int lt = address.indexOf('<');
                String email = (lt < 0 ? address : address.substring(lt + 1, address.indexOf('>', lt))).trim();
                for (JsonElement e : server.data.getAsJsonArray("accounts")) {
                    if (e.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email)) {
                        owners.add(e.getAsJsonObject().get("username").getAsString());
                    }
                }
            }
            message.addProperty("bcc", "");
            for (String owner : owners) {
                file(server, message, owner, "INBOX", false);
            }
            return Reply.ok(null);
        });
    }

    /** Stores a copy of the message in one owner's folder under a new uid. */
    private static void file(MailServer server, JsonObject message, String owner, String folder, boolean read) {
        JsonObject copy = message.deepCopy();
        copy.addProperty("uid", server.nextId());
        copy.addProperty("owner", owner);
        copy.addProperty("folder", folder);
        copy.addProperty("isRead", read);
        copy.addProperty("isRecent", !read);
        server.data.getAsJsonArray("messages").add(copy);
    }
}
