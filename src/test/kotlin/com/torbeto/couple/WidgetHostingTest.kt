package com.torbeto.couple

import android.app.AlarmManager
import android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE
import android.content.Context
import android.view.View
import com.torbeto.couple.WidgetHost.app
import com.torbeto.couple.WidgetHost.broadcast
import com.torbeto.couple.WidgetHost.describe
import com.torbeto.couple.WidgetHost.layoutOf
import com.torbeto.couple.WidgetHost.locate
import com.torbeto.couple.WidgetHost.login
import com.torbeto.couple.WidgetHost.place
import com.torbeto.couple.WidgetHost.remove
import com.torbeto.couple.WidgetHost.shownText
import com.torbeto.couple.WidgetHost.view
import com.torbeto.couple.WidgetHost.waitUntil
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** What the widgets share: the host's part, the login prompt, the layouts and failed answers. */
class WidgetHostingTest : WidgetTestBase() {

    @Test
    fun placingADistanceWidgetSchedulesTheRefreshWhichRedrawsItUntilTheLastIsRemoved() {
        locate(44.43, 26.1)
        val full = List(2) { place(DistanceWidget::class.java, 300) }
        val simplified = List(2) { place(SimplifiedDistanceWidget::class.java, 300) }
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Two of each provider were placed, yet only two alarms exist, so a second widget of the
        // same class adds no alarm.
        assertEquals(2, alarms.scheduledAlarms.size)
        // Picks the alarm whose pending intent targets DistanceWidget, so firing it later
        // refreshes the full distance widgets.
        val alarm = alarms.scheduledAlarms.first { shadowOf(it.operation).savedIntent.component!!.className == DistanceWidget::class.java.name }
        assertEquals("com.torbeto.couple.action.AUTO_UPDATE", shadowOf(alarm.operation).savedIntent.action)
        waitUntil("the distance shows") { shownText(full[1], R.id.distance_text) == "1,200 km" }

        remove(DistanceWidget::class.java, full[0])
        remove(SimplifiedDistanceWidget::class.java, simplified[0])
        // Removing one widget of each class keeps both alarms while another widget of that class
        // remains.
        assertEquals("the other widgets keep their refresh", 2, alarms.scheduledAlarms.size)
        // answer() settles pending updates before rewriting the file, so the earlier "1,200 km"
        // answer can't land after this one.
        answer("v2/widget/location", "shortDistanceText" to "5 km")
        alarms.fireAlarm(alarm)
        waitUntil("the refresh redraws it") { shownText(full[1], R.id.distance_text) == "5 km" }

        remove(DistanceWidget::class.java, full[1])
        remove(SimplifiedDistanceWidget::class.java, simplified[1])
        // Once the last widget of each class is gone, no alarm is left.
        assertEquals(0, alarms.scheduledAlarms.size)
    }

    @Test
    fun aTapOpensTheApp() {
        val id = place(NumberOfDaysWidget::class.java, 250)
        waitUntil("it drew") { shownText(id, R.id.daysTogetherText) == "365 days" }

        view(id).findViewById<View>(R.id.root)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun eachWidthPicksItsLayout() {
        // Widths straddle each boundary, for example 240 and 241, then 320 and 321. A null width
        // gets the same layout as the narrowest width in each case.
        val expected = mapOf(
            place(DistanceWidget::class.java, 240) to "distance_small_widget",
            place(DistanceWidget::class.java, 241) to "distance_widget",
            place(DistanceWidget::class.java, 320) to "distance_widget",
            place(DistanceWidget::class.java, 321) to "distance_large_widget",
            place(DistanceWidget::class.java, null) to "distance_small_widget",
            place(NumberOfDaysWidget::class.java, 320) to "number_of_days_widget",
            place(NumberOfDaysWidget::class.java, 321) to "number_of_days_medium_widget",
            place(NumberOfDaysWidget::class.java, null) to "number_of_days_widget",
            place(StatusWidget::class.java, 240) to "status_widget",
            place(StatusWidget::class.java, 241) to "status_large_widget",
            place(StatusWidget::class.java, null) to "status_widget",
            place(UpcomingEventWidget::class.java, 320) to "upcoming_event_widget",
            place(UpcomingEventWidget::class.java, 321) to "upcoming_events_widget",
            place(UpcomingEventWidget::class.java, null) to "upcoming_event_widget"
        )
        locate(44.43, 26.1)
        broadcast(DistanceWidget::class.java, ACTION_APPWIDGET_UPDATE)

        WidgetHost.waitUntilSteady { expected.keys.joinToString { describe(it) } }
        assertEquals(expected, expected.mapValues { layoutOf(it.key) })
    }

    @Test
    fun withoutATokenEachWidgetAsksToLogInAndNothingIsRequested() {
        // With no token, every widget should show its prompt without asking the backend anything.
        login(null)
        val ids = WidgetHost.PROVIDERS.map { place(it, 300) }
        broadcast(DistanceWidget::class.java, ACTION_APPWIDGET_UPDATE)

        val prompt = "Login in the app to use the widget."
        // The entries follow WidgetHost.PROVIDERS, one per provider; NumberOfDaysWidget shows "?"
        // in its days text instead of the prompt.
        val prompts = listOf(R.id.overlayText to prompt, R.id.daysTogetherText to "?", R.id.error_text to prompt,
            R.id.error_text to prompt, R.id.overlayText to prompt, R.id.statusText to prompt, R.id.overlayText to prompt,
            R.id.overlayText to prompt, R.id.overlayText to prompt)
        waitUntil("each prompt shows") { ids.zip(prompts).all { (id, text) -> shownText(id, text.first) == text.second } }
        WidgetHost.settle()
        // Settling first lets any late update reach the backend before the list is found empty.
        assertEquals(emptyList<String>(), backend.requests())
    }

    @Test
    fun aRefusedAnswerOrOneThatIsNotJsonLeavesEachWidgetAsItWas() {
        locate(44.43, 26.1)
        val ids = WidgetHost.PROVIDERS.map { place(it, 300) }
        broadcast(DistanceWidget::class.java, ACTION_APPWIDGET_UPDATE)
        WidgetHost.waitUntilSteady { ids.joinToString { describe(it) } }
        val drawn = ids.map { describe(it) }
        // Entries 2 and 8 hold text from the sample answers, proving the drawing used the
        // backend's data.
        assertTrue(drawn[2].contains("distance_text: 1,200 km") && drawn[8].contains("partner_story_title: On my way"))

        for (refusal in listOf("wrong token", "not JSON")) {
            if (refusal == "wrong token") {
                login("wrong")
            } else {
                login(WidgetHost.TOKEN)
                // With the right token, every JSON file in this test's copy is overwritten, so
                // each API answer fails to parse.
                Files.walk(data).filter { it.toString().endsWith(".json") }.forEach { Files.writeString(it, "not JSON") }
            }
            val before = backend.requests().size
            broadcast(DistanceWidget::class.java, ACTION_APPWIDGET_UPDATE)
            // Nine new requests, one per placed widget, show that every widget met the refusal
            // before the drawing is compared.
            waitUntil("each asked again") { backend.requests().size >= before + 9 }
            WidgetHost.settle()
            assertEquals(refusal, drawn, ids.map { describe(it) })
        }
    }
}
