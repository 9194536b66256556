/*
 * Shows the unfiltered article feed as a pull-to-refresh list that loads further pages as the user
 * scrolls, with ad placeholder rows inserted. loadArticles replaces the contents of the shared
 * articles list with the first page, and loadMoreArticles appends the page after lastArticleId.
 * Both then notify the one ArticleAdapter that wraps that list. The scroll listener starts paging
 * when the last row is visible and clears canLoadMore until a response with articles sets it
 * again. The first page is requested each time the view is created, and failed requests show a
 * snackbar whose action repeats them.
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

public class HomeFragment extends Fragment {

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
    int firstVisibleItem, childCount, totalItemCount;
    /**
     * Cleared by the scroll listener before a page request and set again only by a response
     * containing at least one article.
     */
    private boolean canLoadMore;
    /**
     * Cursor for the next page: the id of the newest loaded article, or -1 before any non-empty
     * page.
     */
    private Integer lastArticleId;

    public HomeFragment() {
        // Required public no-argument constructor
        canLoadMore = true;
        lastArticleId = -1;
        articles = new ArrayList<Article>();
    }

    /**
     * Rebuilds the list from the first page. Example with ads enabled and articles A, B, C: the
     * list becomes A, ad, B, C, ad and lastArticleId becomes C's id; an empty body leaves only the
     * closing ad.
     */
    private void loadArticles () {
        swipeRefreshLayout.setRefreshing(true);

        Call<List<Article>> call = ApiClient.getClient().create(ArticleService.class).getArticles();

        call.enqueue(new Callback<List<Article>>() {
            @Override
            public void onResponse(Call<List<Article>> call, Response<List<Article>> response) {
                // No activity once the user has left the screen.
                if (getActivity() == null) {
                    return;
                }

                if (response.isSuccessful()) {
                    // Old rows stay visible until a successful response replaces them.
                    articles.clear();
                    for (int i = 0; i < response.body().size(); i ++) {
                        articles.add(response.body().get(i));

                        // INTEGRATE AN ARTICLE AD AFTER THE FIRST ARTICLE
                        if (i == 0 && getActivity().getApplicationContext().getResources().getString(R.string.article_ads_enabled).equals("true")) {
                            Article ads = new Article();
                            // View type 2 marks an ad placeholder row with no article data.
                            ads.setViewType(2);

                            articles.add(ads);
                        }

                        // Ends as the id of the body's last article, the cursor loadMoreArticles
                        // sends.
                        lastArticleId = response.body().get(i).getId();
                        canLoadMore = true;
                    }

                    // ADD ADS AT LAST
                    if (getActivity().getApplicationContext().getResources().getString(R.string.article_ads_enabled).equals("true")) {
                        Article ads = new Article();
                        ads.setViewType(2);

                        articles.add(ads);
                    }

                    // The adapter wraps this same list, so a full notify shows the rebuilt
                    // contents.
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

                // The action repeats the first-page request; LENGTH_INDEFINITE keeps the bar until
                // it is tapped or dismissed.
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

        Call<List<Article>> call = ApiClient.getClient().create(ArticleService.class).getNextArticles(lastArticleId);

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
                // Unlike the success path, this also clears the pull-to-refresh spinner.
                swipeRefreshLayout.setRefreshing(false);

                Snackbar snackbar = Snackbar
                        .make(rootLayout, getResources().getString(R.string.no_connexion), Snackbar.LENGTH_INDEFINITE);

                snackbar.setAction(getResources().getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Scrolling will not re-request the page while canLoadMore is false, so
                        // this action is how it is asked for again.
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
     * A swipe reloads from the first page, replacing everything appended so far.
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
     * Binds views from fragment_home and wires the list; both loaders need these fields, so it
     * must run before any load.
     */
    public void initViews () {
        rootLayout = rootView.findViewById(R.id.relative_layout_home_f);
        CardView weatherCard = getActivity().findViewById(R.id.card_view_weather);

        // CREATE THE LAYOUT MANAGER
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());

        loadingCard = rootView.findViewById(R.id.card_refreshl_home_fragment_next);

        recyclerView = rootView.findViewById(R.id.recycle_view_home_fragment);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refreshl_home_fragment);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if(dy > 0){
                    childCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    if(canLoadMore) {
                        // True once the last row is visible. Example: 20 rows, first visible
                        // position 16, 4 attached: 16 + 4 = 20 >= 20 requests the next page.
                        if (childCount + firstVisibleItem >= totalItemCount) {
                            // Cleared first so scroll events arriving while the request is in
                            // flight do not enqueue duplicates.
                            canLoadMore = false;

                            loadMoreArticles();
                        }
                    }

                }
            }
        });

        // Wraps the fragment's own articles list, so the loaders only mutate it and notify.
        adapter = new ArticleAdapter(articles, getActivity().getApplicationContext(), true);

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The articles list is made in the constructor and outlives this view, so a recreated view
        // starts from the old rows until loadArticles clears and refills it.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        initViews();
        // Runs on every view creation and needs initViews done first; setupRefresh only adds the
        // swipe listener, so it can come after.
        loadArticles();
        setupRefresh();

        return rootView;
    }
}
