/*
 * Wraps an okio Source and adds the byte count of each read to totalBytesRead; responseBody must
 * be set before the first read.
 */
package com.mirezo.library.net.download

import java.util.Objects
import okio.Buffer
import okio.ForwardingSource
import okio.Source

/**
 * ForwardingSource的子类，在read方法中累计已读取的字节数
 */
class ProgressSource(delegate: Source) : ForwardingSource(delegate) {

    @JvmField
    var totalBytesRead: Long = 0

    @JvmField
    var responseBody: ProgressResponseBody? = null

    override fun read(sink: Buffer, byteCount: Long): Long {
        val read = super.read(sink, byteCount)
        // A result of -1 marks the end of the source, so the running total is left unchanged.
        totalBytesRead += if (read != -1L) read else 0L
        // Throws NullPointerException when responseBody is null, but only after those bytes are
        // already counted.
        Objects.requireNonNull(responseBody)
        return read
    }
}
