package com.mirezo.task.net

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Every endpoint returns the raw response body as a String, so parsing is left to each caller.
 */
interface TaskApi {
    /**
     * Details for a single task, looked up by taskId.
     */
    @GET("Task/info")
    fun getTaskInfo(
        @Query("taskId") taskId: Int
    ): Call<String>

    /**
     * 任务列表
     *
     * @property page 页码
     * @property num 每页数量
     *
     * @return Call<String>
     */
    @GET("Task/list")
    fun getTaskList(
        @Query("page") page: Int,
        @Query("num") num: Int
    ): Call<String>

    /**
     * 历史任务列表
     *
     * @property page 页数
     * @property num 每页数量
     * @return Call<String>
     */
    @GET("Task/historyList")
    fun getHistoryList(
        @Query("page") page: Int,
        @Query("num") num: Int
    ): Call<String>

    /**
     * 获取按钮指定数量待做任务
     *
     * @property page 页码
     * @property num 每页数量
     * @return Call<String>
     */
    @GET("Task/listOfComponent")
    fun getListOfComponent(
        @Query("page") page: Int,
        @Query("num") num: Int
    ): Call<String>

    /**
     * The same list as getListOfComponent, under the name the widgets call.
     */
    @GET("Task/listOfComponent")
    fun getAppWidgetTaskList(
        @Query("page") page: Int,
        @Query("num") num: Int
    ): Call<String>
}
