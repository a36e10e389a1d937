/*
 * Declares the Retrofit endpoints under News/ for article lists, drafts, audit queues, categories,
 * and creating, updating and auditing articles. Every method returns a Call<String> that does
 * nothing until the caller executes or enqueues it, and the response body arrives as a String that
 * the caller must parse. List queries page with the same page and num query parameters. POST
 * methods are form-encoded, so each argument is sent as a named form field.
 */
package com.mirezo.manuscript.net

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * App接口
 */
interface ManuscriptApi {
    /**
     * 获得图文列表
     */
    @GET("News/getArticleList")
    fun getArticleList(
        @Query("page") page: Int,
        @Query("num") num: Int,
    ): Call<String>

    /**
     * 获得用户投稿的图文列表
     */
    @GET("News/getUserAuditArticleList")
    fun getUserAuditArticleList(
        @Query("page") page: Int,
        @Query("num") num: Int,
    ): Call<String>

    /**
     * 获得草稿箱的数据
     */
    @GET("News/getArticleFromDrafts")
    fun getArticleFromDrafts(
        @Query("page") page: Int,
        @Query("num") num: Int,
    ): Call<String>

    /**
     * Sends nothing but page and num, so the server alone decides which records are returned.
     */
    @GET("News/getAuditRecordList")
    fun getAuditRecordList(
        @Query("page") page: Int,
        @Query("num") num: Int,
    ): Call<String>

    /**
     * Another paged list with the same page and num parameters and no other filter.
     */
    @GET("News/getAuditList")
    fun getAuditList(
        @Query("page") page: Int,
        @Query("num") num: Int,
    ): Call<String>

    /**
     * 创建图文资讯
     */
    @FormUrlEncoded
    @POST("News/createArticle")
    fun createArticle(
        @Field("title") title: String,
        @Field("content") content: String,
        @Field("coverImg") coverImg: String,
        @Field("categoryId") categoryId: Int,
        @Field("status") status: Int,
    ): Call<String>

    /**
     * 创建图文资讯已经提交审核
     *
     * auditId：审核流程Id
     */
    @FormUrlEncoded
    @POST("News/createArticle")
    fun createArticleWithAudit(
        @Field("title") title: String,
        @Field("content") content: String,
        @Field("coverImg") coverImg: String,
        @Field("categoryId") categoryId: Int,
        @Field("auditId") auditId: Int,
        @Field("status") status: Int,
    ): Call<String>

    /**
     * 通过Id删除草稿箱的文章
     */
    @FormUrlEncoded
    @POST("News/deleteDraftsArticle")
    fun deleteDraftsArticle(
        @Field("articleId") articleId: Int,
    ): Call<String>

    /**
     * Sends no parameters, so the server alone decides which article comes back as next.
     */
    @GET("News/getNextAuditArticle")
    fun getNextAuditArticle(): Call<String>

    /**
     * Sends the same path and fields as auditArticleStatus below, so the two build identical
     * requests.
     */
    @FormUrlEncoded
    @POST("News/auditArticle")
    fun auditArticle(
        @Field("articleId") articleId: Int,
        @Field("status") status: Int,
    ): Call<String>

    /**
     * Paged by the same page and num query parameters as the other lists.
     */
    @GET("News/getAuditArticleList")
    fun getAuditArticleList(@Query("page") page: Int, @Query("num") num: Int): Call<String>

    @FormUrlEncoded
    @POST("News/auditArticle")
    fun auditArticleStatus(
        @Field("articleId") articleId: Int,
        @Field("status") status: Int,
    ): Call<String>

    /**
     * Unlike the article lists, it sends no paging parameters.
     */
    @GET("News/getCategories")
    fun getCategories(): Call<String>

    /**
     * A new category is described only by its name, with no ordering or parent field.
     */
    @FormUrlEncoded
    @POST("News/createCategory")
    fun createCategory(@Field("name") name: String): Call<String>

    /**
     * Differs from updateArticle below only by the extra auditId field.
     */
    @FormUrlEncoded
    @POST("News/updateArticle")
    fun updateArticleWithAudit(
        @Field("id") id: Int,
        @Field("title") title: String,
        @Field("content") content: String,
        @Field("coverImg") coverImg: String,
        @Field("categoryId") categoryId: Int,
        @Field("auditId") auditId: Int,
        @Field("status") status: Int,
    ): Call<String>

    /**
     * Takes one articleId query parameter and no paging, unlike the list calls.
     */
    @GET("News/getArticleInfo")
    fun getArticleInfo(@Query("articleId") articleId: Int): Call<String>

    /**
     * Posts the createArticle fields plus id, but to News/updateArticle instead of
     * News/createArticle.
     */
    @FormUrlEncoded
    @POST("News/updateArticle")
    fun updateArticle(
        @Field("id") id: Int,
        @Field("title") title: String,
        @Field("content") content: String,
        @Field("coverImg") coverImg: String,
        @Field("categoryId") categoryId: Int,
        @Field("status") status: Int,
    ): Call<String>
}
