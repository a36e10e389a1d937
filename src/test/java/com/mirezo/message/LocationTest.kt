/*
 * Checks location reporting end to end. The personal centre switch writes AppSettingManager's
 * setting and starts or stops LocationService, and the service turns each fix into a JSON position
 * sent to the server. Robolectric records started services but does not run them, so the test
 * builds the service itself from the recorded intent and destroys it by hand. Fixes go in through
 * the shadow LocationManager and come back out through MessageRoutes.positions, keyed by user id.
 */
package com.mirezo.message

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.widget.CompoundButton
import com.mirezo.R
import com.mirezo.ServerTest
import com.mirezo.activity.PersonalCenterActivity
import com.mirezo.library.utils.AppSettingManager
import com.mirezo.location.LocationService
import com.mirezo.stubs.server.MessageRoutes
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Location reporting, switched from the personal centre. */
@RunWith(RobolectricTestRunner::class)
class LocationTest : ServerTest() {
    /**
     * Getters, so both follow the context of the running test.
     */
    private val app get() = context as Application
    private val locationManager get() = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    /**
     * All three are granted together; the second test grants none of them.
     */
    private fun grantLocation() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION
    )

    @Test
    fun theSwitchStartsReportingEachFixWithItsAddressAndStopsIt() {
        val user = signIn()
        grantLocation()
        // Location and the GPS provider are both switched on, so the simulated GPS fix below can
        // be delivered.
        locationManager.setLocationEnabled(true)
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        val center = Robolectric.buildActivity(PersonalCenterActivity::class.java).setup().get()
        val switch = center.findViewById<CompoundButton>(R.id.swt_location)
        switch.performClick()
        assertEquals(true, AppSettingManager.isLocationEnabled())
        // The recorded start intent is reused below, so the service is created with exactly what
        // the app sent.
        val started = shadowOf(app).nextStartedService
        assertEquals(LocationService::class.java.name, started.component?.className)

        // The system runs the service the app started; it takes fixes and reports them.
        val service = Robolectric.buildService(LocationService::class.java, started).create().get()
        locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.2; longitude = 121.5 })
        val positions = MessageRoutes.of(server).positions
        waitFor { positions[user.id]?.isNotEmpty() == true }
        val position = JSONObject(positions[user.id]!!.first())
        // The 1e-9 delta allows for the position passing through JSON text.
        assertEquals(31.2, position.getDouble("latitude"), 1e-9)
        assertEquals(121.5, position.getDouble("longitude"), 1e-9)
        // The geocoder here knows no address for it.
        assertEquals("", position.getString("address"))

        switch.performClick()
        assertEquals(false, AppSettingManager.isLocationEnabled())
        // The switch only records a stop request, so onDestroy is called by hand below.
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.onDestroy()
    }

    @Test
    fun withoutLocationPermissionTheServiceStopsAndTheSettingIsOff() {
        signIn()
        AppSettingManager.setLocationCallback(true)
        // Even right after being set to true, the setting reads false while no location permission
        // is held.
        assertEquals(false, AppSettingManager.isLocationEnabled())
        val service = Robolectric.buildService(LocationService::class.java).create().get()
        // Without permission, the service stops itself during create.
        assertEquals(true, shadowOf(service).isStoppedBySelf)
        locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 1.0; longitude = 2.0 })
        // An absence cannot be waited for, so a short real sleep gives any report time to arrive
        // before checking that none did.
        Thread.sleep(300)
        assertEquals(null, MessageRoutes.of(server).positions.values.firstOrNull())
    }
}
