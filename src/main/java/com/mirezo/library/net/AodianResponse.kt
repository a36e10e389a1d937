/*
 * Wraps a Gson JsonObject and reads or writes its Flag and FlagString fields, treating missing or
 * wrongly typed values as an empty string or as failure.
 */
package com.mirezo.library.net

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

data class AodianResponse(var jsonObject: JsonObject) {
    fun getFlagString(): String {
        if (jsonObject.has("FlagString") && jsonObject["FlagString"] is JsonPrimitive) {
            val flag = jsonObject["FlagString"].asJsonPrimitive
            return if (flag.isString) flag.asString else ""
        }
        return ""
    }

    /**
     * True only when Flag is a JSON number whose int value is 100; a missing Flag or the string
     * "100" gives false.
     */
    fun isFlagSuccess(): Boolean {
        var flag: Int = 0
        if (jsonObject.has("Flag")) {

            val jsonElement: JsonElement = jsonObject.get("Flag")
            if (jsonElement is JsonPrimitive) {
                val primitive = jsonObject.get("Flag").asJsonPrimitive
                if (primitive.isNumber) flag = primitive.asInt
            }
        }
        return flag == 100
    }

    /**
     * Writes into the wrapped object itself, so whoever passed that object in sees the change.
     */
    fun setFlagString(value: String) {
        jsonObject.apply {
            if (has("FlagString")) remove("FlagString")
            addProperty("FlagString", value)
        }
    }
}
