/*
 * Tests card payment and wallet funding against the test backend and PaystackSdk, whose approving
 * switch decides whether a charge succeeds. The card tests open the pending wallet funding row, id
 * 4, take the card option from its pay dialog, and replay the started intent into CardPayment.
 * There, fill clears every field and its error, types new values and submits. The tests check each
 * field's rejection, declined charges, and an approved charge that marks row 4 Paid and raises the
 * wallet. They also check the funding screen's minimum and maximum.
 */
package telvoto.mtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import co.paystack.android.PaystackSdk;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends TestBackend {

    ActivityController<MainActivity> main;
    CardPayment card;

    @Before
    public void setUp() throws Exception {
        main = TestBackend.openApp();
    }

    @After
    public void tearDown() {
        // Reset after each test so that approving left on by one test cannot make another test's
        // charge succeed.
        PaystackSdk.setApproving(false);
    }

    private ListView list() {
        return main.get().findViewById(R.id.listView);
    }

    private EditText field(int id) {
        return card.findViewById(id);
    }

    private void fill(String holder, String number, String month, String year, String cvv) {
        for (int id : new int[]{R.id.holder_name, R.id.card_number, R.id.card_month, R.id.card_year, R.id.card_cvv}) {
            // Clearing both text and error first means each case sees only its own input and its
            // own error.
            field(id).setText("");
            field(id).setError(null);
        }
        TestBackend.type(card, field(R.id.holder_name), holder);
        TestBackend.type(card, field(R.id.card_number), number);
        TestBackend.type(card, field(R.id.card_month), month);
        TestBackend.type(card, field(R.id.card_year), year);
        TestBackend.type(card, field(R.id.card_cvv), cvv);
        card.findViewById(R.id.linear_add).performClick();
    }

    /** The wallet funding row's pay button offers only the card, which opens CardPayment. */
    private void openCardPayment() {
        TransactionAdapter adapter = (TransactionAdapter) list().getAdapter();
        int position = 0;
        // Finds row 4 by id, so the test does not depend on the order of the list.
        while (!adapter.items.get(position).id.equals("4")) {
            position++;
        }
        adapter.getView(position, null, list()).findViewById(R.id.button6).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int id : new int[]{R.id.button8, R.id.button10, R.id.button11}) {
            // Buttons 8, 10 and 11 must all be gone; button13 is then clicked to start
            // CardPayment.
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
        dialog.findViewById(R.id.button13).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        card = Robolectric.buildActivity(CardPayment.class, intent).setup().get();
        // The title carries row 4's amount, 550.
        assertEquals("Card Payment - #550", card.getTitle().toString());
    }

    @Test
    public void eachCardFieldIsCheckedAndTheStandInDeclines() throws Exception {
        openCardPayment();
        // Next year keeps the expiry in the future whenever the test runs.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1);
        // Each case breaks one field and names the field that must show an error: a one-letter
        // holder, a 12-digit number, a three-digit month, a three-digit year or a two-digit cvv.
        Object[][] cases = {
                {"A", "4111111111111111", "12", year, "123", R.id.holder_name},
                {"Ade Bello", "411111111111", "12", year, "123", R.id.card_number},
                {"Ade Bello", "4111111111111111", "123", year, "123", R.id.card_month},
                {"Ade Bello", "4111111111111111", "12", "202", "123", R.id.card_year},
                {"Ade Bello", "4111111111111111", "12", year, "12", R.id.card_cvv}};
        for (Object[] c : cases) {
            fill((String) c[0], (String) c[1], (String) c[2], (String) c[3], (String) c[4]);
            assertTrue(String.valueOf(c[5]), field((Integer) c[5]).getError() != null);
        }
        // A changed last digit, or the past year 2001, gives an "invalid card" toast instead of a
        // field error.
        fill("Ade Bello", "4111111111111112", "12", year, "123");
        assertEquals("invalid card", ShadowToast.getTextOfLatestToast());
        fill("Ade Bello", "4111111111111111", "12", "2001", "123");
        assertEquals("invalid card", ShadowToast.getTextOfLatestToast());
        fill("Ade Bello", "4111111111111111", "12", year, "123");
        // After submit, the number is shown in groups of four with a trailing space.
        assertEquals("4111 1111 1111 1111 ", field(R.id.card_number).getText().toString());
        // With approving off the charge is declined, and that toast arrives later, so it is
        // polled.
        TestBackend.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Declined"));
        ShadowToast.reset();
        // Submitting with no field focused must still go through the checks to the same decline.
        shadowOf(card).setCurrentFocus(null);
        card.findViewById(R.id.linear_add).performClick(); // again, with no field focused
        TestBackend.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Declined"));
        // A declined charge leaves row 4 Pending on the server.
        assertEquals("Pending", TestBackend.server.transaction("ade", "4").getString("status"));
    }

    @Test
    public void anApprovedCardPaysTheFundingAndCreditsTheWallet() throws Exception {
        openCardPayment();
        PaystackSdk.setApproving(true);
        fill("Ade Bello", "4111111111111111", "12", String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1), "123");
        // CardPayment finishes itself after the charge succeeds.
        TestBackend.waitFor(() -> card.isFinishing());
        assertEquals("Payment was successful", ShadowToast.getTextOfLatestToast());
        // The pause and resume is what brings the new wallet onto the line, which rises from the
        // starting #2000 to #2500.
        main.pause().resume();
        TestBackend.waitFor(() -> ((TextView) main.get().findViewById(R.id.wallet)).getText().toString().equals("Wallet: #2500"));
        assertEquals("Paid", TestBackend.server.transaction("ade", "4").getString("status"));
    }

    @Test
    public void fundsTheWalletWithinItsBounds() throws Exception {
        shadowOf(main.get()).clickMenuItem(R.id.fund_wallet);
        shadowOf(Looper.getMainLooper()).idle();
        EditText amount = main.get().findViewById(R.id.editText);
        View fund = main.get().findViewById(R.id.button4);
        // An empty field gets the minimum message, and it is submitted with no field focused.
        fund.performClick(); // nothing typed, and no field has the focus
        assertEquals("Minimum amount you can fund is #100", ShadowToast.getTextOfLatestToast());
        TestBackend.type(main.get(), amount, "99");
        fund.performClick();
        assertEquals("Minimum amount you can fund is #100", ShadowToast.getTextOfLatestToast());
        amount.setText("90001");
        fund.performClick();
        assertEquals("Maximum amount you can fund is #90,000", ShadowToast.getTextOfLatestToast());
        // 10000000000 is too large for an int, yet it still gets the maximum message.
        amount.setText("10000000000");
        fund.performClick();
        assertEquals("Maximum amount you can fund is #90,000", ShadowToast.getTextOfLatestToast());
        amount.setText("500");
        fund.performClick();
        // A valid amount returns the app to the history, which then has 8 rows with the new
        // funding on top.
        TestBackend.waitFor(() -> main.get().getSupportFragmentManager().findFragmentByTag("Transaction") != null
                && list().getCount() == 8);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Transaction Queued"));
        Transaction row = ((TransactionAdapter) list().getAdapter()).items.get(0);
        assertEquals("WALLET FUNDING 500 Pending", row.title + " " + row.amount + " " + row.status);
    }
}
