package com.mirezo.teletext.net.response

/**
 * Report 列表
 */
data class ReportList(val list: ArrayList<Report>, val count: Int)
