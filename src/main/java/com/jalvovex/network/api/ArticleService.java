/*
 * Retrofit interface for the article endpoints: the home feed uses articles and a category uses
 * categories/{category}/articles. Each has a first-page call and a next-page call that adds
 * after=lastArticleId as a query parameter.
 */
package com.jalvovex.network.api;

import com.jalvovex.data.model.Article;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** A page of articles: the first one, or the one after the article lastArticleId. */
public interface ArticleService {

    @GET("articles")
    Call<List<Article>> getArticles();

    @GET("articles")
    Call<List<Article>> getNextArticles(@Query("after") Integer lastArticleId);

    @GET("categories/{category}/articles")
    Call<List<Article>> getArticlesByCategory(@Path("category") String categoryId);

    @GET("categories/{category}/articles")
    Call<List<Article>> getNextArticlesByCategory(@Path("category") String categoryId, @Query("after") Integer lastArticleId);
}
