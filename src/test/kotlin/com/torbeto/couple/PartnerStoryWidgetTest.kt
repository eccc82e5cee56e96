/*
 * Checks the single and double partner story widgets: the story image, the caption, the play icon
 * and the avatar circle, and the overlay texts that replace them. The last test changes the
 * backend's answer three times and broadcasts once per step. Each of those broadcasts goes to
 * PartnerStoryWidget but is expected to update the double widget as well.
 */
package com.torbeto.couple

import android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE
import com.torbeto.couple.WidgetHost.broadcast
import com.torbeto.couple.WidgetHost.place
import com.torbeto.couple.WidgetHost.shownPicture
import com.torbeto.couple.WidgetHost.shownText
import com.torbeto.couple.WidgetHost.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PartnerStoryWidgetTest : WidgetTestBase() {

    @Test
    fun showsThePartnersStoryCaptionAndAvatar() {
        val id = place(PartnerStoryWidget::class.java, 200)
        broadcast(PartnerStoryWidget::class.java, ACTION_APPWIDGET_UPDATE)

        // The caption shown is the partner's; the overlay stays hidden while a story is shown.
        waitUntil("the story shows") { shownText(id, R.id.partner_story_title) == "On my way" }
        assertTrue(shownPicture(id, R.id.story_image))
        assertTrue(shownPicture(id, R.id.partner_story_play_icon))
        assertTrue(shownPicture(id, R.id.partner_profile_image))
        assertEquals("S", shownText(id, R.id.partner_initial))
        assertNull(shownText(id, R.id.overlayText))
        // contains() rather than last(): the query string identifies the single widget's request
        // as systemSmall.
        assertTrue(requests("/v2/widget/partner-story").contains("GET /v2/widget/partner-story?widgetType=systemSmall"))
    }

    @Test
    fun doubleWidgetShowsBothStoriesCaptionsAndAvatars() {
        val id = place(PartnerStoryDoubleWidget::class.java, 300)
        broadcast(PartnerStoryDoubleWidget::class.java, ACTION_APPWIDGET_UPDATE)

        waitUntil("both stories show") {
            shownText(id, R.id.user_story_title) == "Morning coffee" && shownText(id, R.id.partner_story_title) == "On my way"
        }
        assertTrue(shownPicture(id, R.id.user_story_image))
        assertTrue(shownPicture(id, R.id.partner_story_image))
        // The user's story is expected without a play icon and the partner's with one; the user
        // has an initial where the partner has a photo.
        assertFalse(shownPicture(id, R.id.user_story_play_icon))
        assertTrue(shownPicture(id, R.id.partner_story_play_icon))
        assertEquals("A", shownText(id, R.id.userInitial))
        assertFalse(shownPicture(id, R.id.user_profile_image))
        assertTrue(shownPicture(id, R.id.partner_profile_image))
        assertNull(shownText(id, R.id.userOverlayText))
        assertNull(shownText(id, R.id.partnerOverlayText))
    }

    @Test
    fun noStoryAFailedImageNoCaptionAndNoPartner() {
        // The partner image URL gives no picture and the user has no image, so both are expected
        // to produce a no-story overlay.
        answer("v2/widget/partner-story", "partnerImageUrl" to "${backend.url()}/photos/missing.png", "userImageUrl" to null)
        val single = place(PartnerStoryWidget::class.java, 200)
        val double = place(PartnerStoryDoubleWidget::class.java, 300)
        val noStory = "Your partner doesn't have any story"
        broadcast(PartnerStoryWidget::class.java, ACTION_APPWIDGET_UPDATE)
        waitUntil("the failed image gives the no-story overlay") {
            shownText(single, R.id.overlayText) == noStory && shownText(double, R.id.partnerOverlayText) == noStory
        }
        assertEquals("Your don't have any story", shownText(double, R.id.userOverlayText))
        // The partner's caption still shows beneath the overlay when only the image fails.
        assertEquals("On my way", shownText(single, R.id.partner_story_title))

        // With no image and no caption, both widgets are expected to hide the partner's initial
        // circle and the caption.
        answer("v2/widget/partner-story", "partnerImageUrl" to null, "partnerCaption" to null)
        broadcast(PartnerStoryWidget::class.java, ACTION_APPWIDGET_UPDATE)
        waitUntil("no caption hides both circles") {
            shownText(single, R.id.partner_initial) == null && shownText(double, R.id.partner_initial) == null
        }
        assertEquals(noStory, shownText(single, R.id.overlayText))
        assertNull(shownText(single, R.id.partner_story_title))
        assertNull(shownText(double, R.id.partner_story_title))

        // With no partner, the partner overlay changes its message, while the user's own overlay
        // keeps its no-story text.
        answer("v2/widget/partner-story", "hasPartner" to false)
        broadcast(PartnerStoryWidget::class.java, ACTION_APPWIDGET_UPDATE)
        waitUntil("both say there is no partner") {
            shownText(single, R.id.overlayText) == "You don't have a partner." &&
                shownText(double, R.id.partnerOverlayText) == "You don't have a partner."
        }
        assertEquals("Your don't have any story", shownText(double, R.id.userOverlayText))
    }
}
