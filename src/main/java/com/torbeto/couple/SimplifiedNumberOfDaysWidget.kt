/*
 * Refreshes a home-screen widget that shows a count of days. onReceive reacts to three actions by
 * reading a token saved in the "<package>.widget" preferences. Without a token, every placed
 * instance shows "?". Otherwise a background coroutine sends the token as a bearer credential,
 * parses the JSON of a successful reply and writes its daysTogether value into each instance. Both
 * display paths rebuild the same layout and attach a tap action that opens MainActivity.
 */
package com.torbeto.couple

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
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

class SimplifiedNumberOfDaysWidget : AppWidgetProvider() {

    /**
     * Calls super first, then starts a fetch only for the custom auto-update action, a widget
     * update or an options change; any other action, or a null context or intent, does nothing
     * more.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)

        if (context != null && intent != null) {
            val action = intent.action
            if (action == "com.torbeto.couple.action.AUTO_UPDATE"
                || action == AppWidgetManager.ACTION_APPWIDGET_UPDATE
                || action == AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED) {

                fetchNumberOfDays(context)
            }
        }
    }

    private fun fetchNumberOfDays(context: Context) {
        val sharedPrefs = context.getSharedPreferences("${context.packageName}.widget", Context.MODE_PRIVATE)
        val token = sharedPrefs.getString("widgetToken", null)

        // With no stored token no request is made, and the placeholder view is drawn right away on
        // the calling thread.
        if (token == null) {
            setNotAuthUI(context)
            return
        }

        // The request runs on the IO dispatcher in a coroutine not tied to this provider; a null
        // result skips the redraw, so whatever the widget last showed stays.
        GlobalScope.launch(Dispatchers.IO) {
            val daysTogetherData = getDaysTogetherRequest(token)

            if (daysTogetherData != null) {
                updateUI(context, daysTogetherData)
            }
        }
    }

    /**
     * Yields the parsed body only for HTTP 200; any other status gives null, and any exception,
     * including a parse error, is printed and also gives null.
     */
    private suspend fun getDaysTogetherRequest(token: String): ApiResponse? = withContext(Dispatchers.IO) {
        val urlString = "${Config.apiUrl}/v1/widget/days-together"

        var httpConn: HttpURLConnection? = null
        try {
            val url = URL(urlString)
            httpConn = url.openConnection() as HttpURLConnection

            httpConn.requestMethod = "GET"
            httpConn.setRequestProperty("Authorization", "Bearer $token")

            val responseCode = httpConn.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val streamReader = BufferedReader(InputStreamReader(httpConn.inputStream))
                val responseStringBuilder = StringBuilder()

                var inputStr: String?
                while (streamReader.readLine().also { inputStr = it } != null) {
                    responseStringBuilder.append(inputStr)
                }
                streamReader.close()
                httpConn.disconnect()

                Gson().fromJson(responseStringBuilder.toString(), ApiResponse::class.java)
            } else {
                httpConn.disconnect()
                null
            }
        } catch (ex: Exception) {
            println("Error while fetching days together: ${ex.message}")
            null
        } finally {
            // Runs on every path, so the connection is also closed when an exception skips the
            // explicit disconnect calls above.
            httpConn?.disconnect()
        }
    }

    private fun updateUI(context: Context, data: ApiResponse) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Looks up every placed instance of this provider, so one response redraws all of them.
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context.packageName, this::class.java.name))

        val intent = Intent(context, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT gives all instances one shared PendingIntent,
        // which FLAG_IMMUTABLE keeps from being altered by the launcher.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.simplified_number_of_days_widget)

            views.setOnClickPendingIntent(R.id.root, pendingIntent)

            views.setTextViewText(R.id.daysTogetherText, data.daysTogether.toString())

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    private fun setNotAuthUI(context: Context) {
        val intent = Intent(context, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val appWidgetManager = AppWidgetManager.getInstance(context)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context.packageName, this::class.java.name))

        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.simplified_number_of_days_widget)

            views.setOnClickPendingIntent(R.id.root, pendingIntent)

            // "?" stands in for the count while no token is stored.
            views.setTextViewText(R.id.daysTogetherText, "?")

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * Gson fills these fields by matching their names to the JSON keys, so renaming one breaks
     * parsing of that value.
     */
    data class ApiResponse(
        val hasPremium: Boolean,
        val hasPartner: Boolean,
        val userName: String?,
        val userInitial: String?,
        val userPhotoUrl: String?,
        val partnerName: String?,
        val partnerInitial: String?,
        val partnerPhotoUrl: String?,
        val togetherText: String,
        val errorInvitePartnerText: String,
        val daysTogether: Int,
        val memoryOfTheDayPhotoUrl: String?
    )
}
