/*
 * Registers one handler for each controller event on the given LcpsControllerEvent. Each handler
 * is built with this configurer and reaches the activity through its activity property.
 * Connection, page-count and podium events update the activity, error messages become toasts, and
 * the occupied, forced-offline, center-close and network-error events show fixed errors.
 */
package com.mirezo.lcps.activity

import com.mirezo.lcps.lcps.LcpsControllerEvent

class ControllerEventConfigurer(val activity: LcpsPlayActivity) :
    (LcpsControllerEvent) -> Unit {
    override fun invoke(event: LcpsControllerEvent) {
        event.connected(ControllerConnectedListener(this))
        event.pageCount(PageCountListener(this))
        event.podiumStatus(PodiumStatusListener(this))
        event.occupied(OccupiedCallback(this))
        event.forcedOffline(ForcedOfflineCallback(this))
        event.centerClose(CenterCloseCallback(this))
        event.networkError(NetworkErrorCallback(this))
        event.error(ErrorListener(this))
    }
}
