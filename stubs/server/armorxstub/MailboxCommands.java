// Stand-in mail server: the commands of the mailbox screens (see MailServer).
package armorxstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class MailboxCommands {

    static void register(MailServer server) {
        // [folderlist, username, password, "", android] -> [{id, displayname, imapname, type}]
        server.command("folderlist", r -> {
            if (r.account == null) {
                return Reply.fail("NO_ACCESS", "");
            }
            return Reply.json(server.data.getAsJsonArray("folders"));
        });

        // [messagelist, username, password, imapname, page, "", android] -> [MailMessage], newest first
        server.command("messagelist", r -> {
            if (r.account == null) {
                return Reply.fail("NO_ACCESS", "");
            }
            List<JsonObject> found = messages(server, r, r.field(3));
            found.sort((a, b) -> b.get("date").getAsString().compareTo(a.get("date").getAsString()));
            JsonArray list = new JsonArray();
            for (JsonObject m : found) {
                list.add(mailMessage(server, m));
            }
            return Reply.json(list);
        });

        // [messagestar, username, password, imapname, uid, "1"|"0", android]
        server.command("messagestar", r -> {
            if (r.account == null) {
                return Reply.fail("NO_ACCESS", "");
            }
            for (JsonObject m : messages(server, r, r.field(3))) {
                if (m.get("uid").getAsString().equals(r.field(4))) {
                    m.addProperty("isImportant", r.field(5).equals("1"));
                    return Reply.ok(null);
                }
            }
            return Reply.fail("NOT_FOUND", r.field(4));
        });

        // [messagedelete, username, password, imapname, "uid,uid,...", android]: into the trash folder,
        // or gone for good when already there
        server.command("messagedelete", r -> {
            if (r.account == null) {
                return Reply.fail("NO_ACCESS", "");
            }
            String trash = null;
            for (JsonElement e : server.data.getAsJsonArray("folders")) {
                if (e.getAsJsonObject().get("type").getAsString().equals("trash")) {
                    trash = e.getAsJsonObject().get("imapname").getAsString();
                }
            }
            List<String> uids = Arrays.asList(r.field(4).split(","));
            JsonArray all = server.data.getAsJsonArray("messages");
            int deleted = 0;
            for (JsonObject m : messages(server, r, r.field(3))) {
                if (uids.contains(m.get("uid").getAsString())) {
                    if (r.field(3).equals(trash)) {
                        all.remove(m);
                    } else {
                        m.addProperty("folder", trash);
                    }
                    deleted++;
                }
            }
            JsonObject extra = new JsonObject();
            extra.addProperty("responseDATA", String.valueOf(deleted));
            return Reply.ok(extra);
        });
    }

    /** The account's messages in one folder (live objects of the store). */
    private static List<JsonObject> messages(MailServer server, Request r, String folder) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : server.data.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("owner").getAsString().equals(r.field(1)) && m.get("folder").getAsString().equals(folder)) {
                found.add(m);
            }
        }
        return found;
    }

    /** One stored message as the app's MailMessage bean reads it. */
    static JsonObject mailMessage(MailServer server, JsonObject m) {
        String from = m.get("from").getAsString();
        int lt = from.indexOf('<');
        String fromEmail = lt < 0 ? from : from.substring(lt + 1, from.indexOf('>', lt));
        String folderName = "";
        for (JsonElement e : server.data.getAsJsonArray("folders")) {
            if (e.getAsJsonObject().get("imapname").getAsString().equals(m.get("folder").getAsString())) {
                folderName = e.getAsJsonObject().get("displayname").getAsString();
            }
        }
        JsonObject mail = new JsonObject();
        mail.addProperty("id", m.get("uid").getAsInt());
        mail.addProperty("color", 0xFF000000 | (fromEmail.hashCode() & 0x7F7F7F));
        mail.addProperty("from", from);
        mail.addProperty("from_email", fromEmail);
        mail.addProperty("subject", m.get("subject").getAsString());
        mail.addProperty("message", m.get("body").getAsString().replaceAll("<[^>]*>", ""));
        mail.addProperty("timestamp", m.get("date").getAsString());
        mail.addProperty("picture", "");
        mail.addProperty("folder", m.get("folder").getAsString());
        mail.addProperty("foldername", folderName);
        mail.addProperty("isRecent", m.get("isRecent").getAsBoolean());
        mail.addProperty("isRead", m.get("isRead").getAsBoolean());
        mail.addProperty("isImportant", m.get("isImportant").getAsBoolean());
        mail.addProperty("isAnswered", m.get("isAnswered").getAsBoolean());
        mail.addProperty("isForwarded", m.get("isForwarded").getAsBoolean());
        mail.addProperty("attachment", m.getAsJsonArray("attachments").size() > 0);
        return mail;
    }
}
