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
 * Article feed with pull-to-refresh and scroll-triggered paging. The articles list holds both
 * fetched articles and ad rows marked with view type 2.
 */
public class HomeFragment extends Fragment {

    private View rootView;
    private RecyclerView recyclerView;
    private ArticleAdapter adapter;
    private CardView loadingCard;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout rootLayout;
    private LinearLayoutManager layoutManager;
    private List<Article> articles;
    int firstVisibleItem, childCount, totalItemCount;
    private boolean canLoadMore;
    private Integer lastArticleId;

    public HomeFragment() {
        // Required public no-argument constructor
        canLoadMore = true;
        // lastArticleId stays -1 until a successful page replaces it with the id of the last
        // fetched article.
        lastArticleId = -1;
        articles = new ArrayList<Article>();
    }

    /**
     * Replaces the whole list with the first page. With ads on, 10 articles become article 0, an
     * ad, articles 1 to 9 and a final ad, for 12 rows.
     */
    private void loadArticles () {
        swipeRefreshLayout.setRefreshing(true);

        b_2<List<Article>> call = ApiClient.getClient().d(ArticleService.class).getArticles();

        call.H0(new d_2<List<Article>>() {
            @Override
            public void a(b_2<List<Article>> call, l<List<Article>> response) {
                if (response.c()) {
                    // The list is cleared only on the success branch, so a failed refresh leaves
                    // the old rows on screen. It is refilled in place so it stays the object
                    // passed to ArticleAdapter in initViews.
                    articles.clear();
                    for (int i = 0; i < response.a().size(); i ++) {
                        articles.add(response.a().get(i));

                        // INTEGRATE AN ARTICLE AD AFTER THE FIRST ARTICLE
                        if (i == 0 && k().getApplicationContext().getResources().getString(R.string.article_ads_enabled).equals("true")) {
                            Article ads = new Article();
                            ads.setViewType(2);

                            articles.add(ads);
                        }

                        // The cursor comes from the response item, not the list tail, so the ad
                        // inserted after item 0 never becomes the paging cursor.
                        lastArticleId = response.a().get(i).getId();
                        // canLoadMore becomes true again only when at least one article arrives.
                        // An empty page leaves scroll paging off.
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
                        // Retry repeats the full first-page load.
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
     * Appends the page after lastArticleId. For example, 5 articles add 5 rows plus one ad.
     */
    private void loadMoreArticles () {
        loadingCard.setVisibility(View.VISIBLE);

        b_2<List<Article>> call = ApiClient.getClient().d(ArticleService.class).getNextArticles(lastArticleId);

        call.H0(new d_2<List<Article>>() {
            @Override
            public void a(b_2<List<Article>> call, l<List<Article>> response) {
                if (response.c()) {
                    for (int i = 0; i < response.a().size(); i ++) {
                        articles.add(response.a().get(i));
                        // The list tail here is the article just added, because the trailing ad is
                        // appended only after the loop. Moving this outside the loop would make
                        // the ad the cursor.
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
                swipeRefreshLayout.setRefreshing(false);

                Snackbar snackbar = Snackbar
                        .make(rootLayout, F().getString(R.string.no_connexion), Snackbar.LENGTH_INDEFINITE);

                snackbar.setAction(F().getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // lastArticleId is unchanged after a failure, so retry asks for the same
                        // page again.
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
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.relative_layout_home_f);
        CardView carVi = (CardView) k().findViewById(R.id.card_view_weather);

        // CREATE THE LAYOUT MANAGER
        layoutManager = new LinearLayoutManager(k().getApplicationContext());

        loadingCard = (CardView) rootView.findViewById(R.id.card_refreshl_home_fragment_next);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view_home_fragment);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refreshl_home_fragment);

        recyclerView.l(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only positive dy, meaning scrolling toward later rows, can trigger paging.
                if(dy > 0){
                    childCount = layoutManager.J();
                    totalItemCount = layoutManager.Y();
                    firstVisibleItem = layoutManager.Y1();

                    if(canLoadMore) {
                        // Fires once the visible count plus the first visible position reaches the
                        // total, e.g. 4 + 8 >= 12.
                        if (childCount + firstVisibleItem >= totalItemCount) {
                            // The flag is cleared before the request so that further scroll events
                            // don't start duplicate loads. Only a page that returns articles sets
                            // it back.
                            canLoadMore = false;

                            loadMoreArticles();
                        }
                    }

                }
            }
        });

        adapter = new ArticleAdapter(articles, k().getApplicationContext(), true);

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        layoutManager.A2(1);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void g0(@Nullable Bundle savedInstanceState) {
        super.g0(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // Views must be bound before loadArticles, which uses swipeRefreshLayout immediately.
        initViews();
        loadArticles();
        setupRefresh();

        return rootView;
    }
}
