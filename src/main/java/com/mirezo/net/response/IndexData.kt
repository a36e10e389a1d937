/*
 * Models a nested summary of article, live, video and optional task counts; every class is
 * Serializable, so the whole tree can be passed as one object.
 */
package com.mirezo.net.response

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

/**
 * Article, live and video have no defaults and must be supplied, while taskData is nullable
 * because it may be absent.
 */
data class IndexData(
    val article: Article,
    val live: Live,
    val pixTextData: Int = 0,
    val useDay: Int = 0,
    val video: Video,
    val notReadMessage: Int = 0,
    val taskData: TaskData? //不一定有
) : Serializable {
    data class Article(
        val audit: Int = 0,
        val draft: Int = 0,
        val pass: Int = 0
    ) : Serializable

    data class Live(
        val livingCount: Int = 0,
        val livingSum: Int = 0
    ) : Serializable

    /**
     * Count is stored apart from list, so nothing here keeps it equal to list.size.
     */
    data class TaskData(
        val list: ArrayList<IndexTask>,
        val count: Int
    ) : Serializable {
        data class IndexTask(
            @SerializedName("task_address")
            val address: String,            //地址
            @SerializedName("task_cooperation")
            val cooperation: String,        //合作方
            @SerializedName("task_end_time")
            val endTime: Int,               //结束时间戳
            @SerializedName("task_id")
            val id: Int,                    //任务id
            @SerializedName("task_latitude")
            val latitude: String,           //地址纬度
            @SerializedName("task_longitude")
            val longitude: String,          //地址经度
            @SerializedName("task_name")
            val name: String,               //任务标题
            @SerializedName("task_star")
            val star: Int,                  //星级任务数
            @SerializedName("task_start_time")
            val startTime: Int,             //开始时间戳
            @SerializedName("task_type")
            val type: Int                   //任务类型
        ) : Serializable
    }

    /**
     * These are three separate counters; total is not computed from the two recent windows.
     */
    data class Video(
        val recent7days: Int = 0,      //7天
        val recent30days: Int = 0,     //30天
        val total: Int = 0             //总计
    ) : Serializable

}
