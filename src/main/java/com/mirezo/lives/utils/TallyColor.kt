/*
 * Three tally colours as ARGB ints, each with alpha CC, parsed from hex strings when the enum is
 * first loaded.
 */
package com.mirezo.lives.utils

import androidx.annotation.ColorInt
import com.blankj.utilcode.util.ColorUtils

enum class TallyColor(@ColorInt val colorValue: Int) {
    GRAY(ColorUtils.string2Int("#CC9E9E9E")),
    GREEN(ColorUtils.string2Int("#CC6ABF47")),
    RED(ColorUtils.string2Int("#CCFC5254"));
}
