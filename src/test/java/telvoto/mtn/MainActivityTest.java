package telvoto.mtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
    }

    @After
    public void tearDown() {
        TestBackend.stop();
    }

    @Test
    public void opensOnTheTransactionHistoryWithTheWalletAndTheMenu() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final ListView list = activity.findViewById(R.id.listView);
        TestBackend.waitFor(() -> list.getCount() == 7);
        assertEquals("Wallet: #2000", ((TextView) activity.findViewById(R.id.wallet)).getText().toString());
        assertEquals("MTN Lite", activity.getTitle().toString());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(8, menu.size());
        shadowOf(activity).clickMenuItem(R.id.news);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("News") instanceof NewsFragment);
    }
}
