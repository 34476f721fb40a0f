/*
 * Mutable data holder for one address-book entry, filled from the JSON array of
 * ApiService.getAddressbook by the Gson converter, which maps JSON keys onto these field names. It
 * holds the numeric id, email, photo and vCard text along with book, user and qid identifiers. It
 * also carries the same six boolean flags and color that MailMessage has.
 */
package app.model;

public class Contact {

    /**
     * Primitive int, so an entry whose JSON lacks an id reads back as 0 rather than null.
     */
    private int id;
    private String email;
    private String photo;
    private String vcard;

    /**
     * Flags start false; each one has its own setter and getter.
     */
    private boolean isForwarded = false;
    private boolean isAnswered = false;
    private boolean isImportant = false;
    private boolean attachment = false;
    private boolean isRead = false;
    private boolean isRecent = false;

    /**
     * These strings start null, so their getters return null until a setter or a matching JSON key
     * provides a value.
     */
    private String username = null;
    private String message = null;
    private String timestamp = null;
    private String SSV = null;
    private String bookname = null;
    private String OU = null;
    private String qid = null;
    private String uid = null;
    private String AUTH = null;

    /**
     * Stays -1 until setColor runs or the JSON supplies a color.
     */
    private int color = -1;

    public void setColor(int color)
    {
        this.color = color;
    }

    public void setUsername(String _username)
    {
        this.username = _username;
    }
    public void setMessage(String _message)
    {
        this.message = _message;
    }
    public void setId(int _id)
    {
        this.id = _id;
    }
    public void setTimestamp(String _timestamp)
    {
        this.timestamp = _timestamp;
    }
    public void setPhoto(String _photo)
    {
        this.photo = _photo;
    }

    /**
     * Stores the vCard text as given; nothing in this class parses it.
     */
    public void setVcard(String vcard) {
        this.vcard = vcard;
    }

    public void setAttachment(boolean _attachment) { this.attachment = _attachment; }
    public void setAnswered(boolean _answered) { this.isAnswered = _answered; }
    public void setForwarded(boolean _forwarded) { this.isForwarded = _forwarded; }

    public void setImportant(boolean _important) { this.isImportant = _important; }
    public void setRead(boolean _read) {
        this.isRead = _read;
    }
    public void setRecent(boolean _recent) { this.isRecent = _recent; }

    public void setSSV(String _SSV) { this.SSV = _SSV; }
    public void setBookname(String _bookname) {
        this.bookname = _bookname;
    }
    public void setEmail(String _email) {
        this.email = _email;
    }
    public void setQid(String qid) {
        this.qid = qid;
    }
    /**
     * The accessors are spelled setUID and getUID, but the field, and so the JSON key Gson reads,
     * is uid.
     */
    public void setUID(String uid) {
        this.uid = uid;
    }


    /**
     * @return username
     */
    public  String getUsername()
    {
        return username;
    }
    /**
     * @return message
     */
    public  String getMessage()
    {
        return message;
    }
    public int getId()
    {
        return id;
    }
    /**
     * @return timestamp
     */
    public  String getTimestamp()
    {
        return timestamp;
    }
    /**
     * @return photo
     */
    public  String getPhoto()
    {
        return photo;
    }

    public String getVcard() {
        return vcard;
    }

    /**
     * @return answered
     */
    public boolean isAnswered()
    {
        return isAnswered;
    }
    /**
     * @return forwarded
     */
    public boolean isForwarded()
    {
        return isForwarded;
    }
    /**
     * @return important
     */
    public boolean isImportant()
    {
        return isImportant;
    }
    /**
     * @return read
     */
    public boolean isRead() { return isRead; }
    /**
     * @return recent
     */
    public boolean isRecent() { return isRecent; }

    public String getSSV() {
        return SSV;
    }

    public String getEmail() {
        return email;
    }

    public String getBookname() {
        return bookname;
    }

    /**
     * Returns the flag written by setAttachment, under a name that does not follow the is-prefix
     * of the other flag getters.
     */
    public boolean withAttachment() { return attachment; }

    public int getColor() { return color; }

    public String getQid() {
        return qid;
    }

    public String getOU() { return OU; }
    public String getUID() {
        return uid;
    }
    public String getAUTH() {
        return AUTH;
    }

}
