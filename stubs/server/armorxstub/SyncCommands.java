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
                    list.add(MailboxCommands.mailMessage(server, m));
                    m.addProperty("isRecent", false);
                }
            }
            return Reply.json(list);
        });
    }
}
