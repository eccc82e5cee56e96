/*
 * Drives a home-screen widget that shows a partner's status fetched from a backend. On each widget
 * update broadcast it reads a token from private shared preferences. With no token it shows a
 * login prompt right away. Otherwise it fetches JSON on a background coroutine and, only if that
 * succeeds, redraws every placed instance. Both render paths build a fresh RemoteViews from one
 * layout, make a tap open MainActivity, and push it to all of this provider's widget ids.
 */
package com.torbeto.couple

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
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

class SimplifiedStatusWidget : AppWidgetProvider() {
    /**
     * All fields are nullable because Gson fills them by JSON key name, and any key absent from
     * the response stays null.
     */
    data class ApiResponse(
        val partnerName: String?,
        val partnerInitial: String?,
        val partnerStatus: String?,
        val partnerPhotoUrl: String?
    );

    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
        // Only the update action starts a fetch. Other widget broadcasts still go through
        // super.onReceive untouched.
        if (context != null && intent != null && intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            fetchStatus(context)
        }
    }


    private fun fetchStatus(context: Context) {
        val sharedPref = context.getSharedPreferences("${context.packageName}.widget", Context.MODE_PRIVATE)
        // A missing widgetToken key is treated as logged out and leads to the login prompt.
        val token = sharedPref.getString("widgetToken", null)

        if (token == null) {
            setNotAuthUI(context)
        } else {
            // The coroutine is not tied to the receiver's lifetime. A null result leaves the
            // widget showing whatever it last displayed.
            GlobalScope.launch(Dispatchers.IO) {
                val response = getPartnerStatusRequest(token)
                Log.d("ANDROID_STATUS_WIDGET", "response: $response")
                if (response != null) {
                    updateUI(context, response)
                }
            }
        }
    }

    /**
     * Returns null for any non-200 code or thrown exception, including bad JSON or a network
     * failure, so callers can treat null as "no update".
     */
    private suspend fun getPartnerStatusRequest(token: String): ApiResponse? {
        return withContext(Dispatchers.IO) {
            val urlString = "${Config.apiUrl}/v1/widget/status"
            var connection: HttpURLConnection? = null
            try {
                val url = URL(urlString)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.setRequestProperty("Authorization", "Bearer $token")

                val responseCode = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = StringBuilder()
                    var line: String?

                    while (reader.readLine().also { line = it } != null) {
                        response.append(line)
                    }
                    reader.close()
                    connection.disconnect()

                    val gson = Gson()
                    return@withContext gson.fromJson(response.toString(), ApiResponse::class.java)
                } else {
                    connection.disconnect()
                    return@withContext null
                }
            } catch (e: Exception) {
                println("Error while fetching partner status: ${e.message}")
                return@withContext null
            } finally {
                // Also runs when an exception is thrown after the connection was opened, so that
                // path closes it too.
                connection?.disconnect()
            }
        }
    }

    private fun updateUI(context: Context, data: ApiResponse) {
        val views = RemoteViews(context.packageName, R.layout.simplified_status_widget)
        val manager = AppWidgetManager.getInstance(context)

        // Naming this class finds every placed instance of the widget. If none are placed, the
        // update loop below does nothing.
        val thisWidget = ComponentName(context.packageName, this::class.java.name)
        val widgetIds = manager.getAppWidgetIds(thisWidget)

        val intent = Intent(context, MainActivity::class.java)
        // On Android 12 and later a PendingIntent must declare its mutability, and FLAG_IMMUTABLE
        // does that here.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, flags)
        views.setOnClickPendingIntent(R.id.root, pendingIntent)

        // A null or empty status falls to the placeholder. For example, a status of "" hides the
        // initial circle and dims the text to half opacity.
        if (data.partnerStatus != null && data.partnerStatus!= "") {
            views.setViewVisibility(R.id.partner_circle, View.VISIBLE)

            views.setTextViewText(R.id.partner_initial, data.partnerInitial)
            views.setTextViewText(R.id.statusText, data.partnerStatus)
            // setFloat calls View.setAlpha on statusText through RemoteViews, so each branch sets
            // the opacity explicitly.
            views.setFloat(R.id.statusText, "setAlpha", 1f)

        } else {
            views.setViewVisibility(R.id.partner_circle, View.GONE)
            views.setTextViewText(R.id.statusText, "No message from your partner...")
            views.setFloat(R.id.statusText, "setAlpha", 0.5f)
        }

        for (widgetId in widgetIds) {
            manager.updateAppWidget(widgetId, views)
        }
    }

    /**
     * Builds the logged-out view on the calling thread without any network access and hides the
     * partner circle.
     */
    private fun setNotAuthUI(context: Context) {
        val views = RemoteViews(context.packageName, R.layout.simplified_status_widget)
        val manager = AppWidgetManager.getInstance(context)

        val thisWidget = ComponentName(context.packageName, this::class.java.name)
        val widgetIds = manager.getAppWidgetIds(thisWidget)

        val intent = Intent(context, MainActivity::class.java)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, flags)
        views.setOnClickPendingIntent(R.id.root, pendingIntent)
        views.setViewVisibility(R.id.partner_circle, View.GONE)
        views.setTextViewText(R.id.statusText, "Login in the app to use the widget.")

        for (widgetId in widgetIds) {
            manager.updateAppWidget(widgetId, views)
        }
    }
}
