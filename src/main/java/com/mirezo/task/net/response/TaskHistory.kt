/*
 * Holds one past task record that Gson decodes, binding each task_-prefixed JSON key to a shorter
 * property.
 */
package com.mirezo.task.net.response

import com.google.gson.annotations.SerializedName

/**
 * The task_start_time key fills the property named time, which sits beside endTime rather than in
 * a startTime property.
 */
data class TaskHistory (
    @SerializedName("task_address")
    val address: String,
    @SerializedName("task_end_time")
    val endTime: Long,
    @SerializedName("task_id")
    val id: Int,
    @SerializedName("task_name")
    val name: String,
    @SerializedName("task_star")
    val star: Int,
    @SerializedName("task_start_time")
    val time: Long,
    @SerializedName("task_cooperation")
    val cooperation: String,
)
