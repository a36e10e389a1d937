/*
 * Exposes one lazily created Retrofit ManuscriptApi instance as an ApiClient extension property.
 */
package com.mirezo.manuscript.net

import com.mirezo.library.net.ApiClient

private val manuscriptApiLazy = lazy { ApiClient.retrofit.create(ManuscriptApi::class.java) }

val ApiClient.manuscriptApi: ManuscriptApi
    get() = manuscriptApiLazy.value
