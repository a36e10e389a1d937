/*
 * The room activity wraps this in lazy, so its report list keeps one adapter.
 */
package com.mirezo.teletext.activity

import com.mirezo.teletext.adapter.ReportAdapter

/**
 * Factory that returns a new adapter on each call.
 */
internal object ReportAdapterProvider : () -> ReportAdapter {
    override fun invoke(): ReportAdapter {
        return ReportAdapter()
    }
}
