/*
 * Holds one task parsed by Gson, which maps each snake_case "task_*" JSON key onto a shorter
 * Kotlin property name.
 */
package com.mirezo.task.net.response

import com.google.gson.annotations.SerializedName

data class TaskItem(
    val isRead:Int,//是否已读
    @SerializedName("task_address")
    val address:String,//任务地点：任务执行的地点
    @SerializedName("task_end_time")
    val endTime:Long,//结束时间：任务执行结束的时间
    @SerializedName("task_id")
    val id:Int,//任务id
    @SerializedName("task_latitude")
    val latitude:String,//纬度
    @SerializedName("task_longitude")
    val longitude:String,//经度
    @SerializedName("task_name")
    val name:String,//任务名：任务的标题
    @SerializedName("task_star")
    val star:Int,//小星星颗数
    @SerializedName("task_start_time")
    val startTime:Long,//开始时间：任务执行开始的时间
    @SerializedName("task_type")
    val type:Int
)
