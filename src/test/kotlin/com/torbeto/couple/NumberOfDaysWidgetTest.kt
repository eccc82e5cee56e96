package com.torbeto.couple

import backend.BackendServer
import com.torbeto.couple.WidgetHost.broadcast
import com.torbeto.couple.WidgetHost.layoutOf
import com.torbeto.couple.WidgetHost.login
import com.torbeto.couple.WidgetHost.place
import com.torbeto.couple.WidgetHost.shownPicture
import com.torbeto.couple.WidgetHost.shownText
import com.torbeto.couple.WidgetHost.startBackend
import com.torbeto.couple.WidgetHost.waitUntil
import android.appwidget.AppWidgetManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NumberOfDaysWidgetTest {
    private lateinit var backend: BackendServer

    @Before
    fun start() {
        backend = startBackend()
        login(WidgetHost.TOKEN)
    }

    @After
    fun stop() = backend.stop()

    @Test
    fun showsDaysTogetherBothAvatarsAndOnTheWideLayoutTheMemoryOfTheDay() {
        val small = place(NumberOfDaysWidget::class.java, 250)
        val wide = place(NumberOfDaysWidget::class.java, 330)
        broadcast(NumberOfDaysWidget::class.java, AppWidgetManager.ACTION_APPWIDGET_UPDATE)

        waitUntil("both widgets drew") {
            shownText(small, R.id.daysTogetherText) == "365 days" && shownText(wide, R.id.memory_title) == "Our first trip"
        }
        assertEquals("number_of_days_widget", layoutOf(small))
        assertEquals("number_of_days_medium_widget", layoutOf(wide))
        assertEquals("A", shownText(small, R.id.userInitialText))
        assertTrue(shownPicture(small, R.id.partnerImage))
        assertTrue(shownPicture(wide, R.id.memory_image))
    }
}
