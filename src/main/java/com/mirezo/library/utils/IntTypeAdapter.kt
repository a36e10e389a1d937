/*
 * Gson adapter for int values: JSON null, booleans and strings are read as 0, other tokens go
 * through nextInt, and a null Int is written as 0.
 */
package com.mirezo.library.utils

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.tencent.bugly.crashreport.CrashReport

class IntTypeAdapter : TypeAdapter<Int?>() {
    override fun write(out: JsonWriter, value: Int?) {
        try {
            if (value == null) {
                out.value(0L)
            } else {
                out.value(value)
            }
        } catch (e: Exception) {
            // Errors while writing are reported to Bugly rather than thrown.
            CrashReport.postCatchedException(e)
        }
    }

    override fun read(reader: JsonReader): Int {
        try {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                return 0
            } else if (reader.peek() == JsonToken.BOOLEAN) {
                reader.nextBoolean()
                return 0
            } else if (reader.peek() == JsonToken.STRING) {
                reader.nextString()
                return 0
            }
        } catch (e: Exception) {
            CrashReport.postCatchedException(e)
        }
        // nextInt sits outside the try, so a fraction like 1.5 or a number beyond the int range
        // throws to the caller.
        return reader.nextInt()
    }
}
