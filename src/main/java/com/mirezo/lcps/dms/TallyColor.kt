/*
 * Tally states, each carrying an ARGB colour int parsed once from a hex string.
 */
package com.mirezo.lcps.dms

import androidx.annotation.ColorInt
import com.blankj.utilcode.util.ColorUtils

enum class TallyColor(@ColorInt val argb: Int) {
    GRAY(ColorUtils.string2Int("#CC9E9E9E")),
    GREEN(ColorUtils.string2Int("#CC6ABF47")),
    RED(ColorUtils.string2Int("#CCFC5254")),
}
