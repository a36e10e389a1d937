/*
 * Sets the activity's tally color from a server reply that describes the scene layout. The entry
 * at the activity's stream index is checked first in the program array and then in the preview
 * array. Red takes priority over green, and gray means neither check applied. A failed request
 * shows its message, if it has one, and resets the tally to gray.
 */
package com.mirezo.lcps.activity

import com.mirezo.lcps.dms.TallyColor
import com.mirezo.library.net.HandleErrorCallback
import com.google.gson.JsonObject

class PvmPgmStatusCallback(private val activity: LcpsPlayActivity) : HandleErrorCallback() {
    override fun onError(e: Exception) {
        e.message?.let { activity.showErrorToast(it) }
        LcpsPlayActivity.applyTallyColor(activity, TallyColor.GRAY)
    }

    override fun onSuccess(jsonObject: JsonObject) {
        val config = jsonObject["config"].asJsonObject
        val sceneWidth = config["sceneWidth"].asInt
        val sceneHeight = config["sceneHeight"].asInt
        val streamParaArray = config["streamParaArray"].asJsonArray
        // stream is converted with toInt() and used directly as the index, and the same index
        // selects the entry in both arrays.
        val streamParaPgm = streamParaArray[activity.stream.toInt()].asJsonObject
        val pgmX = streamParaPgm["x"].asInt
        val pgmY = streamParaPgm["y"].asInt
        val pgmW = streamParaPgm["w"].asInt
        val pgmH = streamParaPgm["h"].asInt
        val pgmV = streamParaPgm["v"].asInt
        val pgmInScene = PgmStatusCheck(pgmX, pgmY, pgmW, pgmH, sceneWidth, sceneHeight)
        // The stream counts as on program if its rectangle touches the scene or its v value is
        // positive, e.g. x=-100 and w=50 with v=0 stays outside the scene and falls through to the
        // preview check.
        if (pgmInScene || pgmV > 0) {
            LcpsPlayActivity.applyTallyColor(activity, TallyColor.RED)
            return
        }
        // The preview array is read only when the program check fails.
        val streamParaArrayPvw = config["streamParaArrayPVW"].asJsonArray
        val streamParaPvw = streamParaArrayPvw[activity.stream.toInt()].asJsonObject
        val pvwX = streamParaPvw["x"].asInt
        val pvwY = streamParaPvw["y"].asInt
        val pvwW = streamParaPvw["w"].asInt
        val pvwH = streamParaPvw["h"].asInt
        val pvwV = streamParaPvw["v"].asInt
        val pvwInScene = PgmStatusCheck(pvwX, pvwY, pvwW, pvwH, sceneWidth, sceneHeight)
        if (pvwInScene || pvwV > 0) {
            LcpsPlayActivity.applyTallyColor(activity, TallyColor.GREEN)
            return
        }
        LcpsPlayActivity.applyTallyColor(activity, TallyColor.GRAY)
    }
}
