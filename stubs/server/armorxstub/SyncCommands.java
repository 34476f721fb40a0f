// Stand-in mail server: the commands of the sync screens (see MailServer).
package armorxstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

final class SyncCommands {

    static void register(MailServer server) {
        // field 3: the folders to check (imap names joined by "[|@]"); the reply lists the messages of those folders
        // that arrived since the last check (isRecent), which are then no longer recent for the next one
        server.command("messagelistrecent", r -> {
            if (r.account == null) {
                return Reply.fail("FAIL", "帳號或密碼錯誤");
            }
            List<String> folders = Arrays.asList(r.field(3).split("\\[\\|@\\]"));
            JsonArray list = new JsonArray();
            for (JsonElement e : server.data.getAsJsonArray("messages")) {
                JsonObject m = e.getAsJsonObject();
                if (m.get("owner").getAsString().equals(r.field(1)) && folders.contains(m.get("folder").getAsString())
                        && m.get("isRecent").getAsBoolean()) {
                    list.add(mailMessage(server, m));
                    m.addProperty("isRecent", false);
                }
            }
            return Reply.json(list);
        });
    }

    /** A stored message as the app's MailMessage bean. */
    private static JsonObject mailMessage(MailServer server, JsonObject m) {
        String from = m.get("from").getAsString();
        int lt = from.indexOf('<');
        JsonObject o = new JsonObject();
        o.addProperty("id", m.get("uid").getAsInt());
        o.addProperty("from", from);
        o.addProperty("from_email", lt < 0 ? from : from.substring(lt + 1, from.indexOf('>', lt)));
        o.addProperty("subject", m.get("subject").getAsString());
        o.addProperty("message", m.get("body").getAsString().replaceAll("<[^>]*>", ""));
        o.addProperty("timestamp", m.get("date").getAsString());
        o.addProperty("folder", m.get("folder").getAsString());
        for (JsonElement f : server.data.getAsJsonArray("folders")) {
            if (f.getAsJsonObject().get("imapname").getAsString().equals(m.get("folder").getAsString())) {
                o.addProperty("foldername", f.getAsJsonObject().get("displayname").getAsString());
            }
        }
        o.addProperty("isRecent", m.get("isRecent").getAsBoolean());
        o.addProperty("isRead", m.get("isRead").getAsBoolean());
        o.addProperty("isImportant", m.get("isImportant").getAsBoolean());
        o.addProperty("isAnswered", m.get("isAnswered").getAsBoolean());
        o.addProperty("isForwarded", m.get("isForwarded").getAsBoolean());
        o.addProperty("attachment", m.getAsJsonArray("attachments").size() > 0);
        return o;
    }
}
