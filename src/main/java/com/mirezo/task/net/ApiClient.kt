/*
 * Offers one TaskApi three ways, extension function, property and Java-named taskApiOf; the
 * receiver is ignored, so all return the same instance.
 */
package com.mirezo.task.net

import com.mirezo.library.net.ApiClient

/**
 * Created once on first access; lazy's default mode synchronizes that creation across threads.
 */
private val taskApiLazy = lazy {
    ApiClient.retrofit.create(TaskApi::class.java)
}

/**
 * Uses ApiClient.retrofit as configured at first call.
 */
fun ApiClient.taskApi() = taskApiLazy.value

val ApiClient.taskApi: TaskApi
    get() = taskApi()

@JvmName("taskApiOf")
fun taskApi(client: ApiClient): TaskApi = client.taskApi()
