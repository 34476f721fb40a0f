/*
 * Mutable data holder for one mail item, deserialized by Gson from the lists returned by
 * ApiService.getFolders, getInbox and BOXgetInbox. Field names double as JSON keys, so renaming
 * one changes what is read. It records sender name and address, subject, body text, timestamp,
 * picture, a folder id and display name, and a qid string. It also carries six status flags and a
 * color.
 */
package app.model;

public class MailMessage {

    /**
     * id defaults to 0 and color to -1, and every String field starts null, so unset values read
     * back as these.
     */
    private int id = 0;
    private int color = -1;
    private String from = null;
    /**
     * Sender address, stored separately from the from value set by setFrom.
     */
    private String from_email = null;
    private String subject = null;
    private String message = null;
    private String timestamp = null;
    private String picture = null;
    /**
     * folder and foldername are independent strings; nothing here keeps them consistent with each
     * other.
     */
    private String folder = null;
    private String foldername = null;
    private String qid = null;

    /**
     * All flags start false until a setter or the JSON changes them.
     */
    private boolean isForwarded = false;
    private boolean isAnswered = false;
    private boolean isImportant = false;
    private boolean attachment = false;
    private boolean isRead = false;
    private boolean isRecent = false;

    public void setColor(int color)
    {
        this.color = color;
    }

    public void setFrom(String _sender)
    {
        this.from = _sender;
    }

    public void setFromEmail(String _from_email)
    {
        this.from_email = _from_email;
    }
    public void setSubject(String _subject)
    {
        this.subject = _subject;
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
    public void setPicture(String _picture) { this.picture = _picture; }
    public void setAttachment(boolean _attachment) { this.attachment = _attachment; }
    public void setAnswered(boolean _answered) { this.isAnswered = _answered; }
    public void setForwarded(boolean _forwarded) { this.isForwarded = _forwarded; }

    public void setFolder(String _folder) { this.folder = _folder; }
    public void setFoldername(String _foldername) { this.foldername = _foldername; }
    public void setImportant(boolean _important) { this.isImportant = _important; }
    public void setRead(boolean _read) {
        this.isRead = _read;
    }
    public void setRecent(boolean _recent) { this.isRecent = _recent; }
    public void setQid(String _qid) { this.qid = _qid; }

    /**
     * @return sender
     */
    public  String getFrom()
    {
        return from;
    }

    public  String getFromEmail()
    {
        return from_email;
    }
    /**
     * @return subject
     */
    public  String getSubject()
    {
        return subject;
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
     * @return picture
     */
    public  String getPicture()
    {
        return picture;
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
    public boolean isRead()
    {
        return isRead;
    }
    /**
     * @return recent
     */
    public boolean isRecent()
    {
        return isRecent;
    }
    public String getFolder()
    {
        return folder;
    }
    public String getFoldername()
    {
        return foldername;
    }
    /**
     * Attachment flag getter; it is the only boolean getter here without the is-prefix.
     */
    public boolean withAttachment() { return attachment; }
    public int getColor() { return color; }
    public String getQid() {
        return qid;
    }
}
