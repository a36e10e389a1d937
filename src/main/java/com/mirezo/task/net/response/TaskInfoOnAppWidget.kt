/*
 * Holds a narrower task record than TaskInfo: it adds task_id, but it has no is_executor,
 * cooperation, distributor, executor or status fields.
 */
package com.mirezo.task.net.response

import com.google.gson.annotations.SerializedName

/**
 * Unlike TaskInfo and TaskHistory, this class types endTime and startTime as Int, so Gson reads
 * those JSON numbers into 32-bit values.
 */
data class TaskInfoOnAppWidget(
    @SerializedName("task_address")
    val address: String,

    @SerializedName("task_content")
    val content: String,

    @SerializedName("task_end_time")
    val endTime: Int,

    @SerializedName("task_id")
    val id: Int,

    @SerializedName("task_latitude")
    val latitude: String,

    @SerializedName("task_longitude")
    val longitude: String,

    @SerializedName("task_name")
    val name: String,

    @SerializedName("task_star")
    val star: Int,

    @SerializedName("task_start_time")
    val startTime: Int,

    @SerializedName("task_type")
    val type: Int
)
