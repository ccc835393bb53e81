package telvoto.mtn;

/**
 * One transaction in the admin list, with the user it belongs to.
 */
public class Transaction2 {

    public String id, title, summary, amount, recipient, status, timestamp, username;

    public Transaction2(String id, String title, String summary, String amount, String recipient, String status, String timestamp, String username) {
        this.id = id;
        this.title = title;
        this.summary = summary;
        this.amount = amount;
        this.recipient = recipient;
        this.status = status;
        this.timestamp = timestamp;
        this.username = username;
    }
}
