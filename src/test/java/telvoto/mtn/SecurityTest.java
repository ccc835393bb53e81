/*
 * Drives the security screen's pattern lock with synthetic touches and checks its toasts, its
 * status text and the "proudlynaija" preferences. The single test switches the lock on, sets a
 * pattern by drawing it twice, reopens the screen to confirm it, then switches the lock off; each
 * save or confirm sends the app back to the transaction screen.
 */
package telvoto.mtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest extends TestBackend {

    MainActivity activity;

    private void openSecurity() {
        shadowOf(activity).clickMenuItem(R.id.security);
        // Idling lets the fragment change from the menu click finish before any view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger put down on the first dot, moved over the others, and lifted. */
    private void draw(int... dots) {
        View view = activity.findViewById(R.id.pattern_lock_view);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // Column is id % 3 and row is id / 3, each centre at an odd sixth of the size: for dot
            // 5, x is width * 5/6 and y is height * 3/6.
            float x = view.getWidth() * (dots[i] % 3 * 2 + 1) / 6f, y = view.getHeight() * (dots[i] / 3 * 2 + 1) / 6f;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == dots.length - 1) {
                // The last point also gets an ACTION_UP at the same spot, which ends the drawing.
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i + 1, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    private void waitForTransactionScreen() throws Exception {
        // Seven rows is the seeded user's history, so this waits until that screen has loaded, not
        // merely appeared.
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TransactionFragment
                && ((ListView) activity.findViewById(R.id.listView)).getCount() == 7);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.textView44)).getText().toString();
    }

    @Test
    public void patternIsSavedAfterTwoMatchingDrawingsAndSwitchedOff() throws Exception {
        activity = TestBackend.openApp().get();
        SharedPreferences prefs = activity.getSharedPreferences("proudlynaija", Context.MODE_PRIVATE);
        openSecurity();
        Switch lock = activity.findViewById(R.id.switch5);
        PatternLockView patternView = activity.findViewById(R.id.pattern_lock_view);
        assertFalse(lock.isChecked());
        assertEquals(View.INVISIBLE, patternView.getVisibility());
        lock.performClick();
        assertEquals("Draw your pattern to save changes", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, patternView.getVisibility());

        draw(4);
        assertEquals("Pattern must connect!", ShadowToast.getTextOfLatestToast());
        draw(0, 1, 2, 5);
        assertEquals("Confirm pattern to save!", status());
        // The confirming drawing ends on dot 4 instead of 5, so it is rejected, and the next two
        // drawings set and confirm afresh.
        draw(0, 1, 2, 4);
        assertEquals("Pattern does not match!", status());
        draw(0, 1, 2, 5);
        draw(0, 1, 2, 5);
        assertEquals("Pattern Changed", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("ispattern", false));
        // The pattern is stored as the dot ids joined in drawing order.
        assertEquals("0125", prefs.getString("pattern", ""));
        waitForTransactionScreen();

        openSecurity();
        // The screen is rebuilt, so the switch is fetched again; it now shows the saved state.
        lock = activity.findViewById(R.id.switch5);
        assertTrue(lock.isChecked());
        draw(0, 1, 2, 5);
        draw(0, 1, 2, 5);
        assertEquals("Pattern Saved", ShadowToast.getTextOfLatestToast());
        waitForTransactionScreen();

        openSecurity();
        lock = activity.findViewById(R.id.switch5);
        lock.performClick();
        assertFalse(prefs.getBoolean("ispattern", true));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pattern_lock_view).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textView44).getVisibility());
    }
}
