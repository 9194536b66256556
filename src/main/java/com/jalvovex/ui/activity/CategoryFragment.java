/*
 * Shows a pull-to-refresh, endlessly scrolling list of articles for one category, fetched through
 * Retrofit, with ad placeholder rows mixed in. loadArticles replaces the contents of the shared
 * articles list with the first page, and loadMoreArticles appends the page that follows
 * lastArticleId. Both then notify the single ArticleAdapter that wraps that same list. The scroll
 * listener starts paging when the last row is on screen and clears canLoadMore until a response
 * with articles sets it again. The first load waits until the view exists and the page is visible.
 * A failed request shows a snackbar whose action repeats it.
 */
package com.jalvovex.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.jalvovex.R;
import com.jalvovex.adapter.ArticleAdapter;
import com.jalvovex.data.model.Article;
import com.jalvovex.network.api.ApiClient;
import com.jalvovex.network.api.ArticleService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * Same feed as HomeFragment, scoped to categoryId. The first page is requested from setUserVisibleHint rather than
 * from onCreateView, or from onCreateView when the page was shown before its view existed.
 */
public class CategoryFragment extends Fragment {
    /**
     * Set once the first-page request is enqueued and never cleared here, so later visibility
     * changes do not refetch; refreshing goes through the swipe gesture instead.
     */
    private Boolean loaded = false;
    private View rootView;
    private RecyclerView recyclerView;
    private ArticleAdapter adapter;
    private CardView loadingCard;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout rootLayout;
    private LinearLayoutManager layoutManager;
    private List<Article> articles;
    /**
     * Scratch values written by the scroll listener on each downward scroll; nothing else reads
     * them.
     */
    private int firstVisibleItem, childCount, totalItemCount;
    /**
     * Gate for endless scrolling: the scroll listener clears it before requesting a page, and only
     * a response carrying at least one article sets it back to true.
     */
    private boolean canLoadMore;
    /**
     * Id of the newest loaded article, sent as the cursor for the next page; stays -1 until a
     * non-empty page arrives.
     */
    private Integer lastArticleId;
    /**
     * Filled from the "id_category" argument in onCreateView, before any request is built from it.
     */
    public String categoryId;

    public CategoryFragment() {
        // Required public no-argument constructor
        canLoadMore = true;
        lastArticleId = -1;
        articles = new ArrayList<Article>();
    }

    /**
     * Fetches the category's first page and rebuilds the list. Example with ads enabled and
     * articles A, B, C: the list becomes A, ad, B, C, ad (five rows) and lastArticleId becomes C's
     * id; an empty body with ads enabled leaves a single ad row.
     */
    private void loadArticles () {
        swipeRefreshLayout.setRefreshing(true);

        Call<List<Article>> call = ApiClient.getClient().create(ArticleService.class).getArticlesByCategory(categoryId);

        call.enqueue(new Callback<List<Article>>() {
            @Override
            public void onResponse(Call<List<Article>> call, Response<List<Article>> response) {
                // No activity once the user has left the screen.
                if (getActivity() == null) {
                    return;
                }

                if (response.isSuccessful()) {
                    // Clearing only on success keeps the old rows on screen until new data
                    // arrives.
                    articles.clear();
                    for (int i = 0; i < response.body().size(); i ++) {
                        articles.add(response.body().get(i));

                        // INTEGRATE AN ARTICLE AD AFTER THE FIRST ARTICLE
                        if (i == 0 && getActivity().getApplicationContext().getResources().getString(R.string.article_ads_enabled).equals("true")) {
                            Article ads = new Article();
                            // View type 2 marks an ad placeholder row for the adapter; it carries
                            // no article data.
                            ads.setViewType(2);

                            articles.add(ads);
                        }

                        // Overwritten on each pass, so it ends as the id of the last article in
                        // the body, which loadMoreArticles sends as its cursor.
                        lastArticleId = response.body().get(i).getId();
                        canLoadMore = true;
                    }

                    // ADD ADS AT LAST
                    if (getActivity().getApplicationContext().getResources().getString(R.string.article_ads_enabled).equals("true")) {
                        Article ads = new Article();
                        ads.setViewType(2);

                        articles.add(ads);
                    }

                    // The adapter holds this same list instance, so a full notify is enough to
                    // show the rebuilt contents.
                    adapter.notifyDataSetChanged();
                }

                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<List<Article>> call, Throwable t) {
                // No view to tell of the failure on once the user has left the page or the screen.
                if (getView() == null) {
                    return;
                }

                swipeRefreshLayout.setRefreshing(false);

                Snackbar snackbar = Snackbar
                        .make(rootLayout, getResources().getString(R.string.no_connexion), Snackbar.LENGTH_INDEFINITE);

                // The action reissues the first-page request; with LENGTH_INDEFINITE the bar stays
                // until the action is tapped or the bar is dismissed.
                snackbar.setAction(getResources().getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadArticles();
                    }
                });

                snackbar.setActionTextColor(Color.RED);

                // SET TEXT COLOR
                View view = snackbar.getView();
                TextView tv = view.findViewById(R.id.snackbar_text);
                tv.setTextColor(Color.YELLOW);

                snackbar.show();
            }
        });
    }

    /**
     * Appends the page after lastArticleId; the scroll listener calls it after clearing
     * canLoadMore.
     */
    private void loadMoreArticles () {
        loadingCard.setVisibility(View.VISIBLE);

        Call<List<Article>> call = ApiClient.getClient().create(ArticleService.class).getNextArticlesByCategory(categoryId, lastArticleId);

        call.enqueue(new Callback<List<Article>>() {
            @Override
            public void onResponse(Call<List<Article>> call, Response<List<Article>> response) {
                // No activity once the user has left the screen.
                if (getActivity() == null) {
                    return;
                }

                if (response.isSuccessful()) {
                    for (int i = 0; i < response.body().size(); i ++) {
                        articles.add(response.body().get(i));
                        // The last element is the article just added, so the cursor advances with
                        // every append.
                        lastArticleId = articles.get(articles.size() - 1).getId();
                        canLoadMore = true;
                    }

                    // ADD AN AD AFTER THE LOADED ARTICLES
                    if (response.body().size() != 0 && getActivity().getApplicationContext().getResources().getString(R.string.article_ads_enabled).equals("true")) {
                        Article ads = new Article();
                        ads.setViewType(2);

                        articles.add(ads);
                    }

                    adapter.notifyDataSetChanged();
                }

                loadingCard.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<List<Article>> call, Throwable t) {
                // No view to tell of the failure on once the user has left the page or the screen.
                if (getView() == null) {
                    return;
                }

                loadingCard.setVisibility(View.GONE);

                Snackbar snackbar = Snackbar
                        .make(rootLayout, getResources().getString(R.string.no_connexion), Snackbar.LENGTH_INDEFINITE);

                snackbar.setAction(getResources().getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // canLoadMore is still false after a failure, so scrolling will not
                        // request this page again; this action is what asks for it, with the
                        // unchanged lastArticleId.
                        loadMoreArticles();
                    }
                });

                snackbar.setActionTextColor(Color.RED);

                // SET TEXT COLOR
                View view = snackbar.getView();
                TextView tv = view.findViewById(R.id.snackbar_text);
                tv.setTextColor(Color.YELLOW);

                snackbar.show();
            }
        });
    }

    /**
     * A swipe reloads from the first page, which also re-enables paging when that page has
     * articles.
     */
    public void setupRefresh () {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadArticles();
            }
        });
    }

    /**
     * Binds views from fragment_page and wires the list. Must run before any load, because both
     * loaders touch swipeRefreshLayout, loadingCard and adapter.
     */
    public void initViews () {
        rootLayout = rootView.findViewById(R.id.relative_layout_page_f);
        loadingCard = rootView.findViewById(R.id.card_refreshl_page_fragment_next);
        recyclerView = rootView.findViewById(R.id.recycle_view_page_fragment);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refreshl_page_fragment);

        // layoutManager is assigned further down but is only read when a scroll event arrives.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Upward scrolls (dy <= 0) never trigger paging.
                if(dy > 0){
                    childCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    if(canLoadMore) {
                        // True once the last row is on screen. Example: 20 rows, first visible
                        // position 16, 4 rows attached: 16 + 4 = 20 >= 20 requests the next page.
                        if (childCount + firstVisibleItem >= totalItemCount) {
                            // Cleared before the request so scroll events arriving while it is in
                            // flight do not enqueue duplicates.
                            canLoadMore = false;
                            loadMoreArticles();
                        }
                    }

                }
            }
        });

        // Wraps the fragment's own articles list, so the loaders only mutate that list and notify.
        adapter = new ArticleAdapter(articles, getActivity().getApplicationContext(), false);

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments must carry "id_category"; every request in this class is scoped by it.
        categoryId = getArguments().getString("id_category");

        rootView = inflater.inflate(R.layout.fragment_page, container, false);
        initViews();
        setupRefresh();

        // Going through setUserVisibleHint reuses its loaded check, so the first page is not
        // requested twice.
        if (getUserVisibleHint()) {
            setUserVisibleHint(true);
        }

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Only a true flag with loaded still false starts the first-page load, once the view exists.
        if (isVisibleToUser && rootView != null) {
            if (!loaded) {
                loadArticles();
                // Set as soon as the request is enqueued, not on success; a failed first load is
                // retried only from the snackbar or by swiping.
                loaded = true;
            }
        }
    }
}
