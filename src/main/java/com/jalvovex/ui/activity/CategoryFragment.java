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

import i.b_2;
import i.d_2;
import i.l;

import java.util.ArrayList;
import java.util.List;

/**
 * Same feed as HomeFragment, scoped to categoryId. The first page is requested from u1 rather than
 * from onCreateView.
 */
public class CategoryFragment extends Fragment {
    private Boolean loaded = false;
    private View rootView;
    private RecyclerView recyclerView;
    private ArticleAdapter adapter;
    private CardView loadingCard;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout rootLayout;
    private LinearLayoutManager layoutManager;
    private List<Article> articles;
    private int firstVisibleItem, childCount, totalItemCount;
    private boolean canLoadMore;
    private Integer lastArticleId;
    public String categoryId;

    public CategoryFragment() {
        // Required public no-argument constructor
        canLoadMore = true;
        // lastArticleId stays -1 until a successful page sets it to the last fetched article id.
        lastArticleId = -1;
        articles = new ArrayList<Article>();
    }

    /**
     * Replaces the list with the category's first page. With ads on, 3 articles give article 0, an
     * ad, article 1, article 2 and a final ad.
     */
    private void loadArticles () {
        swipeRefreshLayout.setRefreshing(true);

        b_2<List<Article>> call = ApiClient.getClient().d(ArticleService.class).getArticlesByCategory(categoryId);

        call.H0(new d_2<List<Article>>() {
            @Override
            public void a(b_2<List<Article>> call, l<List<Article>> response) {
                if (response.c()) {
                    // The list is cleared only on success, so a failed refresh keeps the old rows.
                    // It is refilled in place so it stays the object handed to ArticleAdapter.
                    articles.clear();
                    for (int i = 0; i < response.a().size(); i ++) {
                        articles.add(response.a().get(i));

                        // INTEGRATE AN ARTICLE AD AFTER THE FIRST ARTICLE
                        if (i == 0 && k().getApplicationContext().getResources().getString(R.string.article_ads_enabled).equals("true")) {
                            Article ads = new Article();
                            ads.setViewType(2);

                            articles.add(ads);
                        }

                        // The cursor comes from the response item, so the ad after item 0 is never
                        // used as the next-page key.
                        lastArticleId = response.a().get(i).getId();
                        // Only a non-empty page re-enables scroll paging.
                        canLoadMore = true;
                    }

                    // ADD ADS AT LAST
                    if (k().getApplicationContext().getResources().getString(R.string.article_ads_enabled).equals("true")) {
                        Article ads = new Article();
                        ads.setViewType(2);

                        articles.add(ads);
                    }

                    adapter.g();
                }

                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void b(b_2<List<Article>> call, Throwable t) {
                swipeRefreshLayout.setRefreshing(false);

                Snackbar snackbar = Snackbar
                        .make(rootLayout, F().getString(R.string.no_connexion), Snackbar.LENGTH_INDEFINITE);

                snackbar.setAction(F().getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadArticles();
                    }
                });

                snackbar.y(Color.RED);

                // SET TEXT COLOR
                View view = snackbar.k();
                TextView tv = view.findViewById(R.id.snackbar_text);
                tv.setTextColor(Color.YELLOW);

                snackbar.s();
            }
        });
    }

    /**
     * Fetches the next page after lastArticleId within the same category and appends it, plus one
     * ad when ads are on.
     */
    private void loadMoreArticles () {
        loadingCard.setVisibility(View.VISIBLE);

        b_2<List<Article>> call = ApiClient.getClient().d(ArticleService.class).getNextArticlesByCategory(categoryId, lastArticleId);

        call.H0(new d_2<List<Article>>() {
            @Override
            public void a(b_2<List<Article>> call, l<List<Article>> response) {
                if (response.c()) {
                    for (int i = 0; i < response.a().size(); i ++) {
                        articles.add(response.a().get(i));
                        // The tail is the article just added, since the trailing ad is appended
                        // only after the loop ends.
                        lastArticleId = articles.get(articles.size() - 1).getId();
                        canLoadMore = true;
                    }

                    // ADD AN AD AFTER THE LOADED ARTICLES
                    if (response.a().size() != 0 && k().getApplicationContext().getResources().getString(R.string.article_ads_enabled).equals("true")) {
                        Article ads = new Article();
                        ads.setViewType(2);

                        articles.add(ads);
                    }

                    adapter.g();
                }

                loadingCard.setVisibility(View.GONE);
            }

            @Override
            public void b(b_2<List<Article>> call, Throwable t) {
                loadingCard.setVisibility(View.GONE);

                Snackbar snackbar = Snackbar
                        .make(rootLayout, F().getString(R.string.no_connexion), Snackbar.LENGTH_INDEFINITE);

                snackbar.setAction(F().getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cursor is unchanged after a failure, so retry requests the same
                        // page.
                        loadMoreArticles();
                    }
                });

                snackbar.y(Color.RED);

                // SET TEXT COLOR
                View view = snackbar.k();
                TextView tv = view.findViewById(R.id.snackbar_text);
                tv.setTextColor(Color.YELLOW);

                snackbar.s();
            }
        });
    }

    public void setupRefresh () {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadArticles();
            }
        });
    }

    public void initViews () {
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.relative_layout_page_f);
        loadingCard = (CardView) rootView.findViewById(R.id.card_refreshl_page_fragment_next);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view_page_fragment);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refreshl_page_fragment);

        recyclerView.l(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if(dy > 0){
                    childCount = layoutManager.J();
                    totalItemCount = layoutManager.Y();
                    firstVisibleItem = layoutManager.Y1();

                    if(canLoadMore) {
                        // Loads once childCount plus firstVisibleItem reaches totalItemCount, e.g.
                        // 5 + 10 >= 15.
                        if (childCount + firstVisibleItem >= totalItemCount) {
                            // Cleared first so that scroll events arriving during the request
                            // don't start a second load.
                            canLoadMore = false;
                            loadMoreArticles();
                        }
                    }

                }
            }
        });

        adapter = new ArticleAdapter(articles, k().getApplicationContext(), false);

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        // Created after the scroll listener is registered. The listener reads it only when a
        // scroll event arrives.
        layoutManager = new LinearLayoutManager(k().getApplicationContext());
        layoutManager.A2(1);

        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void g0(@Nullable Bundle savedInstanceState) {
        super.g0(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // categoryId must be set before any load, since both requests pass it.
        categoryId = q().getString("id_category");

        rootView = inflater.inflate(R.layout.fragment_page, container, false);
        initViews();
        setupRefresh();

        return rootView;
    }

    @Override
    public void u1(boolean isVisibleToUser) {
        super.u1(isVisibleToUser);

        // Only a true flag with loaded still false starts the first-page load.
        if (isVisibleToUser) {
            if (!loaded) {
                loadArticles();
            }
        }
    }
}
