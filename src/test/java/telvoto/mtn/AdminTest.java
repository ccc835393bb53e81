/*
 * Drives the admin screen the way a user would. setUp picks the admin menu item and builds
 * SearchActivity from the intent that MainActivity started. Each test then searches a username and
 * waits until both the list and the adapter hold the expected row count. The tests check that
 * confirming or cancelling a pending row, or deleting a closed one, changes the backend's record
 * and drops the row. They also check that a refused action keeps the list and shows an error
 * toast, which buttons each status enables, and that an unknown user empties the list.
 */
package telvoto.mtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdminTest extends TestBackend {

    SearchActivity admin;
    ListView list;

    @Before
    public void setUp() throws Exception {
        MainActivity main = TestBackend.openApp().get();
        shadowOf(main).clickMenuItem(R.id.admin);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Robolectric only records the start, so the intent is replayed into a real
        // SearchActivity.
        admin = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        list = admin.findViewById(R.id.listView);
    }

    private void search(String username, int rows) throws Exception {
        TestBackend.type(admin, admin.findViewById(R.id.editText), username);
        admin.findViewById(R.id.button4).performClick();
        // The search runs on a worker thread, so the test polls until both the list and the
        // adapter's own transactions field show rows entries.
        TestBackend.waitFor(() -> list.getCount() == rows && ((TransactionAdapter2) list.getAdapter()).transactions.size() == rows);
    }

    private View row(String id) {
        TransactionAdapter2 adapter = (TransactionAdapter2) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.transactions.get(i).id.equals(id)) {
                // A fresh view is built for the row, so its buttons can be reached even when the
                // row is off screen.
                return adapter.getView(i, null, list);
            }
        }
        throw new AssertionError("no row " + id);
    }

    private void clickAndConfirm(String id, int button) {
        row(id).findViewById(button).performClick();
        // Each action button opens an AlertDialog, and the test accepts it with the positive
        // button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void confirmsAPendingRowOfTheSearchedUser() throws Exception {
        search("bisi", 3);
        clickAndConfirm("8", R.id.button6);
        // Confirming drops bisi's row 8 from the list, so three rows become two.
        TestBackend.waitFor(() -> list.getCount() == 2);
        assertEquals("Delivered", TestBackend.server.transaction("bisi", "8").getString("status"));
    }

    @Test
    public void cancelsAPendingRowAndDeletesAClosedOne() throws Exception {
        search("ade", 7);
        clickAndConfirm("1", R.id.button8);
        TestBackend.waitFor(() -> list.getCount() == 6);
        assertEquals("Cancelled", TestBackend.server.transaction("ade", "1").getString("status"));
        clickAndConfirm("5", R.id.button7);
        TestBackend.waitFor(() -> list.getCount() == 5);
        assertNull(TestBackend.server.transaction("ade", "5"));

        // Row 2 is marked Delivered on the server alone, so the cancel is refused: the error toast
        // shows and all 5 rows remain.
        TestBackend.server.transaction("ade", "2").put("status", "Delivered");
        clickAndConfirm("2", R.id.button8);
        TestBackend.waitFor(() -> "Error Occurred! Try again later".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, list.getCount());
    }

    @Test
    public void buttonsFollowTheStatusAndALongPressCopiesTheRecipient() throws Exception {
        search("bisi", 3);
        // id: confirm, cancel, delete
        String[][] expected = {{"8", "true", "true", "false"}, {"9", "false", "false", "true"}, {"10", "false", "false", "true"}};
        for (String[] e : expected) {
            View row = row(e[0]);
            assertEquals(e[0], e[1] + e[2] + e[3], "" + row.findViewById(R.id.button6).isEnabled()
                    + row.findViewById(R.id.button8).isEnabled() + row.findViewById(R.id.button7).isEnabled());
        }
        // Running the main looper lets the ListView lay out its children before getChildAt(0) is
        // used.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list.getChildAt(0).performLongClick(); // bisi's newest, id 8
        assertEquals("Copied!", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) admin.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("08030000002", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void anUnknownUserLeavesTheListEmpty() throws Exception {
        // A first search fills the list, so the second proves that an unknown user clears the old
        // rows instead of leaving them.
        search("bisi", 3);
        admin.<android.widget.EditText>findViewById(R.id.editText).setText("");
        search("nobody", 0);
    }
}
