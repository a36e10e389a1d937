/*
 * Fixes Gson's TypeToken to Any?, which Gson resolves as Object.
 */
package com.mirezo.library.utils

import com.google.gson.reflect.TypeToken

class TypeTokenHolder : TypeToken<Any?>()
