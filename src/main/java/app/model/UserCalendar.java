/*
 * Holds one calendar's attributes as plain mutable strings plus an integer color, each set and
 * read through simple accessors with no validation or conversion.
 */
package app.model;

public class UserCalendar {

    /**
     * Every String field stays null until its setter is called, and each getter returns whatever
     * was last stored.
     */
    private String calendar_name;
    private String calendar_prefs;
    private String type;
    private String write;
    private String calendar_id;
    private String calendar_displayname;
    private String display;

    /**
     * Stays -1 until setColor assigns another value; any int is accepted unchanged.
     */
    private int color = -1;

    public void setColor(int color)
    {
        this.color = color;
    }

    public void setPrefs(String calendar_prefs) { this.calendar_prefs = calendar_prefs; }
    public void setDisplay(String display) { this.display = display; }
    public void setDisplayName(String name) {
        this.calendar_displayname = name;
    }
    public void setId(String calendar_id) {
        this.calendar_id = calendar_id;
    }
    public void setName(String calendar_name) {
        this.calendar_name = calendar_name;
    }
    public void setType(String type) {
        this.type = type;
    }
    /**
     * The write value is kept as text rather than a boolean, so getWrite returns exactly the
     * string passed here.
     */
    public void setWrite(String write) {
        this.write = write;
    }

    public String getDisplay() { return display; }
    public String getDisplayName() {
        return calendar_displayname;
    }
    public String getId() {
        return calendar_id;
    }
    public String getName() {
        return calendar_name;
    }
    public String getPrefs() {
        return calendar_prefs;
    }
    public String getType() {
        return type;
    }
    public String getWrite() {
        return write;
    }

}
