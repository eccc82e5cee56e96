/*
 * Checks the days-together widgets: the count, the avatars, and the memory of the day, which only
 * the wider layout shows. The same provider is placed at two widths, and layoutOf confirms which
 * layout each width selected. The avatar test then changes the backend's answer step by step to
 * walk the fallback from photo to initial to the default picture.
 */
package com.torbeto.couple

import android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE
import android.widget.ImageView
import com.torbeto.couple.WidgetHost.broadcast
import com.torbeto.couple.WidgetHost.layoutOf
import com.torbeto.couple.WidgetHost.place
import com.torbeto.couple.WidgetHost.shownPicture
import com.torbeto.couple.WidgetHost.shownText
import com.torbeto.couple.WidgetHost.view
import com.torbeto.couple.WidgetHost.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NumberOfDaysWidgetTest : WidgetTestBase() {

    @Test
    fun showsDaysTogetherBothAvatarsAndOnTheWideLayoutTheMemoryOfTheDay() {
        // At 250 dp the widget keeps the plain layout; at 330 dp it switches to the medium layout
        // with the memory.
        val small = place(NumberOfDaysWidget::class.java, 250)
        val wide = place(NumberOfDaysWidget::class.java, 330)
        broadcast(NumberOfDaysWidget::class.java, ACTION_APPWIDGET_UPDATE)

        waitUntil("both widgets drew") {
            shownText(small, R.id.daysTogetherText) == "365 days" && shownText(wide, R.id.memory_title) == "Our first trip"
        }
        assertEquals("number_of_days_widget", layoutOf(small))
        assertEquals("number_of_days_medium_widget", layoutOf(wide))
        assertEquals("A", shownText(small, R.id.userInitialText))
        assertTrue(shownPicture(small, R.id.partnerImage))
        assertTrue(shownPicture(wide, R.id.memory_image))
        // The placeholder stays hidden while a memory is shown.
        assertNull(shownText(wide, R.id.placeholder_text))
    }

    @Test
    fun simplifiedWidgetShowsTheCount() {
        // The simplified widget shows the bare number, "365", without the word "days".
        val id = place(SimplifiedNumberOfDaysWidget::class.java, 100)
        broadcast(SimplifiedNumberOfDaysWidget::class.java, ACTION_APPWIDGET_UPDATE)

        waitUntil("the count shows") { shownText(id, R.id.daysTogetherText) == "365" }
    }

    @Test
    fun avatarsFallBackFromPhotoToInitialToTheDefaultPicture() {
        answer("v1/widget/days-together", "userPhotoUrl" to "${backend.url()}/photos/missing.png",
            "partnerPhotoUrl" to "${backend.url()}/photos/missing.png")
        val id = place(NumberOfDaysWidget::class.java, 250)
        broadcast(NumberOfDaysWidget::class.java, ACTION_APPWIDGET_UPDATE)
        waitUntil("both initials show") {
            shownText(id, R.id.userInitialText) == "A" && shownText(id, R.id.partnerInitialText) == "S"
        }
        // shownPicture is false here, meaning the image view is either hidden or holds no
        // drawable.
        assertFalse(shownPicture(id, R.id.userImage))
        assertFalse(shownPicture(id, R.id.partnerImage))

        // With neither a partner photo nor a partner initial, the widget is expected to fall back
        // to the default picture.
        answer("v1/widget/days-together", "partnerPhotoUrl" to null, "partnerInitial" to null)
        broadcast(NumberOfDaysWidget::class.java, ACTION_APPWIDGET_UPDATE)
        waitUntil("the default picture shows") { shownPicture(id, R.id.partnerImage) }
        assertNull(shownText(id, R.id.partnerInitialText))
        val picture = view(id).findViewById<ImageView>(R.id.partnerImage)!!.drawable
        // createdFromResId names the drawable resource the picture came from, which identifies it
        // as the default user icon.
        assertEquals(R.drawable.user_fill_icon, shadowOf(picture).createdFromResId)
    }
}
