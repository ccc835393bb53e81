// Stand-in for the Paystack card SDK (a billing service that can't be had here). It charges no
// card: every charge is declined, unless a test's own call to setApproving lets it approve.
package co.paystack.android;

import android.app.Activity;
import android.content.Context;

import co.paystack.android.model.Charge;

public class PaystackSdk {

    private static String publicKey;
    private static boolean approving;

    public static void initialize(Context context) {
    }

    public static void setPublicKey(String key) {
        publicKey = key;
    }

    /** For tests only: whether the next charges are approved instead of declined. */
    public static void setApproving(boolean approve) {
        approving = approve;
    }

    /** Reports on the UI thread, as the SDK does. */
    public static void chargeCard(Activity activity, final Charge charge, final Paystack.TransactionCallback callback) {
        final Transaction transaction = new Transaction(charge.getReference());
        final boolean approve = approving && publicKey != null && charge.getCard() != null
                && charge.getCard().isValid() && charge.getAmount() > 0;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (approve) {
                    callback.onSuccess(transaction);
                } else {
                    callback.onError(new Exception("Declined: this card was not charged"), transaction);
                }
            }
        });
    }
}
