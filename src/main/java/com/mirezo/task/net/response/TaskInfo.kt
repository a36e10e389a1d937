/*
 * Describes one task in full as Gson decodes it from task_-prefixed JSON keys, including its
 * content, the people involved, its coordinates and its status codes.
 */
package com.mirezo.task.net.response

import com.google.gson.annotations.SerializedName

/**
 * The coordinates arrive as strings, and both times are Long values. isExecutor, star, status and
 * type are plain Int codes whose meaning is not given here.
 */
data class TaskInfo(
    @SerializedName("is_executor")
    val isExecutor: Int,

    @SerializedName("task_address")
    val address: String,

    @SerializedName("task_content")
    val content: String,

    @SerializedName("task_cooperation")
    val cooperation: String,

    @SerializedName("task_distributor")
    val distributor: String,

    @SerializedName("task_end_time")
    val endTime: Long,

    @SerializedName("task_executor")
    val executor: String,

    @SerializedName("task_latitude")
    val latitude: String,

    @SerializedName("task_longitude")
    val longitude: String,

    @SerializedName("task_name")
    val name: String,

    @SerializedName("task_star")
    val star: Int,

    @SerializedName("task_start_time")
    val startTime: Long,

    @SerializedName("task_status")
    val status: Int,

    @SerializedName("task_type")
    val type: Int
)
