// Stand-in mail server: the commands of the abook screens (see MailServer).
package armorxstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Map;

final class AbookCommands {

    /** contacts per addressbooklist page */
    static final int PAGE_SIZE = 50;

    static void register(MailServer server) {
        // [cmd, user, pass, mode, "", android] -> [{qid, name}] of the book's groups the account sees
        server.command("addressbookgrouplist", r -> {
            if (r.account == null) {
                return Reply.fail("ERROR", "帳號或密碼錯誤");
            }
            JsonArray list = new JsonArray();
            for (JsonElement e : book(server).getAsJsonArray("groups")) {
                JsonObject g = e.getAsJsonObject();
                if (visible(g, r, r.field(3))) {
                    JsonObject item = new JsonObject();
                    item.addProperty("qid", g.get("qid").getAsString());
                    item.addProperty("name", g.get("name").getAsString());
                    list.add(item);
                }
            }
            return Reply.json(list);
        });

        // [cmd, user, pass, mode, groupId ("" = all), page (from 1; "" = all), "", android] -> [Contact]
        server.command("addressbooklist", r -> {
            if (r.account == null) {
                return Reply.fail("ERROR", "帳號或密碼錯誤");
            }
            JsonArray list = new JsonArray();
            int seen = 0;
            for (JsonElement e : book(server).getAsJsonArray("contacts")) {
                JsonObject c = e.getAsJsonObject();
                if (visible(c, r, r.field(3)) && (r.field(4).isEmpty() || r.field(4).equals(c.get("group").getAsString()))) {
                    seen++;
                    if (r.field(5).isEmpty() || (seen + PAGE_SIZE - 1) / PAGE_SIZE == Integer.parseInt(r.field(5))) {
                        list.add(listItem(c));
                    }
                }
            }
            return Reply.json(list);
        });

        // [cmd, user, pass, mode, contactId, "", android] -> [{vcard_data}] (personal) or [{fulldata}] (directory)
        server.command("addressbookget", r -> {
            JsonObject c = contact(server, r);
            if (c == null) {
                return Reply.fail("ERROR", "找不到聯絡人");
            }
            JsonObject entry = new JsonObject();
            if (c.has("vcard")) {
                entry.addProperty("vcard_data", c.get("vcard").toString());
            } else {
                entry.addProperty("fulldata", c.get("fulldata").toString());
            }
            JsonArray reply = new JsonArray();
            reply.add(entry);
            return Reply.json(reply);
        });

        // [cmd, user, pass, mode, contactId, "", android], form SAVE_VCARD_RAW = the edited vCard fields (JSON)
        server.command("addressbooksavecontact", r -> {
            JsonObject c = contact(server, r);
            String raw = r.param("SAVE_VCARD_RAW");
            if (c == null || !c.has("owner") || raw == null) {
                return Reply.fail("ERROR", "無法儲存聯絡人");
            }
            JsonObject vcard = c.getAsJsonObject("vcard");
            for (Map.Entry<String, JsonElement> field : new JsonParser().parse(raw).getAsJsonObject().entrySet()) {
                vcard.add(field.getKey(), field.getValue());
            }
            c.addProperty("username", (vcard.get("firstname").getAsString() + " " + vcard.get("surname").getAsString()).trim());
            JsonArray emails = new JsonParser().parse(vcard.get("email:work").getAsString()).getAsJsonArray();
            c.addProperty("email", emails.size() > 0 ? emails.get(0).getAsString() : "");
            return Reply.ok(null);
        });

        // [cmd, user, pass, "", "", android, ""] -> an SQLite file with table contacts of every contact the account sees
        server.command("addressbookgetalldb", r -> {
            if (r.account == null) {
                return Reply.status(403, "帳號或密碼錯誤");
            }
            File file = File.createTempFile("addressbook", ".sqlite");
            try {
                try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath())) {
                    try (Statement s = db.createStatement()) {
                        s.execute("CREATE TABLE contacts (id INTEGER PRIMARY KEY, bookname TEXT, qid TEXT, username TEXT, email TEXT, photo TEXT, vcard TEXT)");
                        s.execute("PRAGMA user_version = 1");
                    }
                    try (PreparedStatement insert = db.prepareStatement("INSERT INTO contacts VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                        for (JsonElement e : book(server).getAsJsonArray("contacts")) {
                            JsonObject c = e.getAsJsonObject();
                            if (visible(c, r, c.get("mode").getAsString())) {
                                JsonObject item = listItem(c);
                                insert.setInt(1, item.get("id").getAsInt());
                                insert.setString(2, item.get("bookname").getAsString());
                                insert.setString(3, item.get("qid").getAsString());
                                insert.setString(4, item.get("username").getAsString());
                                insert.setString(5, item.get("email").getAsString());
                                insert.setString(6, item.get("photo").getAsString());
                                insert.setString(7, item.get("vcard").getAsString());
                                insert.executeUpdate();
                            }
                        }
                    }
                }
                return Reply.bytes(Files.readAllBytes(file.toPath()), "application/x-sqlite3");
            } finally {
                file.delete();
            }
        });
    }

    static JsonObject book(MailServer server) {
        return server.data.getAsJsonObject("addressbook");
    }

    /** A group or contact of this book that the request's account sees: shared by all, or its own. */
    static boolean visible(JsonObject item, Request r, String mode) {
        return item.get("mode").getAsString().equals(mode)
                && (!item.has("owner") || item.get("owner").getAsString().equals(r.account.get("username").getAsString()));
    }

    static JsonObject contact(MailServer server, Request r) {
        if (r.account == null) {
            return null;
        }
        for (JsonElement e : book(server).getAsJsonArray("contacts")) {
            JsonObject c = e.getAsJsonObject();
            if (visible(c, r, r.field(3)) && c.get("id").getAsString().equals(r.field(4))) {
                return c;
            }
        }
        return null;
    }

    /** A contact as app.model.Contact reads it (Gson field names). */
    static JsonObject listItem(JsonObject c) {
        JsonObject item = new JsonObject();
        item.addProperty("id", c.get("id").getAsInt());
        item.addProperty("username", c.get("username").getAsString());
        item.addProperty("email", c.get("email").getAsString());
        item.addProperty("qid", c.get("group").getAsString());
        item.addProperty("bookname", c.get("mode").getAsString());
        item.addProperty("photo", c.has("vcard") ? c.getAsJsonObject("vcard").get("photo").getAsString()
                : c.getAsJsonObject("fulldata").get("jpegphoto").getAsString());
        item.addProperty("vcard", c.has("vcard") ? c.get("vcard").toString() : "");
        return item;
    }
}
