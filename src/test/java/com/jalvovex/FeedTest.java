package com.jalvovex;

import static com.jalvovex.ShowFeed.rows;
import static com.jalvovex.ShowFeed.startHome;
import static com.jalvovex.ShowFeed.startServer;
import static com.jalvovex.ShowFeed.stopServer;
import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.jalvovex.data.model.Article;
import com.jalvovex.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/** The feeds' jobs, through the launcher activity against the stub server of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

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
        for (Article article : new Gson().fromJson(new FileReader("stubs/articles.json"), Article[].class)) {
            if (category == null || category.equals(article.getCategory())) {
                rows.add((category == null ? article.getCategory() + ": " : "") + article.getTitle());
            }
        }
        rows = new ArrayList<>(rows.subList(Math.min(10 * n, rows.size()), Math.min(10 * n + 10, rows.size())));
        if (!rows.isEmpty()) {
            rows.add("Ad");
        }
        return rows;
    }

    private static List<String> firstPage(String category) throws Exception {
        List<String> rows = page(category, 0);
        rows.add(1, "Ad");
        return rows;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void homeFeedShowsFirstPageWithAds() throws Exception {
        assertEquals(firstPage(null), rows((RecyclerView) view(R.id.recycle_view_home_fragment)));
    }
}
