// Stand-in mail server: one reply (see MailServer).
package armorxstub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

public final class Reply {
    final int code;
    final String contentType;
    final byte[] body;

    private Reply(int code, String contentType, byte[] body) {
        this.code = code;
        this.contentType = contentType;
        this.body = body;
    }

    public static Reply json(JsonElement json) {
        return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static Reply bytes(byte[] data, String contentType) {
        return new Reply(200, contentType, data);
    }

    public static Reply status(int code, String text) {
        return new Reply(code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** {"responseCODE":"OK"} plus the given fields. */
    public static Reply ok(JsonObject extra) {
        JsonObject reply = extra == null ? new JsonObject() : extra.deepCopy();
        reply.addProperty("responseCODE", "OK");
        return json(reply);
    }

    public static Reply fail(String code, String data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("responseCODE", code);
        reply.addProperty("responseDATA", data);
        return json(reply);
    }
}
