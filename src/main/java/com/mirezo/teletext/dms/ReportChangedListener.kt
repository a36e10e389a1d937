/*
 * Callback that receives the cmd and status parsed from each incoming DMS message.
 */
package com.mirezo.teletext.dms

interface ReportChangedListener {
    fun onReportChanged(cmd: String, status: Int)
}
