package com.mirezo.net.response

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

/**
 * bgColor must be a color int and src a drawable resource id.
 */
data class MessageCenterItem(
    @ColorInt val bgColor: Int,
    @DrawableRes val src:Int,
    val typeTitle:String,
    val notReadMessage:String,
    val needShowRedDot:Boolean,
    val type:String
)
