// Stand-in for the Paystack card SDK (a billing service that can't be had here): the callback
// that PaystackSdk.chargeCard reports to.
package co.paystack.android;

public class Paystack {

    public interface TransactionCallback {
        void onSuccess(Transaction transaction);

        void beforeValidate(Transaction transaction);

        void onError(Throwable error, Transaction transaction);
    }
}
