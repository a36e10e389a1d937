/*
 * Kinds of picker entry: the add slot, or a local or net image or video.
 */
package com.mirezo.teletext.subscriber

enum class ChooseItemType{
    ADD,
    LOCAL_IMAGE,
    LOCAL_VIDEO,
    NET_IMAGE,
    NET_VIDEO
}
