// Stand-in mail server: the commands of the calendar screens (see MailServer).
package armorxstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class CalendarCommands {

    static void register(MailServer server) {
        // [cmd, user, pass, "", android] -> [UserCalendar] of the account's calendars
        server.command("calendarlist", r -> {
            if (r.account == null) {
                return Reply.fail("ERROR", "帳號或密碼錯誤");
            }
            JsonArray list = new JsonArray();
            for (JsonObject c : calendars(server, r)) {
                JsonObject item = c.deepCopy();
                item.remove("owner");
                list.add(item);
            }
            return Reply.json(list);
        });

        // [cmd, user, pass, from "yyyy-MM-dd", to "yyyy-MM-dd", "", android] -> [CalendarEvent] of the account's
        // calendars that touch a day from..to, by start, each with its calendar's name, colours and write flag
        server.command("calendareventlist", r -> {
            if (r.account == null) {
                return Reply.fail("ERROR", "帳號或密碼錯誤");
            }
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : server.data.getAsJsonArray("events")) {
                JsonObject event = e.getAsJsonObject();
                JsonObject calendar = calendar(server, r, event.get("calendar_id").getAsString());
                if (calendar != null && day(event, "event_start").compareTo(r.field(4)) <= 0
                        && day(event, "event_end").compareTo(r.field(3)) >= 0) {
                    JsonObject item = event.deepCopy();
                    item.addProperty("calendar_name", calendar.get("calendar_name").getAsString());
                    item.addProperty("calendar_prefs", calendar.get("calendar_prefs").getAsString());
                    item.addProperty("write", calendar.get("write").getAsString());
                    found.add(item);
                }
            }
            found.sort(Comparator.comparing(item -> item.get("event_start").getAsString()));
            JsonArray list = new JsonArray();
            found.forEach(list::add);
            return Reply.json(list);
        });

        // [cmd, user, pass, calendarId, eventId ("" = new), "", "", android], form SAVE_ICS_RAW = {event_title,
        // calendar_id, event_allday, event_start, event_end ("yyyy-MM-dd" or "yyyy-MM-dd HH:mm"), event_locate, event_prefs}
        server.command("calendarsaveevent", r -> {
            JsonObject calendar = calendar(server, r, r.field(3));
            String raw = r.param("SAVE_ICS_RAW");
            if (calendar == null || !calendar.get("write").getAsString().equals("1") || raw == null) {
                return Reply.fail("ERROR", "無法儲存活動");
            }
            JsonObject event;
            if (r.field(4).isEmpty()) {
                event = new JsonObject();
                event.addProperty("event_id", String.valueOf(server.nextId()));
                event.addProperty("event_repert", "0");
                event.addProperty("originer", r.account.get("displayname").getAsString());
                server.data.getAsJsonArray("events").add(event);
            } else {
                event = event(server, r, r.field(4));
                if (event == null) {
                    return Reply.fail("ERROR", "找不到活動");
                }
            }
            JsonObject saved = new JsonParser().parse(raw).getAsJsonObject();
            event.addProperty("calendar_id", r.field(3));
            for (String name : new String[]{"event_title", "event_allday", "event_locate", "event_prefs"}) {
                event.addProperty(name, saved.get(name).getAsString());
            }
            event.addProperty("event_start", dateTime(saved.get("event_start").getAsString()));
            event.addProperty("event_end", dateTime(saved.get("event_end").getAsString()));
            event.addProperty("crossday", day(event, "event_start").equals(day(event, "event_end")) ? "0" : "1");
            return Reply.ok(null);
        });

        // [cmd, user, pass, calendarId, eventId, "", "", android]
        server.command("calendardelevent", r -> {
            JsonObject calendar = calendar(server, r, r.field(3));
            JsonObject event = event(server, r, r.field(4));
            if (calendar == null || !calendar.get("write").getAsString().equals("1") || event == null
                    || !event.get("calendar_id").getAsString().equals(r.field(3))) {
                return Reply.fail("ERROR", "找不到活動");
            }
            server.data.getAsJsonArray("events").remove(event);
            return Reply.ok(null);
        });

        // [cmd, user, pass, "", "", android] -> responseDATA = the account's watermark settings as a JSON string
        server.command("calendareventsetting", r -> {
            if (r.account == null) {
                return Reply.fail("ERROR", "帳號或密碼錯誤");
            }
            JsonObject extra = new JsonObject();
            extra.addProperty("responseDATA", r.account.get("watermark").toString());
            return Reply.ok(extra);
        });
    }

    /** The calendars of the request's account (none without one). */
    private static List<JsonObject> calendars(MailServer server, Request r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : server.data.getAsJsonArray("calendars")) {
            JsonObject c = e.getAsJsonObject();
            if (r.account != null && c.get("owner").getAsString().equals(r.account.get("username").getAsString())) {
                list.add(c);
            }
        }
        return list;
    }

    private static JsonObject calendar(MailServer server, Request r, String id) {
        for (JsonObject c : calendars(server, r)) {
            if (c.get("calendar_id").getAsString().equals(id)) {
                return c;
            }
        }
        return null;
    }

    /** The event with this id in one of the account's calendars, or null. */
    private static JsonObject event(MailServer server, Request r, String id) {
        for (JsonElement e : server.data.getAsJsonArray("events")) {
            JsonObject event = e.getAsJsonObject();
            if (event.get("event_id").getAsString().equals(id) && calendar(server, r, event.get("calendar_id").getAsString()) != null) {
                return event;
            }
        }
        return null;
    }

    private static String day(JsonObject event, String field) {
        return event.get(field).getAsString().substring(0, 10);
    }

    /** "yyyy-MM-dd" -> "yyyy-MM-dd 00:00:00", "yyyy-MM-dd HH:mm" -> "yyyy-MM-dd HH:mm:00" */
    private static String dateTime(String value) {
        return value.length() == 10 ? value + " 00:00:00" : value + ":00";
    }
}
