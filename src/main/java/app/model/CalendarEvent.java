/*
 * Mutable data holder for one calendar event, read from the JSON array that
 * ApiService.getCalendarEvent returns through the Gson converter set up in ApiClient. Gson fills
 * the private fields by their names, so event_id, event_start and the rest double as the JSON
 * keys, and renaming a field changes which key it reads. Besides the event data it carries the
 * owning calendar's name, prefs and write value. It also has the same six boolean flags and color
 * field found in MailMessage and Contact.
 */
package app.model;

public class CalendarEvent {
    private String event_id;
    private String calendar_id;
    private String event_title;
    private String event_locate;
    private String event_allday;
    private String event_start;
    private String event_end;
    private String event_prefs;
    private String event_repert;

    private String calendar_name;
    private String calendar_prefs;
    private String write;

    private String crossday;
    /**
     * Boxed Integer, so an absent value stays null instead of becoming 0.
     */
    private Integer ec;
    private String es;
    private String originer;
    private String picture;

    private String timestamp;

    private String message;

    /**
     * All six flags start false and stay so unless a setter or a matching JSON key sets them.
     */
    private boolean isForwarded = false;
    private boolean isAnswered = false;
    private boolean isImportant = false;
    private boolean attachment = false;
    private boolean isRead = false;
    private boolean isRecent = false;

    /**
     * Stays -1 until setColor or the JSON supplies another value.
     */
    private int color = -1;

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Setters store values exactly as given; none of them trims, parses or validates.
     */
    public void setId(String event_id) {
        this.event_id = event_id;
    }
    public void setTitle(String event_title) {
        this.event_title = event_title;
    }
    public void setLocate(String event_locate) { this.event_locate = event_locate; }
    /**
     * Start and end are kept as raw strings, with no parsing and no check that end comes after
     * start.
     */
    public void setStartDate(String event_start) {
        this.event_start = event_start;
    }
    public void setEndDate(String event_end) {
        this.event_end = event_end;
    }
    public void setAllday(String event_allday) { this.event_allday = event_allday; }
    public void setEventPrefs(String event_prefs) {
        this.event_prefs = event_prefs;
    }
    public void setRepert(String event_repert) {
        this.event_repert = event_repert;
    }
    public void setCalendarId(String calendar_id) {
        this.calendar_id = calendar_id;
    }
    public void setCalendarName(String calendar_name) {this.calendar_name = calendar_name;}
    public void setPrefs(String calendar_prefs) {this.calendar_prefs = calendar_prefs;}
    public void setWrite(String write) {this.write = write;}

    public void setCrossday(String crossday) {this.crossday = crossday;}
    public void setEc(Integer ec) {this.ec = ec;}
    public void setEs(String es) {this.es = es;}
    public void setOriginer(String originer) {this.originer = originer;}
    public void setPicture(String picture) {this.picture = picture;}

    public void setMessage(String message) {this.message = message;}
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setAttachment(boolean _attachment) { this.attachment = _attachment; }
    public void setAnswered(boolean _answered) { this.isAnswered = _answered; }
    public void setForwarded(boolean _forwarded) { this.isForwarded = _forwarded; }
    public void setImportant(boolean _important) { this.isImportant = _important; }
    public void setRead(boolean _read) {
        this.isRead = _read;
    }
    public void setRecent(boolean _recent) { this.isRecent = _recent; }

    public boolean withAttachment() { return attachment; }

    public String getId() {
        return event_id;
    }
    public String getTitle() {
        return event_title;
    }
    public String getLocate() {
        return event_locate;
    }
    public String getStartDate() {
        return event_start;
    }
    public String getEndDate() {
        return event_end;
    }
    public String getAllday() { return event_allday; }
    public String getEventPrefs() {
        return event_prefs;
    }
    /**
     * String concatenation turns a null field into the four-character text "null", so this never
     * returns null. For example, unset gives "null" and "1" gives "1".
     */
    public String getRepert() { return ""+event_repert; }
    public String getCalendarId() {
        return calendar_id;
    }
    public String getCalendarName() {
        return calendar_name;
    }
    public String getPrefs() {
        return calendar_prefs;
    }
    public String getWrite() {
        return write;
    }

    /**
     * Same concatenation as getRepert: a null crossday comes back as the text "null", not as null.
     */
    public String getCrossday() {return ""+crossday; }
    /**
     * May return null, since ec is boxed and has no initial value.
     */
    public Integer getEc() {return ec; }
    public String getEs() {
        return es;
    }
    public String getOriginer() {
        return originer;
    }
    public String getPicture() {
        return picture;
    }

    public String getMessage() { return message; }
    public String getTimestamp() { return timestamp; }

    public boolean isAnswered()
    {
        return isAnswered;
    }
    public boolean isForwarded()
    {
        return isForwarded;
    }
    public boolean isImportant()
    {
        return isImportant;
    }
    public boolean isRead() {
        return isRead;
    }
    public boolean isRecent() { return isRecent; }

    public int getColor() { return color; }

}
