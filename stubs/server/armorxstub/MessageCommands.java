// Stand-in mail server: the commands of the message screens (see MailServer).
package armorxstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

final class MessageCommands {

    static void register(MailServer server) {
        // [messageget, user, pass, folder, uid, "", android]: the message as the mail view reads it; marks it read
        server.command("messageget", r -> {
            if (r.account == null) {
                return Reply.fail("FAIL", "帳號或密碼錯誤");
            }
            List<JsonObject> folder = folder(server, r.field(1), r.field(3));
            JsonObject m = find(folder, r.field(4));
            if (m == null) {
                return Reply.fail("NO_MESSAGE", "郵件不存在或已被刪除");
            }
            m.addProperty("isRead", true);
            int at = folder.indexOf(m);
            String from = m.get("from").getAsString();
            String text = m.get("body").getAsString().replaceAll("<[^>]*>", "");
            JsonObject o = new JsonObject();
            for (String key : new String[]{"subject", "from", "to", "cc", "bcc", "date", "body"}) {
                o.addProperty(key, m.get(key).getAsString());
            }
            o.addProperty("reply_text_body", "\n\n" + m.get("date").getAsString() + " " + from + " 寫道:\n> "
                    + text.replace("\n", "\n> "));
            o.addProperty("fwd_text_body", "\n\n---------- 轉寄郵件 ----------\n寄件者: " + from + "\n日期: "
                    + m.get("date").getAsString() + "\n主旨: " + m.get("subject").getAsString() + "\n收件者: "
                    + m.get("to").getAsString() + "\n\n" + text);
            String host = r.field(1).substring(r.field(1).indexOf('@') + 1);
            o.addProperty("messageID", "<" + m.get("uid").getAsInt() + "." + r.field(3) + "@" + host + ">");
            o.addProperty("BOXMessageID", r.field(3) + "/" + m.get("uid").getAsInt());
            o.addProperty("references", "");
            o.addProperty("in_reply_to", "");
            o.addProperty("photo", photo(server, from));
            o.addProperty("important", m.get("isImportant").getAsBoolean() ? 1 : 0);
            o.addProperty("answered", m.get("isAnswered").getAsBoolean() ? 1 : 0);
            o.addProperty("forwarded", m.get("isForwarded").getAsBoolean() ? 1 : 0);
            o.addProperty("first_uid", uid(folder, 0));
            o.addProperty("prev_uid", uid(folder, at - 1));
            o.addProperty("next_uid", uid(folder, at + 1));
            o.addProperty("last_uid", uid(folder, folder.size() - 1));
            JsonArray parts = new JsonArray();
            for (JsonElement e : m.getAsJsonArray("attachments")) {
                JsonObject a = e.getAsJsonObject();
                long size = server.partFile(a.get("file").getAsString()).length();
                String inlined = a.has("inlined") ? a.get("inlined").getAsString() : "0";
                JsonObject p = new JsonObject();
                p.addProperty("id", a.get("id").getAsString());
                p.addProperty("filename", a.get("filename").getAsString());
                p.addProperty("size", size < 1024 ? size + " B" : String.format("%.1f KB", size / 1024.0));
                p.addProperty("sizeraw", size);
                p.addProperty("type", a.get("type").getAsString());
                p.addProperty("ext", a.get("ext").getAsString());
                p.addProperty("inline", inlined);
                p.addProperty("inlined", inlined);
                parts.add(p);
            }
            o.add("attachments", parts);
            JsonObject mark = r.account.getAsJsonObject("watermark");
            o.addProperty("withWaterMark", String.valueOf(m.get("withWaterMark").getAsInt()));
            o.addProperty("waterMarkType", mark.get("waterMarkType").getAsString());
            o.addProperty("waterMarkText", mark.get("waterMarkText").getAsString());
            return Reply.ok(o);
        });
        // [cmd, user, pass, folder, uid, partid, ext, android, "", (docpassword)]: the raw bytes of one part;
        // the compose screen sends only the first six fields
        MailServer.Command part = r -> {
            if (r.account == null) {
                return Reply.status(403, "帳號或密碼錯誤");
            }
            JsonObject m = find(folder(server, r.field(1), r.field(3)), r.field(4));
            JsonObject a = null;
            for (JsonElement e : m == null ? new JsonArray() : m.getAsJsonArray("attachments")) {
                if (e.getAsJsonObject().get("id").getAsString().equals(r.field(5))) {
                    a = e.getAsJsonObject();
                }
            }
            File file = a == null ? null : server.partFile(a.get("file").getAsString());
            if (file == null || !file.isFile()) {
                return Reply.status(404, "no such part");
            }
            if (a.has("password") && !a.get("password").getAsString().equals(r.field(9))) {
                return Reply.status(403, "password required");
            }
            String type = a.get("type").getAsString();
            return Reply.bytes(Files.readAllBytes(file.toPath()), type.equals("pdf") ? "application/pdf"
                    : type.equals("image") ? "image/" + a.get("ext").getAsString() : "application/octet-stream");
        };
        server.command("getmessagepart", part);
        server.command("downloadmessagepart", part);
    }

    /** The messages of one owner's folder, in uid order. */
    private static List<JsonObject> folder(MailServer server, String owner, String folder) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : server.data.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("owner").getAsString().equals(owner) && m.get("folder").getAsString().equals(folder)) {
                list.add(m);
            }
        }
        list.sort((a, b) -> a.get("uid").getAsInt() - b.get("uid").getAsInt());
        return list;
    }

    private static JsonObject find(List<JsonObject> folder, String uid) {
        for (JsonObject m : folder) {
            if (String.valueOf(m.get("uid").getAsInt()).equals(uid)) {
                return m;
            }
        }
        return null;
    }

    /** The uid at index i of the folder, or "-1" past either end. */
    private static String uid(List<JsonObject> folder, int i) {
        return i < 0 || i >= folder.size() ? "-1" : String.valueOf(folder.get(i).get("uid").getAsInt());
    }

    /** The sender's photo (Base64) from the address book entry with the sender's address, or "". */
    private static String photo(MailServer server, String from) {
        String email = from.substring(from.indexOf('<') + 1).replace(">", "").trim();
        for (JsonElement e : server.data.getAsJsonObject("addressbook").getAsJsonArray("contacts")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("email").getAsString().equals(email)) {
                JsonObject card = c.has("vcard") ? c.getAsJsonObject("vcard") : c.getAsJsonObject("fulldata");
                JsonElement photo = card.has("photo") ? card.get("photo") : card.get("jpegphoto");
                if (photo != null && photo.getAsString().length() > 0) {
                    return photo.getAsString();
                }
            }
        }
        return "";
    }
}
