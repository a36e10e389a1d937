/*
 * Creates the LcpsApi proxy from ApiClient.retrofit once, on first use.
 */
package com.mirezo.lcps.net

import com.mirezo.library.net.ApiClient

private val lcpsApiLazy = lazy { ApiClient.retrofit.create(LcpsApi::class.java) }

fun ApiClient.lcpsApi(): LcpsApi {
    return lcpsApiLazy.value
}
