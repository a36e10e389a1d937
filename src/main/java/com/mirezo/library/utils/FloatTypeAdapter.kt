/*
 * Gson adapter for float values: JSON null, booleans and strings are read as 0, and any other
 * token is read as a number. A null Float is written as 0.
 */
package com.mirezo.library.utils

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.tencent.bugly.crashreport.CrashReport

class FloatTypeAdapter : TypeAdapter<Float?>() {
    override fun write(out: JsonWriter, value: Float?) {
        try {
            if (value == null) {
                // Null is written as 0, not as JSON null.
                out.value(0f)
            } else {
                out.value(value)
            }
        } catch (e: java.lang.Exception) {
            // Write failures are reported to Bugly and not rethrown.
            CrashReport.postCatchedException(e)
        }
    }

    override fun read(reader: JsonReader): Float {
        try {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                return 0f
            } else if (reader.peek() == JsonToken.BOOLEAN) {
                reader.nextBoolean()
                return 0f
            } else if (reader.peek() == JsonToken.STRING) {
                // A string is consumed and dropped, so even "1.5" reads as 0.
                reader.nextString()
                return 0f
            }
        } catch (e: java.lang.Exception) {
            CrashReport.postCatchedException(e)
        }
        return reader.nextDouble().toFloat()
    }
}
