/*
 * Tests the transaction history screen against the test backend, whose seeded user "ade" has seven
 * transactions. Each test opens the app, which waits for those rows, then edits the backend's
 * records through TestBackend.server or drives a row's buttons and dialogs, polling until the list
 * or a toast shows the server's answer. Rows are found by transaction id, so the tests don't
 * depend on row order.
 */
package telvoto.mtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransactionTest extends TestBackend {

    MainActivity activity;
    ListView list;

    private void open() throws Exception {
        activity = TestBackend.openApp().get();
        list = activity.findViewById(R.id.listView);
    }

    /** The row of the transaction with that id, as the list builds it. */
    private View row(String id) {
        // Each call builds a new view with no recycled one, so it shows current data;
        // paysAPendingPurchaseFromTheWallet keeps one such view and waits for the app to update
        // its text.
        TransactionAdapter adapter = (TransactionAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.items.get(i).id.equals(id)) {
                return adapter.getView(i, null, list);
            }
        }
        throw new AssertionError("no row " + id);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Presses the positive button of the latest dialog, the confirmation that a cancel or delete
     * asks for.
     */
    private static void clickYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void pullToRefreshLoadsTheHistoryAgain() throws Exception {
        open();
        // These server edits come after the list has loaded, so only the refresh's new request can
        // bring them to the screen.
        TestBackend.server.user("ade").put("wallet", 750);
        TestBackend.server.transaction("ade", "1").put("status", "Delivered");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe);
        TestBackend.pullToRefresh(swipe);
        TestBackend.waitFor(() -> text(row("1"), R.id.textView11).equals("Delivered"));
        assertEquals("Wallet: #750", ((TextView) activity.findViewById(R.id.wallet)).getText().toString());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void withNoNetworkTheSpinnerJustStops() {
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the activity must neither leave the spinner running nor fill the
        // list.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity = Robolectric.setupActivity(MainActivity.class);
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe)).isRefreshing());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getCount());
    }

    @Test
    public void paysAPendingPurchaseFromTheWallet() throws Exception {
        open();
        final View row = row("1");
        row.findViewById(R.id.button6).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // For this pending row the dialog hides button13, and button11 is the one that pays from
        // the wallet.
        assertEquals(View.GONE, dialog.findViewById(R.id.button13).getVisibility());
        dialog.findViewById(R.id.button11).performClick();
        TestBackend.waitFor(() -> text(row, R.id.textView11).equals("Paid"));
        assertEquals("Paid!", text(row, R.id.button6));
        assertFalse(row.findViewById(R.id.button6).isEnabled());
        assertEquals(1500, TestBackend.server.user("ade").getLong("wallet"));
    }

    @Test
    public void tooLittleInTheWalletShowsTheServersMessage() throws Exception {
        open();
        row("2").findViewById(R.id.button6).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button11).performClick();
        // The toast carries the server's own refusal text, and the server leaves the transaction
        // Pending.
        TestBackend.waitFor(() -> "Insufficient balance. Fund your wallet".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Pending", TestBackend.server.transaction("ade", "2").getString("status"));
    }

    @Test
    public void airtimeToNairaRowSendsTheTransferSms() throws Exception {
        open();
        View row = row("3");
        // Row 3 is an airtime-to-naira trade: its first button reads Transfer and its details show
        // bank data.
        assertEquals("Transfer", text(row, R.id.button6));
        assertTrue(text(row, R.id.textView9).startsWith("Bank Details: "));
        row.findViewById(R.id.button6).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.textView15)).getText().toString().contains("#1000"));
        dialog.findViewById(R.id.button8).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // The body's amount 1000 is the one the dialog showed as "#1000".
        assertEquals("sms: 777", sms.getDataString());
        assertEquals("Transfer 08000000000 1000 your_pin", sms.getStringExtra("sms_body"));
    }

    @Test
    public void cancelsAPendingRowAndDeletesAClosedOne() throws Exception {
        open();
        // Row 2 is pending, so it offers cancel (button8); row 5 is closed, so only delete
        // (button7) works, as buttonsAreEnabledByStatus checks.
        row("2").findViewById(R.id.button8).performClick();
        clickYes();
        // A successful cancel takes the row off the list, 7 to 6, while the server keeps it as
        // Cancelled; a delete removes it from the server too.
        TestBackend.waitFor(() -> list.getCount() == 6);
        assertEquals("Cancelled", TestBackend.server.transaction("ade", "2").getString("status"));
        row("5").findViewById(R.id.button7).performClick();
        clickYes();
        TestBackend.waitFor(() -> list.getCount() == 5);
        assertNull(TestBackend.server.transaction("ade", "5"));
    }

    @Test
    public void aRefusedCancelShowsTheErrorAndKeepsTheRow() throws Exception {
        open();
        View row = row("1");
        // Marking row 1 Delivered only on the server makes its cancel fail, though the row on
        // screen still offers it.
        TestBackend.server.transaction("ade", "1").put("status", "Delivered");
        row.findViewById(R.id.button8).performClick();
        clickYes();
        TestBackend.waitFor(() -> "Error Occurred! Try again later".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(7, list.getCount());
    }

    @Test
    public void buttonsAreEnabledByStatus() throws Exception {
        open();
        // id: pay, cancel, delete
        String[][] expected = {{"1", "true", "true", "false"}, {"5", "false", "false", "true"},
                {"6", "false", "false", "true"}, {"7", "false", "true", "false"}};
        // The three flags are joined as text, with the row id as the failure message; row 1 must
        // give "truetruefalse": pay and cancel on, delete off.
        for (String[] e : expected) {
            View row = row(e[0]);
            assertEquals(e[0], e[1] + e[2] + e[3], "" + row.findViewById(R.id.button6).isEnabled()
                    + row.findViewById(R.id.button8).isEnabled() + row.findViewById(R.id.button7).isEnabled());
        }
        // Row 7 can still be cancelled, yet its pay button is off and reads Paid!.
        assertEquals("Paid!", text(row("7"), R.id.button6));
    }

    @Test
    public void timeAgoPicksTheUnit() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Each age in seconds becomes row 1's date before the app is reopened; 30 * 3600 is 30
        // hours, shown as "yesterday", and 70 days as "2 month ago".
        long[] ages = {30, 90, 45 * 60, 2 * 3600, 30 * 3600, 3 * 86400, 15 * 86400, 70 * 86400, 800 * 86400};
        String[] shown = {"just now", "1 min ago", "45 mins ago", "2 hrs ago", "yesterday", "3 days ago",
                "2 weeks ago", "2 month ago", "2 year ago"};
        for (int i = 0; i < ages.length; i++) {
            TestBackend.server.transaction("ade", "1").put("date", now - ages[i]);
            // Reopening loads the list again, so row 1 shows the date just set.
            open();
            assertEquals(shown[i], text(row("1"), R.id.textView10));
        }
    }
}
