/*
 * Gson adapter for long values: JSON null, booleans and strings are read as 0L, other tokens go
 * through nextLong, and a null Long is written as 0.
 */
package com.mirezo.library.utils

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.tencent.bugly.crashreport.CrashReport

class LongTypeAdapter : TypeAdapter<Long?>() {
    override fun write(out: JsonWriter, value: Long?) {
        try {
            if (value == null) {
                out.value(0L)
            } else {
                out.value(value)
            }
        } catch (e: java.lang.Exception) {
            CrashReport.postCatchedException(e)
        }
    }

    /**
     * Declared as returning Long?, but every path gives a non-null value or throws.
     */
    override fun read(reader: JsonReader): Long? {
        try {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                return 0L
            } else if (reader.peek() == JsonToken.BOOLEAN) {
                reader.nextBoolean()
                return 0L
            } else if (reader.peek() == JsonToken.STRING) {
                reader.nextString()
                return 0L
            }
        } catch (e: java.lang.Exception) {
            CrashReport.postCatchedException(e)
        }
        // Numbers reach here, and a fractional value such as 2.5 makes nextLong throw outside the
        // try.
        return reader.nextLong()
    }
}
