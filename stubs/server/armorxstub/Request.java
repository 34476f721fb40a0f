// Stand-in mail server: one decrypted request (see MailServer).
package armorxstub;

import com.google.gson.JsonObject;

import java.util.Map;

public final class Request {
    public final String command;
    /** the account named by fields 1 and 2 (username, password), or null */
    public final JsonObject account;
    private final String[] fields;
    private final Map<String, String> params;

    Request(MailServer server, String[] fields, Map<String, String> params) {
        this.fields = fields;
        this.params = params;
        this.command = fields[0];
        this.account = server.account(field(1), field(2));
    }

    /** Field i of the AE text ("" when absent); field 0 is the command. */
    public String field(int i) {
        return i < fields.length ? fields[i] : "";
    }

    /** A form or query field beside AE, or null. */
    public String param(String name) {
        return params.get(name);
    }
}
