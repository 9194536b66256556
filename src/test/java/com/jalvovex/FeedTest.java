/*
 * Drives MainActivity end to end against the Python stub server, checking the rows each feed shows
 * after the first load, scrolling, pull-to-refresh, swiping pages, failed requests and late
 * answers. Each test starts with a fresh server and a home feed whose first page has already
 * loaded; setUp and tearDown own the server process. Expected rows are rebuilt from
 * stubs/articles.json by page and firstPage and compared with ShowFeed.rows, which binds every
 * adapter position. The helpers turn user gestures into view calls, then run the main looper until
 * the UI settles.
 */
package com.jalvovex;

import static com.jalvovex.ShowFeed.rows;
import static com.jalvovex.ShowFeed.signalServer;
import static com.jalvovex.ShowFeed.startHome;
import static com.jalvovex.ShowFeed.startServer;
import static com.jalvovex.ShowFeed.stopServer;
import static com.jalvovex.ShowFeed.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.jalvovex.data.model.Article;
import com.jalvovex.network.api.ApiClient;
import com.jalvovex.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

/** The feeds' jobs, through the launcher activity against the stub server of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * Reassigned by answersAfterTheirPageOrScreenIsGoneAreDropped, so view() then looks inside the
     * newer activity.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        startServer();
        activity = startHome();
    }

    @After
    public void tearDown() throws Exception {
        stopServer();
    }

    /** Page n of the stub server's data (all categories when category is null) as its feed shows it, with its ad. */
    private static List<String> page(String category, int n) throws Exception {
        List<String> rows = new ArrayList<>();
        // Keeps the file's order and filters by category, so each slice is the n-th run of ten
        // matching articles.
        for (Article article : new Gson().fromJson(new FileReader("stubs/articles.json"), Article[].class)) {
            if (category == null || category.equals(article.getCategory())) {
                // Rows from all categories carry the category prefix, matching the adapter's
                // showCategory text.
                rows.add((category == null ? article.getCategory() + ": " : "") + article.getTitle());
            }
        }
        // Takes items 10n to 10n+9, with both ends clamped to the size: with 25 matching rows, n=2
        // gives rows 20 to 24 and n=3 gives an empty list.
        rows = new ArrayList<>(rows.subList(Math.min(10 * n, rows.size()), Math.min(10 * n + 10, rows.size())));
        // An empty page gets no ad, so a page past the end adds nothing to the expected rows.
        if (!rows.isEmpty()) {
            rows.add("Ad");
        }
        return rows;
    }

    private static List<String> firstPage(String category) throws Exception {
        List<String> rows = page(category, 0);
        // The first page also has an ad at index 1, right after its first article, besides the one
        // at its end.
        rows.add(1, "Ad");
        return rows;
    }

    private static List<String> join(List<String> first, List<String> next) {
        List<String> rows = new ArrayList<>(first);
        rows.addAll(next);
        return rows;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /** Scrolls the list to its end and waits for the next page, if one is asked for. */
    private void scrollToEnd(int list, int loadingCard) throws Exception {
        ((RecyclerView) view(list)).scrollBy(0, 100000);
        waitFor(() -> view(loadingCard).getVisibility() == View.GONE);
    }

    /**
     * Pulls to refresh: calls the layout's listener, as a pull does once its spinner's view animation
     * ends, which Robolectric never runs. Then waits for the refresh to end.
     */
    private void pull(int swipeRefresh) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) view(swipeRefresh);
        // Reads the listener the layout holds by reflection, so the test fires the same callback a
        // finished pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        waitFor(() -> !layout.isRefreshing());
    }

    /** Swipes the pages by one, toward the next (-1) or the previous (1). */
    private void swipe(int direction) throws Exception {
        ViewPager pager = (ViewPager) view(R.id.view_pager);
        // Ten drags of 40 pixels move the content 400 pixels; a negative direction drags leftward,
        // toward the next page.
        pager.beginFakeDrag();
        for (int i = 0; i < 10; i++) {
            pager.fakeDragBy(direction * 40);
        }
        pager.endFakeDrag();
        // The settle animation runs on the looper clock that waitFor advances; a scrollX that is a
        // whole multiple of the width means a page sits exactly in view.
        waitFor(() -> pager.getScrollX() % pager.getWidth() == 0);
    }

    /** Checks the no-connection Snackbar, starts the server and taps Retry. */
    private void retry() throws Exception {
        waitFor(() -> view(R.id.snackbar_action) != null);
        assertEquals("No connection", ((TextView) view(R.id.snackbar_text)).getText().toString());
        TextView action = (TextView) view(R.id.snackbar_action);
        assertEquals("Retry", action.getText().toString());
        // The server is restarted before the click so that the request Retry repeats can succeed.
        startServer();
        action.performClick();
    }

    /** Waits until every request has its answer, and runs the callbacks. */
    private static void waitForAnswers() throws Exception {
        // A Retrofit built without its own call factory uses an OkHttpClient, whose dispatcher
        // counts the calls still in flight.
        OkHttpClient client = (OkHttpClient) ApiClient.getClient().callFactory();
        waitFor(() -> client.dispatcher().runningCallsCount() == 0);
        // Callbacks arrive as posts to the main looper, so idling it runs them now rather than
        // leaving them queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeFeedShowsFirstPageWithAds() throws Exception {
        // setUp has already waited for this first load.
        assertEquals(firstPage(null), rows((RecyclerView) view(R.id.recycle_view_home_fragment)));
    }

    @Test
    public void homeScrollAppendsNextPageAndPullRefreshesFirstPage() throws Exception {
        // Reaching the end appends page 1 after the first page, keeping both of the first page's
        // ads.
        scrollToEnd(R.id.recycle_view_home_fragment, R.id.card_refreshl_home_fragment_next);
        assertEquals(join(firstPage(null), page(null, 1)), rows((RecyclerView) view(R.id.recycle_view_home_fragment)));

        // A pull drops the appended page and shows only a fresh first page.
        pull(R.id.swipe_refreshl_home_fragment);
        assertEquals(firstPage(null), rows((RecyclerView) view(R.id.recycle_view_home_fragment)));
    }

    @Test
    public void categoryPageLoadsOnceVisibleThenPagesToTheEnd() throws Exception {
        // view() returns the first match for the id, the category page at position 1, which is
        // already built beside home but still empty.
        RecyclerView list = (RecyclerView) view(R.id.recycle_view_page_fragment);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) view(R.id.swipe_refreshl_page_fragment);
        assertTrue(rows(list).isEmpty());

        // Swiping makes the page visible, which starts its first load; its rows are the world
        // category's, without prefixes.
        swipe(-1);
        waitFor(() -> !refresh.isRefreshing());
        assertEquals(firstPage("world"), rows(list));

        scrollToEnd(R.id.recycle_view_page_fragment, R.id.card_refreshl_page_fragment_next);
        List<String> both = join(firstPage("world"), page("world", 1));
        assertEquals(both, rows(list));

        // The page after the last is empty: it adds nothing and ends the paging.
        scrollToEnd(R.id.recycle_view_page_fragment, R.id.card_refreshl_page_fragment_next);
        // Scrolling away and back to the end gives the paging another chance to ask for a page;
        // the card staying hidden and the rows staying the same show that it asks for none.
        list.scrollBy(0, -200);
        list.scrollBy(0, 200);
        assertEquals(View.GONE, view(R.id.card_refreshl_page_fragment_next).getVisibility());
        assertEquals(both, rows(list));

        // Shown again, the page keeps its rows.
        swipe(-1);
        swipe(1);
        waitFor(() -> !refresh.isRefreshing());
        assertEquals(both, rows(list));

        // A pull still works after the paging has ended, and it resets the list to the first page
        // only.
        pull(R.id.swipe_refreshl_page_fragment);
        assertEquals(firstPage("world"), rows(list));
    }

    @Test
    public void categoryPageMadeCurrentBeforeItsViewExistsLoadsOnceItHasOne() throws Exception {
        ((ViewPager) view(R.id.view_pager)).setCurrentItem(3, false);
        // FragmentPagerAdapter tags each fragment android:switcher:<pager id>:<position>, so this
        // finds the fragment at position 3 itself.
        RecyclerView tech = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":3")
                .getView().findViewById(R.id.recycle_view_page_fragment);
        waitFor(() -> !rows(tech).isEmpty());
        assertEquals(firstPage("tech"), rows(tech));
    }

    @Test
    public void homeRetryRepeatsTheFailedRequest() throws Exception {
        RecyclerView list = (RecyclerView) view(R.id.recycle_view_home_fragment);
        // With the server down, the next-page request fails and brings up the no-connection
        // Snackbar that retry() checks.
        stopServer();
        scrollToEnd(R.id.recycle_view_home_fragment, R.id.card_refreshl_home_fragment_next);
        retry();
        waitFor(() -> view(R.id.card_refreshl_home_fragment_next).getVisibility() == View.GONE);
        List<String> both = join(firstPage(null), page(null, 1));
        assertEquals(both, rows(list));

        stopServer();
        // A failed refresh keeps the rows the list had, both pages, until Retry repeats the
        // refresh.
        pull(R.id.swipe_refreshl_home_fragment);
        assertEquals(both, rows(list));
        retry();
        waitFor(() -> !((SwipeRefreshLayout) view(R.id.swipe_refreshl_home_fragment)).isRefreshing());
        assertEquals(firstPage(null), rows(list));
    }

    @Test
    public void categoryRetryRepeatsTheFailedRequest() throws Exception {
        RecyclerView list = (RecyclerView) view(R.id.recycle_view_page_fragment);
        stopServer();
        // Here the failed request is the category's first load, started by the swipe.
        swipe(-1);
        retry();
        waitFor(() -> !((SwipeRefreshLayout) view(R.id.swipe_refreshl_page_fragment)).isRefreshing());
        assertEquals(firstPage("world"), rows(list));

        stopServer();
        // Then its next page fails the same way, and Retry appends page 1.
        scrollToEnd(R.id.recycle_view_page_fragment, R.id.card_refreshl_page_fragment_next);
        retry();
        waitFor(() -> view(R.id.card_refreshl_page_fragment_next).getVisibility() == View.GONE);
        assertEquals(join(firstPage("world"), page("world", 1)), rows(list));
    }

    @Test
    public void answersAfterTheirPageOrScreenIsGoneAreDropped() throws Exception {
        // Home's next page fails once home is two pages away, with no view; the page shown tells of its own.
        signalServer("STOP");
        ((RecyclerView) view(R.id.recycle_view_home_fragment)).scrollBy(0, 100000);
        // SIGSTOP has frozen the server, so the next-page request started by the scroll hangs; the
        // two swipes move the pager to position 2, beyond the offscreen limit from home, so home's
        // view is torn down.
        swipe(-1);
        swipe(-1);
        // Killing the frozen server makes every hanging call fail, including the one from the
        // category page now shown.
        signalServer("KILL");
        // Reaching the Snackbar means the callbacks for the gone home view ran without throwing.
        waitForAnswers();
        waitFor(() -> view(R.id.snackbar_text) != null);

        // The home and category pages answered after the user has left the screen.
        startServer();
        signalServer("STOP");
        // A second activity whose home load hangs on the frozen server; the swipe adds a hanging
        // category load before the activity is destroyed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        swipe(-1);
        controller.pause().stop().destroy();
        // CONT lets the held answers arrive after the activity is destroyed, and waitForAnswers
        // runs their callbacks.
        signalServer("CONT");
        waitForAnswers();

        // The same, failing.
        signalServer("STOP");
        // This activity is set up and destroyed at once while its requests are held, and KILL then
        // makes them fail.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        signalServer("KILL");
        waitForAnswers();
    }
}
