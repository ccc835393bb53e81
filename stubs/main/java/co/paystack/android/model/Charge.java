// Stand-in for the Paystack card SDK: what is to be charged, and to which card.
package co.paystack.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Charge {

    private int amount;
    private String email, reference;
    private Card card;
    private final JSONObject metadata = new JSONObject();

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }

    public void putMetadata(String name, String value) throws JSONException {
        metadata.put(name, value);
    }

    /**
     * Only stored in this stub, which never reads the email or metadata; the Paystack SDK sends
     * them with the charge.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getReference() {
        return reference;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public Card getCard() {
        return card;
    }
}
