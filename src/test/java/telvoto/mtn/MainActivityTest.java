/*
 * Checks how MainActivity starts and how its menu works. The first test reads the wallet line and
 * the title and counts eight menu items. It then visits each fragment item and checks which
 * fragment class fills the container, and checks that the admin and phonebook items start their
 * activities. The second test starts a request on each network-backed screen and leaves while it
 * waits, passing if nothing crashes.
 */
package telvoto.mtn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestBackend {

    @Test
    public void opensOnTheTransactionHistoryWithTheWalletAndTheMenu() throws Exception {
        MainActivity activity = TestBackend.openApp().get();
        assertEquals("Wallet: #2000", ((TextView) activity.findViewById(R.id.wallet)).getText().toString());
        assertEquals("MTN Lite", activity.getTitle().toString());
        RoboMenu menu = new RoboMenu(activity);
        // onCreateOptionsMenu is called directly on a RoboMenu so that its items can be counted.
        activity.onCreateOptionsMenu(menu);
        assertEquals(8, menu.size());
        Object[][] screens = {{R.id.fund_wallet, FundWalletFragment.class}, {R.id.decoder, DecoderFragment.class},
                {R.id.news, NewsFragment.class}, {R.id.security, SecurityFragment.class},
                {R.id.change_password, ChangePasswordFragment.class}, {R.id.transactions, TransactionFragment.class}};
        for (Object[] screen : screens) {
            shadowOf(activity).clickMenuItem((Integer) screen[0]);
            // The fragment commit is carried out later, so the looper must run before the
            // container holds the new fragment.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen[1], activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        }
        // Transactions is visited last so that the history is on screen; waiting for its 7 rows
        // lets that load finish before the test moves on.
        TestBackend.waitFor(() -> ((ListView) activity.findViewById(R.id.listView)).getCount() == 7);
        shadowOf(activity).clickMenuItem(R.id.admin);
        assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.phonebook);
        assertEquals(SPo.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingAScreenWhileItsRequestWaitsCrashesNothing() throws Exception {
        MainActivity activity = TestBackend.openApp().get();
        // Each leaveWhileWaiting starts one request and leaves the screen while the request is
        // outstanding; the first one is a pull to refresh on the history.
        TestBackend.leaveWhileWaiting(activity, () -> TestBackend.pullToRefresh(activity.findViewById(R.id.swipe)));
        TestBackend.leaveWhileWaiting(activity, () -> TestBackend.openScreen(activity, R.id.news));

        TestBackend.openScreen(activity, R.id.fund_wallet);
        TestBackend.type(activity, activity.findViewById(R.id.editText), "500");
        TestBackend.leaveWhileWaiting(activity, () -> activity.findViewById(R.id.button4).performClick());

        TestBackend.openScreen(activity, R.id.decoder);
        // A decoder and then a plan must be chosen, with the looper run in between so that the
        // plan list is filled, before the submit sends anything.
        activity.<Spinner>findViewById(R.id.spinner).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        activity.<Spinner>findViewById(R.id.spinner2).setSelection(1);
        TestBackend.type(activity, activity.findViewById(R.id.editText), "7012345678");
        TestBackend.leaveWhileWaiting(activity, () -> activity.findViewById(R.id.button4).performClick());

        TestBackend.openScreen(activity, R.id.change_password);
        for (int field : new int[]{R.id.editText2, R.id.editText3, R.id.editText4}) {
            // editText2 gets the current password and the other two get the same new one, so the
            // form passes its checks and sends.
            TestBackend.type(activity, activity.<EditText>findViewById(field), field == R.id.editText2 ? "secret1" : "newpass");
        }
        TestBackend.leaveWhileWaiting(activity, () -> activity.findViewById(R.id.button4).performClick());
    }
}
