/*
 * Checks the partner status widgets: the status text, its alpha, and the partner circle. The alpha
 * is read from the text view directly, because shownText reports only the text. The last test
 * feeds both widgets an empty, a real and a null status in turn, and checks each result on both
 * widgets.
 */
package com.torbeto.couple

import android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE
import android.widget.TextView
import com.torbeto.couple.WidgetHost.broadcast
import com.torbeto.couple.WidgetHost.place
import com.torbeto.couple.WidgetHost.shownView
import com.torbeto.couple.WidgetHost.shownPicture
import com.torbeto.couple.WidgetHost.shownText
import com.torbeto.couple.WidgetHost.view
import com.torbeto.couple.WidgetHost.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StatusWidgetTest : WidgetTestBase() {
    private fun alpha(id: Int) = view(id).findViewById<TextView>(R.id.statusText)!!.alpha
    /**
     * shownView fails the test through its !! if the layout has no partner_circle.
     */
    private fun circleShown(id: Int) = shownView(id, R.id.partner_circle)

    @Test
    fun showsThePartnersStatus() {
        val id = place(StatusWidget::class.java, 200)
        broadcast(StatusWidget::class.java, ACTION_APPWIDGET_UPDATE)

        waitUntil("the status shows") { shownText(id, R.id.statusText) == "Missing you" }
        assertTrue(shownPicture(id, R.id.partnerImage))
        assertTrue(circleShown(id))
        assertEquals(1f, alpha(id))
    }

    @Test
    fun simplifiedWidgetShowsThePartnersStatus() {
        val id = place(SimplifiedStatusWidget::class.java, 200)
        broadcast(SimplifiedStatusWidget::class.java, ACTION_APPWIDGET_UPDATE)

        waitUntil("the status shows") { shownText(id, R.id.statusText) == "Missing you" }
        assertEquals("S", shownText(id, R.id.partner_initial))
        assertEquals(1f, alpha(id))
    }

    @Test
    fun anEmptyOrNullStatusShowsThePlaceholderDimmedWithoutTheCircle() {
        val full = place(StatusWidget::class.java, 200)
        val simplified = place(SimplifiedStatusWidget::class.java, 200)
        // Worked cases: "" gives the placeholder at alpha 0.5 with no circle; "Back soon" shows
        // itself at alpha 1 with the circle; null is treated like the empty string.
        for (status in listOf("", "Back soon", null)) {
            answer("v1/widget/status", "partnerStatus" to status)
            broadcast(StatusWidget::class.java, ACTION_APPWIDGET_UPDATE)
            val text = status ?: ""
            val expected = text.ifEmpty { "No message from your partner..." }
            waitUntil("both show '$expected'") {
                shownText(full, R.id.statusText) == expected && shownText(simplified, R.id.statusText) == expected
            }
            for (id in listOf(full, simplified)) {
                assertEquals(if (text.isEmpty()) 0.5f else 1f, alpha(id))
                assertEquals(text.isNotEmpty(), circleShown(id))
            }
        }
        // The loop ends on the null status, so the circle is still expected to be hidden
        // afterwards.
        assertFalse(circleShown(full))
    }
}
