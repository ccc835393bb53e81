/*
 * Exercises the news list, which each test opens from the menu before waiting for the adapter to
 * hold the expected rows. The tests cover the first page's rows and image, a pull to refresh that
 * picks up a changed title, and filtering. They also cover loading the next page at the end of a
 * full page, and that a short page asks for no more. Further tests check that an item lacking a
 * field is dropped, that the server's message for an unknown user shows in a status view, and that
 * tapping a row opens NewsActivity with that item.
 */
package telvoto.mtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class NewsTest extends TestBackend {

    MainActivity activity;
    ListView list;

    @Before
    public void setUp() throws Exception {
        activity = TestBackend.openApp().get();
    }

    @After
    public void tearDown() {
        // offline, so that no further page is asked for once the test is over
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private NewsAdapter2 openNews(final int rows) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.news);
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.listView);
        // Rows load through a background request, so the count is polled instead of read once.
        TestBackend.waitFor(() -> list.getAdapter().getCount() == rows);
        return ((NewsAdapter2) list.getAdapter());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheFirstPageAndReloadsOnPull() throws Exception {
        openNews(30);
        assertEquals("Latest News NG", activity.getTitle().toString());
        View row = list.getChildAt(0);
        assertEquals("Fuel price update 1", text(row, R.id.title));
        // The date is shown as time passed, ending in " ago", not as the raw timestamp.
        assertTrue(text(row, R.id.date).endsWith(" ago"));
        TestBackend.waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.imageView)).getDrawable() != null);

        // Renaming the server's first item proves that the pull fetched again instead of reusing
        // the old rows.
        TestBackend.server.news.getJSONObject(0).put("title", "Fuel price falls");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe);
        TestBackend.pullToRefresh(swipe);
        TestBackend.waitFor(() -> ((NewsAdapter2) list.getAdapter()).newsItems.get(0).title.equals("Fuel price falls"));
        assertFalse(swipe.isRefreshing());

        // a search, then cleared, over the list as it now is
        NewsAdapter2 adapter = (NewsAdapter2) list.getAdapter();
        // Only the renamed item's title contains "falls", so the filter leaves one row; the empty
        // string then restores all 30.
        adapter.getFilter().filter("falls");
        TestBackend.waitFor(() -> adapter.getCount() == 1);
        adapter.getFilter().filter("");
        TestBackend.waitFor(() -> adapter.getCount() == 30);
    }

    @Test
    public void theBottomOfAFullPageLoadsTheNextOne() throws Exception {
        openNews(30);
        list.setSelection(29);
        // the scroll events at the bottom, two right after each other, ask for one page
        Field listener = AbsListView.class.getDeclaredField("mOnScrollListener");
        listener.setAccessible(true);
        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) listener.get(list);
        // 25 first visible plus 5 visible rows reach the total of 30, which is the last row.
        scroll.onScroll(list, 25, 5, 30);
        scroll.onScroll(list, 25, 5, 30);
        // One footer view is present once the next page has been asked for.
        assertEquals(1, list.getFooterViewsCount());
        shadowOf(Looper.getMainLooper()).idle();
        // The server holds 35 items, so the next page adds the 5 past the first 30. Because of the
        // footer, the adapter is now wrapped in a HeaderViewListAdapter, and item 31 sits at index
        // 30.
        TestBackend.waitFor(() -> list.getAdapter().getCount() == 35);
        assertEquals("Fuel price update 31", ((NewsAdapter2) ((android.widget.HeaderViewListAdapter) list.getAdapter())
                .getWrappedAdapter()).newsItems.get(30).title);
    }

    @Test
    public void aShortListAsksForNoNextPage() throws Exception {
        // Removing ten items at index 25 leaves 25 of the server's 35, less than a full page of
        // 30.
        for (int i = 0; i < 10; i++) {
            TestBackend.server.news.remove(25);
        }
        openNews(25);
        list.setSelection(24);
        shadowOf(Looper.getMainLooper()).idle();
        // Gives any page request time to start before the footer and the count are checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getFooterViewsCount());
        assertEquals(25, list.getAdapter().getCount());
    }

    @Test
    public void aMalformedItemIsSkippedAndAServerErrorShows() throws Exception {
        // Without its author, item 1 is dropped while the rest load, so update 3 moves up to index
        // 1.
        TestBackend.server.news.getJSONObject(1).remove("author");
        openNews(29);
        assertEquals("Fuel price update 1", ((NewsAdapter2) list.getAdapter()).newsItems.get(0).title);
        assertEquals("Super Eagles update 3",
                ((NewsAdapter2) list.getAdapter()).newsItems.get(1).title);

        // Saving an unknown username makes the next news request return the server's "Unknown
        // user" message with no rows.
        activity.getSharedPreferences("proudlynaija", Context.MODE_PRIVATE).edit().putString("username", "nobody").commit();
        openNews(0);
        TextView status = activity.findViewById(R.id.textView3);
        TestBackend.waitFor(() -> status.getText().toString().equals("Unknown user"));
        assertEquals(View.VISIBLE, status.getVisibility());
    }

    @Test
    public void tappingARowOpensTheItem() throws Exception {
        openNews(30);
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("100", intent.getStringExtra("newsId"));
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
        ListView body = news.findViewById(R.id.listView);
        assertTrue(body instanceof ExpandableHeightListView);
        assertEquals(1, body.getCount());
        // The body list holds one item, which NewsAdapter builds from the intent's title and
        // message.
        View item = body.getAdapter().getView(0, null, body);
        assertEquals("Fuel price update 1", text(item, R.id.title));
        assertEquals("Fuel price: the full story of update 1.", text(item, R.id.summary).trim());
        TestBackend.waitFor(() -> ((ImageView) news.findViewById(R.id.imageView)).getDrawable() != null);
    }
}
