package com.torbeto.couple

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import com.torbeto.couple.WidgetHost.app
import com.torbeto.couple.WidgetHost.broadcast
import com.torbeto.couple.WidgetHost.describe
import com.torbeto.couple.WidgetHost.view
import java.nio.file.Paths
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: a home screen for the nine widgets, with Robolectric as their host. It does the
 * launcher's and the system's part against the backend stand-in and prints what each widget shows.
 *
 *     mvn -q test -Dtest=HomeScreen [-Ddata=folder] [-Dtoken=...] [-Dlat=...] [-Dlng=...]
 *
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class HomeScreen {
    private val distanceProviders = listOf(DistanceWidget::class.java, SimplifiedDistanceWidget::class.java)

    // Narrow and wide, and between them the middle width at which the distance widgets switch.
    private val widths = listOf(200, 300, 400)

    @Test
    fun run() {
        val data = System.getProperty("data")?.let { Paths.get(it).toAbsolutePath() } ?: WidgetHost.SAMPLE_DATA
        val token = System.getProperty("token", WidgetHost.TOKEN)
        val backend = WidgetHost.startBackend(data, token)
        WidgetHost.login(token.ifEmpty { null })
        WidgetHost.locate(System.getProperty("lat", "44.4268").toDouble(), System.getProperty("lng", "26.1025").toDouble())

        val placed = WidgetHost.PROVIDERS.flatMap { provider -> widths.map { width -> Triple(provider, width, WidgetHost.place(provider, width)) } }
        // Robolectric hands an APPWIDGET_UPDATE to every receiver whose filter takes it, whatever
        // its component, so the one broadcast reaches each provider through the manifest.
        broadcast(WidgetHost.PROVIDERS.first(), AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        WidgetHost.waitUntilSteady { placed.joinToString("\n") { describe(it.third) } }

        println("== Widgets (backend ${backend.url()}, data $data, token '${token}')")
        placed.forEach { println("${it.first.simpleName} width=${it.second} " + describe(it.third)) }
        println("== Requests received")
        backend.requests().forEach { println("  $it") }

        val alarmManager = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val before = backend.requests().size
        println("== Alarms fired once: ${alarmManager.scheduledAlarms.size}")
        alarmManager.scheduledAlarms.forEach { alarmManager.fireAlarm(it) }
        WidgetHost.waitUntilSteady { backend.requests().size.toString() }
        backend.requests().drop(before).forEach { println("  $it") }

        for ((provider, width, id) in placed.filter { it.first in distanceProviders }) {
            WidgetHost.remove(provider, id)
            println("== Removed ${provider.simpleName} width=$width: alarms scheduled ${alarmManager.scheduledAlarms.size}")
        }
        println("== Alarms still scheduled after the distance widgets were removed: ${alarmManager.scheduledAlarms.size}")
        alarmManager.scheduledAlarms.forEach { println("  ${shadowOf(it.operation).savedIntent}") }

        val tapped = placed.first()
        view(tapped.third).findViewById<View>(R.id.root)!!.performClick()
        println("== Tapped ${tapped.first.simpleName}: started ${shadowOf(app).nextStartedActivity?.component?.className}")
        backend.stop()
    }
}
