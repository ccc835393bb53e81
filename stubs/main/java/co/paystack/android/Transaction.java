// Stand-in for the Paystack card SDK: the charge that a callback reports on.
package co.paystack.android;

public class Transaction {

    private final String reference;

    Transaction(String reference) {
        this.reference = reference;
    }

    public String getReference() {
        return reference;
    }
}
