/*
 * Checks the decoder and change password forms, one wrong field at a time, through their
 * validation toasts, and then sends a valid submit. Each test opens the app and reaches its screen
 * from the menu. The request runs off the main thread, so after the final submit each test waits
 * for the return to the transaction history. The decoder test then reads the newest history row,
 * and the password test reads the server's user record and the saved preferences.
 */
package telvoto.mtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The decoder and change password screens, opened from the menu. */
@RunWith(RobolectricTestRunner.class)
public class FormsTest extends TestBackend {

    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = TestBackend.openApp().get();
    }

    /**
     * The toast is checked at once, so this helper only suits checks that answer before any
     * request is sent.
     */
    private void submit(String toast) {
        activity.findViewById(R.id.button4).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private void waitForHistoryWith(String title) throws Exception {
        TestBackend.waitFor(() -> {
            ListView list = activity.findViewById(R.id.listView);
            // Eight rows with the expected newest title mean the history has been reloaded with
            // the new transaction on top.
            return list != null && list.getCount() == 8
                    && ((TransactionAdapter) list.getAdapter()).items.get(0).title.equals(title);
        });
    }

    @Test
    public void decoderSubscriptionIsCheckedThenInitiated() throws Exception {
        TestBackend.openScreen(activity, R.id.decoder);
        Spinner decoder = activity.findViewById(R.id.spinner), plan = activity.findViewById(R.id.spinner2);
        EditText number = activity.findViewById(R.id.editText);
        submit("Please select Decoder");
        // DStv, Startimes, then GOtv: each fills the plan list with its own plans
        String[] firstPlans = {null, "GOtv Lite - #410", "DStv Padi - #1850", "Startimes Nova - #900"};
        // For each decoder position, item 1 of the plan list is checked; position 0 is never
        // selected here.
        for (int position : new int[]{2, 3, 1}) {
            decoder.setSelection(position);
            // The decoder spinner's selection listener refills the plan list, and Robolectric
            // delivers it only when the main looper runs.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(firstPlans[position], plan.getAdapter().getItem(1));
        }
        submit("Please a choose plan");
        plan.setSelection(1);
        // The number is typed in two parts: 7012 alone is rejected, then 345678 is added to make
        // the 7012345678 that the row shows.
        TestBackend.type(activity, number, "7012");
        submit("Invalid Smart Card Number.");
        TestBackend.type(activity, number, "345678");
        activity.findViewById(R.id.button4).performClick();
        waitForHistoryWith("GOtv Subscription");
        assertEquals("Transaction Initiated", ShadowToast.getTextOfLatestToast());
        Transaction row = ((TransactionAdapter) ((ListView) activity.findViewById(R.id.listView)).getAdapter()).items.get(0);
        // The amount is 410, from the plan GOtv Lite - #410, and the recipient is the full card
        // number.
        assertEquals("410 7012345678 Pending", row.amount + " " + row.recipient + " " + row.status);
    }

    @Test
    public void changePasswordChecksEachFieldThenChangesIt() throws Exception {
        TestBackend.openScreen(activity, R.id.change_password);
        EditText old = activity.findViewById(R.id.editText2), pass = activity.findViewById(R.id.editText3),
                again = activity.findViewById(R.id.editText4);
        TestBackend.type(activity, old, "secret1");
        TestBackend.type(activity, pass, "newpass");
        submit("All Fields are Compulsory!");
        TestBackend.type(activity, again, "newpasz");
        submit("Passwords do not match");
        // A wrong old password and one that differs only in case are both refused, so the
        // comparison is case sensitive.
        old.setText("secret9");
        submit("Old password not correct");
        old.setText("SECRET1");
        submit("Old password not correct");
        old.setText("secret1");
        again.setText("newpass");
        activity.findViewById(R.id.button4).performClick();
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Transaction") != null);
        assertEquals("Password has been changed successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("newpass", TestBackend.server.user("ade").getString("password"));
        // the new password is the old one of the next change
        assertEquals("newpass", activity.getSharedPreferences("proudlynaija", 0).getString("password", ""));
    }
}
