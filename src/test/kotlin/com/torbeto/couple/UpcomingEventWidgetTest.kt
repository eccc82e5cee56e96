/*
 * Checks the upcoming events widget at two widths. The narrower one shows only the next event and
 * the wider one up to three rows, each with a title, a time and an emoji. The second test walks
 * from an empty list to two events, checking which rows and overlays show.
 */
package com.torbeto.couple

import android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE
import com.torbeto.couple.WidgetHost.broadcast
import com.torbeto.couple.WidgetHost.place
import com.torbeto.couple.WidgetHost.shownText
import com.torbeto.couple.WidgetHost.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UpcomingEventWidgetTest : WidgetTestBase() {

    @Test
    fun showsTheNextEventAndUpToThreeOnTheWideLayout() {
        // At 300 dp the widget shows one event; at 400 dp it shows the wide layout with rows.
        val small = place(UpcomingEventWidget::class.java, 300)
        val wide = place(UpcomingEventWidget::class.java, 400)
        broadcast(UpcomingEventWidget::class.java, ACTION_APPWIDGET_UPDATE)

        waitUntil("both show the events") {
            shownText(small, R.id.eventText) == "Sam's birthday" && shownText(wide, R.id.event3Title) == "Anniversary"
        }
        assertEquals("5 hours", shownText(small, R.id.timeLeftText))
        assertEquals("🎂", shownText(small, R.id.eventEmoji))
        assertEquals("5 hours", shownText(wide, R.id.event1Time))
        assertEquals("12 days", shownText(wide, R.id.event2Time))
        assertEquals("✈️", shownText(wide, R.id.event2Emoji))
    }

    @Test
    fun noEventsSaysSoAndFewerEventsShowFewerRows() {
        // An empty list is expected to leave the time and the emoji hidden and to put the message
        // in the wide layout's overlay.
        answer("v1/widget/upcoming-events", "items" to emptyList<Any>())
        val small = place(UpcomingEventWidget::class.java, 300)
        val wide = place(UpcomingEventWidget::class.java, 400)
        broadcast(UpcomingEventWidget::class.java, ACTION_APPWIDGET_UPDATE)
        waitUntil("both say there are none") {
            shownText(small, R.id.eventText) == "No upcoming events." && shownText(wide, R.id.overlayText) == "No upcoming events."
        }
        assertNull(shownText(small, R.id.timeLeftText))
        assertNull(shownText(small, R.id.eventEmoji))
        assertNull(shownText(wide, R.id.event1Title))

        // Both items share the same fields and differ only in title; with 50 hours left, the time
        // is expected to read "2 days".
        val event = mapOf("id" to "1", "emoji" to "🎬", "title" to "Cinema", "daysLeft" to 2, "hoursLeft" to 50)
        answer("v1/widget/upcoming-events", "items" to listOf(event, event + ("title" to "Dinner")))
        broadcast(UpcomingEventWidget::class.java, ACTION_APPWIDGET_UPDATE)
        waitUntil("two rows show") { shownText(wide, R.id.event2Title) == "Dinner" }
        assertEquals("2 days", shownText(wide, R.id.event1Time))
        // With two items, the third row stays hidden and the overlay is gone.
        assertNull(shownText(wide, R.id.event3Title))
        assertNull(shownText(wide, R.id.overlayText))
    }
}
