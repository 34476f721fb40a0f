/*
 * Plain holder for one recipient: name, email, reply-to and bcc strings, plus an int standard.
 * Setters store values as given, with no validation or trimming.
 */
package app.model;

public class Recipient {

    private String name;
    private String email;
    private String replyto;
    private String bcc;
    /**
     * Defaults to 0 until setStandard is called.
     */
    private int standard;

    public void setName(String _name)
    {
        this.name = _name;
    }
    public void setEmail(String _email)
    {
        this.email = _email;
    }
    public void setReplyto(String _replyTo)
    {
        this.replyto = _replyTo;
    }
    public void setBcc(String _bcc)
    {
        this.bcc = _bcc;
    }

    public void setStandard(int _standard)
    {
        this.standard = _standard;
    }


        public String getName() { return name; }
        public String getEmail() { return email; }
        public String getBcc() { return bcc; }
        public String getReplyto() { return replyto; }
        public int getStandard() { return standard; }

}
