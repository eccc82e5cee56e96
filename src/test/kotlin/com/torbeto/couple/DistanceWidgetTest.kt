/*
 * Drives the two distance widgets through WidgetHost and checks both what they draw and what they
 * send to the location endpoint. Each test places widgets, sends one APPWIDGET_UPDATE, then polls
 * with waitUntil, because the widgets draw only after work that ends later than the broadcast.
 * Assertions that follow a waitUntil read the state whose condition was just met. Device location
 * comes from WidgetHost.locate and the Robolectric location shadow, and the backend's answers from
 * answer.
 */
package com.torbeto.couple

import android.Manifest
import android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE
import android.content.Context
import android.location.LocationManager
import com.torbeto.couple.WidgetHost.app
import com.torbeto.couple.WidgetHost.broadcast
import com.torbeto.couple.WidgetHost.locate
import com.torbeto.couple.WidgetHost.place
import com.torbeto.couple.WidgetHost.shownPicture
import com.torbeto.couple.WidgetHost.shownText
import com.torbeto.couple.WidgetHost.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DistanceWidgetTest : WidgetTestBase() {
    /**
     * A getter, so each use takes the shadow of the location service of the application
     * Robolectric currently holds.
     */
    private val locationManager get() = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    @Test
    fun sendsTheLocationAndShowsTheDistance() {
        locate(44.43, 26.1)
        val id = place(DistanceWidget::class.java, 300)
        broadcast(DistanceWidget::class.java, ACTION_APPWIDGET_UPDATE)

        waitUntil("the distance shows") { shownText(id, R.id.distance_text) == "1,200 km" }
        // last() takes the newest location request, because more than one may have been sent by
        // the time the distance shows; its body carries the coordinates that locate set.
        assertEquals("PUT /v2/widget/location {\"lat\":44.43,\"lng\":26.1}", requests("/v2/widget/location").last())
        assertEquals("A", shownText(id, R.id.userInitial))
        assertTrue(shownPicture(id, R.id.partner_image))
    }

    @Test
    fun simplifiedWidgetSendsTheLocationAndShowsTheDistance() {
        locate(44.43, 26.1)
        val id = place(SimplifiedDistanceWidget::class.java, 300)
        broadcast(SimplifiedDistanceWidget::class.java, ACTION_APPWIDGET_UPDATE)

        waitUntil("the distance shows") { shownText(id, R.id.distance_text) == "1,200 km apart" }
        assertEquals("PUT /v2/widget/location {\"lat\":44.43,\"lng\":26.1}", requests("/v2/widget/location").last())
        assertTrue(shownPicture(id, R.id.partner_image))
    }

    /**
     * One broadcast aimed at DistanceWidget is expected to update the simplified widget too, since
     * Robolectric hands APPWIDGET_UPDATE to every receiver whose filter takes it.
     */
    @Test
    fun errorsComeInOrderPremiumPartnerPartnersLocationLocationOffPermission() {
        val full = place(DistanceWidget::class.java, 300)
        val simplified = place(SimplifiedDistanceWidget::class.java, 300)
        // Each step expects both widgets to show the same error, the lock icon only with the
        // premium error, and no distance while any error shows.
        fun expect(error: String, lock: Boolean) {
            broadcast(DistanceWidget::class.java, ACTION_APPWIDGET_UPDATE)
            waitUntil("both show $error") {
                shownText(full, R.id.error_text) == error && shownText(simplified, R.id.error_text) == error
            }
            assertEquals(lock, WidgetHost.shownView(full, R.id.lock_icon))
            assertNull(shownText(full, R.id.distance_text))
        }
        // Both providers are off and locate is never called, so neither location access nor a last
        // location exists; these are the two errors expected last.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)

        // All three flags start false; each later answer call names only the flag that turns true,
        // and the test expects the error to move one step along the chain.
        answer("v2/widget/location", "hasPremium" to false, "hasPartner" to false, "hasPartnerLocation" to false)
        expect("Premium required", lock = true)
        answer("v2/widget/location", "hasPremium" to true)
        expect("Invite your partner", lock = false)
        answer("v2/widget/location", "hasPartner" to true)
        expect("Could not locate your partner", lock = false)
        answer("v2/widget/location", "hasPartnerLocation" to true)
        expect("Turn on location", lock = false)
        // With a provider on, only the missing permission is left, so its error is expected last.
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        expect("Allow location access", lock = false)
    }

    @Test
    fun togetherMovesTheStatusesAndShowsTheHearts() {
        locate(44.43, 26.1)
        val id = place(DistanceWidget::class.java, 300)
        val simplified = place(SimplifiedDistanceWidget::class.java, 300)
        broadcast(DistanceWidget::class.java, ACTION_APPWIDGET_UPDATE)
        // Apart, the user's status is expected on the left and the partner's on the right, with
        // the distance shown and no hearts.
        waitUntil("apart shows") { shownText(id, R.id.user_status_left) == "At work" }
        assertEquals("Missing you", shownText(id, R.id.partner_status_right))
        assertTrue(WidgetHost.shownView(id, R.id.distance_container))
        assertTrue(!shownPicture(id, R.id.hearts_background))

        // Only areTogether changes, and the same two statuses are expected to swap sides.
        answer("v2/widget/location", "areTogether" to true)
        broadcast(DistanceWidget::class.java, ACTION_APPWIDGET_UPDATE)
        waitUntil("together shows") {
            shownText(id, R.id.distance_text) == "Together" && shownText(simplified, R.id.distance_text) == "Together"
        }
        assertEquals("At work", shownText(id, R.id.user_status_right))
        assertEquals("Missing you", shownText(id, R.id.partner_status_left))
        assertNull(shownText(id, R.id.user_status_left))
        assertTrue(shownPicture(id, R.id.hearts_background))
        assertTrue(shownPicture(simplified, R.id.hearts_background))
        // distance_text shows "Together" while distance_container is hidden; because shown checks
        // every parent, distance_text cannot sit inside that container.
        assertTrue(!WidgetHost.shownView(id, R.id.distance_container))
    }

    @Test
    fun coordinatesAreNullWithoutPermissionOrALastLocation() {
        val id = place(DistanceWidget::class.java, 300)
        broadcast(DistanceWidget::class.java, ACTION_APPWIDGET_UPDATE)
        waitUntil("the permission error shows") { shownText(id, R.id.error_text) == "Allow location access" }
        assertEquals("PUT /v2/widget/location {\"lat\":null,\"lng\":null}", requests("/v2/widget/location").last())

        // Coarse access is granted but no last location is set, so the coordinates stay null; the
        // distance is still expected once the permission error is gone.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        broadcast(DistanceWidget::class.java, ACTION_APPWIDGET_UPDATE)
        waitUntil("the distance shows") { shownText(id, R.id.distance_text) == "1,200 km" }
        // A set holding one entry shows that every location request in this test had null
        // coordinates.
        assertEquals(setOf("PUT /v2/widget/location {\"lat\":null,\"lng\":null}"), requests("/v2/widget/location").toSet())
    }
}
