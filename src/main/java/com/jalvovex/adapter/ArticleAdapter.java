/*
 * Turns a list of Article into one TextView row each for a RecyclerView. getItemViewType passes on
 * each article's own viewType. onCreateViewHolder gives type 2 rows the ad text on light grey
 * once, when the row is created, and onBindViewHolder writes text only into the other rows, as
 * "category: title" or just the title. RecyclerView reuses holders only within their view type, so
 * an ad row never receives a title and a title row never gets the grey look.
 */
package com.jalvovex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvovex.R;
import com.jalvovex.data.model.Article;

import java.util.List;

/**
 * A row per article, its title led by its category when showCategory is set (the home feed mixes
 * categories). Rows of view type 2 are ads: there is no ad network here, so an ad row is a
 * stand-in, a plain grey placeholder that says "Ad".
 */
public class ArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's own list, not a copy; adapter positions index straight into it.
     */
    private List<Article> articles;
    private Context context;
    private boolean showCategory;

    public ArticleAdapter(List<Article> articles, Context context, boolean showCategory) {
        this.articles = articles;
        this.context = context;
        this.showCategory = showCategory;
    }

    @Override
    public int getItemViewType(int position) {
        return articles.get(position).getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setPadding(32, 32, 32, 32);

        if (viewType == 2) {
            view.setText(R.string.ad);
            view.setBackgroundColor(Color.LTGRAY);
        }

        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Article article = articles.get(position);

        if (article.getViewType() != 2) {
            ((TextView) holder.itemView).setText(showCategory ? article.getCategory() + ": " + article.getTitle() : article.getTitle());
        }
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }
}
