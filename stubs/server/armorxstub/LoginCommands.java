// Stand-in mail server: the commands of the login screens (see MailServer).
package armorxstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

final class LoginCommands {

    static void register(MailServer server) {
        // [getsid, email, ...]: a new session id, which the app keeps as its ARMORXSERVERID cookie
        server.command("getsid", r -> {
            JsonObject reply = new JsonObject();
            reply.addProperty("responseMESSAGE", server.newSession());
            return Reply.ok(reply);
        });
        // [login, username, password, url, device info, version, android, login, device id, user device id, push token]
        server.command("login", r -> {
            JsonObject a = r.account;
            if (a == null) {
                return Reply.fail("LOGIN_FAIL", "帳號或密碼錯誤");
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("responseEMAIL", a.get("email").getAsString());
            reply.addProperty("responseUSERDISPLAYNAME", a.get("displayname").getAsString());
            reply.addProperty("responseMAILCOMPOSE", a.get("compose").getAsString());
            reply.addProperty("responseMAILCHANGE", a.get("change").getAsString());
            reply.addProperty("responseATTACHMENTDOWNLOAD", a.get("attachmentdownload").getAsString());
            reply.addProperty("responseATTACHMENTDOCVIEW", a.get("attachmentdocview").getAsString());
            reply.addProperty("responseOFFLINEDB", a.get("offlinedb").getAsString());
            reply.addProperty("responseCONFIG_ALLOWSCREENSHOT", a.get("allowscreenshot").getAsString());
            reply.addProperty("responseCONFIG_AUTOHIDEBOTTOMBAR", a.get("autohidebottombar").getAsString());
            reply.addProperty("ssv", a.get("ssv").getAsString());
            // an account with an auth code must bind each new device: the user types the code shown in webmail
            String device = r.field(9);
            if (!a.get("authcode").getAsString().isEmpty() && !devices(a).contains(new JsonPrimitive(device))) {
                JsonObject wait = new JsonObject();
                wait.addProperty("device_name", a.get("device_name").getAsString());
                wait.addProperty("verify_code", String.format("%04d", Math.floorMod(device.hashCode(), 10000)));
                reply.addProperty("responseWAITAUTHCODE", "yes");
                reply.addProperty("responseDATA", wait.toString());
            }
            return Reply.ok(reply);
        });
        // [authcodesubmit, username, password, AES(auth code), "", "", android, device id, device key]
        server.command("authcodesubmit", r -> {
            JsonObject a = r.account;
            if (a == null) {
                return Reply.fail("LOGIN_FAIL", "帳號或密碼錯誤");
            }
            String code = server.decrypt(r.field(3));
            if (a.get("authcode").getAsString().isEmpty() || !a.get("authcode").getAsString().equals(code)) {
                return Reply.fail("AUTHCODE_FAIL", "認證碼錯誤");
            }
            devices(a).add(r.field(8));
            return Reply.ok(null);
        });
    }

    /** The devices bound to an account (kept in the store for this run). */
    private static JsonArray devices(JsonObject account) {
        if (!account.has("devices")) {
            account.add("devices", new JsonArray());
        }
        return account.getAsJsonArray("devices");
    }
}
