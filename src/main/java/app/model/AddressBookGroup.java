package app.model;

public class AddressBookGroup {

    private String qid;
    private String name;

    public String getQid() {
        return qid;
    }

    public String getName() {
        return name;
    }
}
