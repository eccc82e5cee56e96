/*
 * Fetches upcoming events from a web endpoint, using a token kept in the app's private widget
 * preferences, and draws them into every instance of this home-screen widget. Widget update
 * broadcasts, option changes and a custom auto-update action all lead to fetchUpcomingEvents. With
 * no token it shows a sign-in message at once; otherwise it starts a background coroutine. That
 * coroutine runs the HTTP GET and parses the JSON with Gson into ApiResponse. It passes a non-null
 * result to updateUI, which picks a compact or list layout for each widget from its minimum width.
 */
package com.torbeto.couple

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.RemoteViews
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpcomingEventWidget : AppWidgetProvider() {

    /**
     * The given appWidgetIds are not used; updateUI and setNotAuthUI look up every instance of
     * this provider themselves.
     */
    override fun onUpdate(
        context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray
    ) {
        fetchUpcomingEvents(context)
    }


    override fun onReceive(context: Context?, intent: Intent?) {
        // Calling super first keeps the base class's standard callback dispatch; the action check
        // below then decides whether to refetch.
        super.onReceive(context, intent)
        if (context != null && intent != null) {
            if (intent.action == "com.torbeto.couple.action.AUTO_UPDATE" ||
                intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE ||
                intent.action == AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED) {
                fetchUpcomingEvents(context)
            }
        }
    }

    private fun fetchUpcomingEvents(context: Context) {
        // The token is read from the key "widgetToken" in the file named package name plus
        // ".widget"; an absent key means the signed-out state.
        val sharedPrefs: SharedPreferences =
            context.getSharedPreferences(context.packageName + ".widget", Context.MODE_PRIVATE)
        val token = sharedPrefs.getString("widgetToken", null)

        // With no token, no request is made and every widget shows the login overlay.
        if (token == null) {
            setNotAuthUI(context)
            return
        }

        GlobalScope.launch(Dispatchers.IO) {
            val response = getUpcomingEventsRequest(token)
            // Any failure returns null, so updateUI is skipped and the widgets keep whatever they
            // last showed.
            response?.let { updateUI(context, it) }
        }
    }

    /**
     * Returns null for any non-200 status and for any exception, including a malformed URL, a
     * network error or a JSON parse error.
     */
    private suspend fun getUpcomingEventsRequest(token: String): ApiResponse? {
        return withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                val url = URL(Config.apiUrl + "/v1/widget/upcoming-events")
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.setRequestProperty("Authorization", "Bearer $token")

                // Reading responseCode sends the request; only exactly 200 is parsed, so another
                // 2xx such as 204 also yields null.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        response.append(line)
                    }
                    reader.close()
                    connection.disconnect()

                    // A body without "items" parses to a null list, which updateUI treats the same
                    // as an empty one.
                    Gson().fromJson(response.toString(), ApiResponse::class.java)

                } else {
                    connection.disconnect()
                    null
                }
            } catch (e: Exception) {
                null
            } finally {
                // Runs on every path, including after an exception, so the connection is released
                // even when the earlier disconnect calls were never reached.
                connection?.disconnect()
            }
        }
    }

    private fun updateUI(context: Context, apiResponse: ApiResponse) {
        val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(context)
        // Building the ComponentName from this class's name returns the ids of all placed
        // instances of this widget.
        val appWidgetIds: IntArray = appWidgetManager.getAppWidgetIds(
            ComponentName(context.packageName, javaClass.name)
        )

        val intent = Intent(context, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        for (appWidgetId in appWidgetIds) {
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            val minWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)

            // Narrow widgets show only the next event; wider ones list up to three
            val isSmallWidget = minWidthDp <= 320

            val layoutResId = when {
                isSmallWidget -> R.layout.upcoming_event_widget
                else -> R.layout.upcoming_events_widget
            }

            val views = RemoteViews(context.packageName, layoutResId)

            // Both the root and the overlay open MainActivity, so a tap works even while the
            // overlay covers the content.
            views.setOnClickPendingIntent(R.id.root, pendingIntent)
            views.setOnClickPendingIntent(R.id.overlayView, pendingIntent)
            views.setViewVisibility(R.id.overlayView, View.GONE)

            // Covers both a missing items field and an empty list.
            if (apiResponse.items.isNullOrEmpty()) {
                if (isSmallWidget) {
                    views.setViewVisibility(R.id.eventEmoji, View.GONE)
                    views.setTextViewText(R.id.eventText, "No upcoming events.")
                    views.setViewVisibility(R.id.timeLeftText, View.GONE)
                } else {
                    views.setViewVisibility(R.id.eventsContainer, View.GONE)
                    views.setTextViewText(R.id.overlayText, "No upcoming events.")
                    views.setViewVisibility(R.id.overlayView, View.VISIBLE)
                }
            } else {
                if (isSmallWidget) {
                    val event = apiResponse.items.first()
                    views.setTextViewText(R.id.eventEmoji, event.emoji)
                    views.setTextViewText(R.id.eventText, event.title)

                    // Hours are shown only when daysLeft is 0: daysLeft 0 with hoursLeft 5 gives
                    // "5 hours", while daysLeft 2 gives "2 days" and ignores the hours.
                    val times = if (event.daysLeft == 0) "${event.hoursLeft} hours" else "${event.daysLeft} days"
                    views.setTextViewText(R.id.timeLeftText, times)
                    views.setViewVisibility(R.id.timeLeftText, View.VISIBLE)
                } else {
                    views.setViewVisibility(R.id.eventsContainer, View.VISIBLE)
                    // All three rows start hidden and only the filled ones are shown; with two
                    // events, rows 1 and 2 appear and row 3 stays hidden.
                    views.setViewVisibility(R.id.event1Container, View.GONE)
                    views.setViewVisibility(R.id.event2Container, View.GONE)
                    views.setViewVisibility(R.id.event3Container, View.GONE)

                    val events = apiResponse.items.take(3)
                    for ((index, event) in events.withIndex()) {
                        val num = index + 1
                        // View ids are looked up by name, so index 0 maps to event1Container,
                        // event1Emoji, event1Title and event1Time; the layout must keep this
                        // naming.
                        val containerId = context.resources.getIdentifier("event${num}Container", "id", context.packageName)
                        val emojiId = context.resources.getIdentifier("event${num}Emoji", "id", context.packageName)
                        val titleId = context.resources.getIdentifier("event${num}Title", "id", context.packageName)
                        val timeId = context.resources.getIdentifier("event${num}Time", "id", context.packageName)

                        views.setViewVisibility(containerId, View.VISIBLE)
                        views.setTextViewText(emojiId, event.emoji)
                        views.setTextViewText(titleId, event.title)

                        val times = if (event.daysLeft == 0) "${event.hoursLeft} hours" else "${event.daysLeft} days"
                        views.setTextViewText(timeId, times)
                    }
                }
            }

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    private fun setNotAuthUI(context: Context) {
        // The signed-out message always uses the compact layout, whatever the widget's width.
        val views = RemoteViews(context.packageName, R.layout.upcoming_event_widget)
        val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(context)
        val thisAppWidget: ComponentName = ComponentName(context.packageName, javaClass.name)
        val intent = Intent(context, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        views.setOnClickPendingIntent(R.id.root, pendingIntent)
        views.setOnClickPendingIntent(R.id.overlayView, pendingIntent)

        views.setViewVisibility(R.id.overlayView, View.VISIBLE)
        views.setTextViewText(R.id.overlayText, "Login in the app to use the widget.")

        val appWidgetIds: IntArray = appWidgetManager.getAppWidgetIds(thisAppWidget)
        for (appWidgetId in appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * items is nullable because Gson leaves it null when the JSON has no such field.
     */
    data class ApiResponse(
        val items: List<Event>?
    )

    /**
     * Gson fills these fields by matching JSON keys to the property names.
     */
    data class Event(
        val id: String,
        val emoji: String,
        val title: String,
        val daysLeft: Int,
        val hoursLeft: Int
    )
}
