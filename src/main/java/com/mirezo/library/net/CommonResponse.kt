/*
 * Pairs an optional payload with an error message; hasData is true only when data is non-null.
 */
package com.mirezo.library.net

data class CommonResponse<T>(
    var data: T? = null, var errorMsg: String = ""
) {
    
    fun hasData(): Boolean = data != null
}
