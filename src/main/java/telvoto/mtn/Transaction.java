package telvoto.mtn;

/**
 * One row of the user's transaction history, as history.php sends it.
 */
public class Transaction {

    public String id, title, description, amount, recipient, status, timestamp;

    public Transaction(String id, String name, String description, String amount, String recipient, String status, String date) {
        this.id = id;
        this.title = name;
        this.description = description;
        this.amount = amount;
        this.recipient = recipient;
        this.status = status;
        this.timestamp = date;
    }
}
