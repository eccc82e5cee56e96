/*
 * Shows the partner's status message and photo or initial in a home-screen widget. Update
 * broadcasts, size changes and a custom auto-update action all lead to fetchStatus. fetchStatus
 * reads a stored token: with no token it draws a login overlay, and with one it calls the status
 * endpoint on a background coroutine. The JSON reply is parsed with Gson into ApiResponse, and
 * every instance is redrawn. Each instance picks a small or large layout from its minimum width,
 * and tapping any instance opens MainActivity.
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
import com.bumptech.glide.Glide
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StatusWidget : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // appWidgetIds is ignored because the redraw methods look up every instance of this
        // provider themselves.
        fetchStatus(context)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
        // Both arguments are nullable in this override, so a null context or intent ends handling
        // after the base class has dispatched the broadcast.
        if (context == null || intent == null) return

        // Kotlin's equals on a nullable String returns false for a null action, so an intent
        // without an action starts no fetch.
        if (intent.action.equals("com.torbeto.couple.action.AUTO_UPDATE") ||
            intent.action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) ||
            intent.action.equals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
        ) {
            fetchStatus(context)
        }
    }

    private fun fetchStatus(context: Context) {
        val prefs = context.getSharedPreferences("${context.packageName}.widget", Context.MODE_PRIVATE)
        // The token stored under widgetToken decides the path: null shows the login overlay, and
        // any other value triggers a network fetch.
        val token = prefs.getString("widgetToken", null)
        if (token != null) {
            // The coroutine is not tied to this receiver's lifetime, and updateUI then runs on an
            // IO thread, which the blocking image load further down relies on.
            GlobalScope.launch(Dispatchers.IO) {
                val res = getPartnerStatusRequest(token)
                Log.d("ANDROID_STATUS_WIDGET", "response: $res")
                // A null result means a non-200 code or a thrown exception, so the widget keeps
                // whatever it last showed.
                if (res != null) {
                    updateUI(context, res)
                }
            }
        } else {
            setNotAuthUI(context)
        }
    }

    /**
     * Returns the parsed body only for HTTP 200 and null for any other code or exception.
     */
    private suspend fun getPartnerStatusRequest(token: String): ApiResponse? {
        return withContext(Dispatchers.IO) {
            val apiUrl = "${Config.apiUrl}/v1/widget/status"
            var connection: HttpURLConnection? = null
            try {
                val url = URL(apiUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.setRequestProperty("Authorization", "Bearer $token")

                val responseCode = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val inputStream = connection.inputStream
                    val reader = BufferedReader(InputStreamReader(inputStream))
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
                }
            } catch (e: Exception) {
                println("Error while fetching partner status: ${e.message}")
            } finally {
                connection?.disconnect()
            }
            // Reached after a non-200 response or a caught exception.
            return@withContext null
        }
    }

    private fun updateUI(context: Context, data: ApiResponse) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // this::class.java is the runtime class, so the lookup finds the instances registered for
        // this provider.
        val thisWidget = ComponentName(context, this::class.java)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)

        val intent = Intent(context, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent to every instance.
        // Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        for (appWidgetId in appWidgetIds) {
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            // A minimum width of 200 picks status_widget and 300 picks status_large_widget; a
            // missing option reads as 0, so it picks the small layout.
            val layout = if (minWidth <= 240) {
                R.layout.status_widget
            } else {
                R.layout.status_large_widget
            }

            val views = RemoteViews(context.packageName, layout)
            views.setOnClickPendingIntent(R.id.root, pendingIntent)
            views.setOnClickPendingIntent(R.id.overlayView, pendingIntent)
            // Hides the login overlay that setNotAuthUI makes visible.
            views.setViewVisibility(R.id.overlayView, View.GONE)

            try {
                if (data.partnerPhotoUrl == null) {
                    views.setViewVisibility(R.id.partnerImage, View.GONE)
                    views.setViewVisibility(R.id.partnerInitialText, View.VISIBLE)
                    views.setTextViewText(R.id.partnerInitialText, data.partnerInitial)
                } else {
                    // circleCrop returns a round bitmap, and submit(250, 250) starts the load off
                    // this thread and returns a future.
                    val future = Glide.with(context)
                        .asBitmap()
                        .load(data.partnerPhotoUrl)
                        .circleCrop()
                        .submit(250, 250)
                    views.setViewVisibility(R.id.partnerInitialText, View.GONE)
                    views.setViewVisibility(R.id.partnerImage, View.VISIBLE)
                    // future.get() blocks until Glide finishes loading. This is bearable only
                    // because updateUI runs on the IO coroutine started in fetchStatus. A load
                    // failure throws into the catch below, which shows the initial instead.
                    views.setImageViewBitmap(R.id.partnerImage, future.get())
                }
            } catch (e: Exception) {
                views.setViewVisibility(R.id.partnerImage, View.GONE)
                views.setViewVisibility(R.id.partnerInitialText, View.VISIBLE)
                views.setTextViewText(R.id.partnerInitialText, data.partnerInitial)
            }


            // Both null and "" count as no status: partner_circle is hidden and a placeholder text
            // is shown at half opacity.
            if (data.partnerStatus != null && data.partnerStatus != "") {
                views.setViewVisibility(R.id.partner_circle, View.VISIBLE)
                views.setTextViewText(R.id.statusText, data.partnerStatus)
                views.setFloat(R.id.statusText, "setAlpha", 1F)
            } else {
                views.setViewVisibility(R.id.partner_circle, View.GONE)
                views.setTextViewText(R.id.statusText, "No message from your partner...")
                views.setFloat(R.id.statusText, "setAlpha", 0.5F)
            }

            // Each instance gets its own RemoteViews, because its layout depends on its width.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    private fun setNotAuthUI(context: Context) {
        // Always uses the small layout, whatever the width, and one RemoteViews is shared by all
        // instances.
        val views = RemoteViews(context.packageName, R.layout.status_widget)

        val appWidgetManager = AppWidgetManager.getInstance(context)
        val thisWidget = ComponentName(context, this::class.java)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)

        val intent = Intent(context, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        views.setOnClickPendingIntent(R.id.root, pendingIntent)
        views.setOnClickPendingIntent(R.id.overlayView, pendingIntent)
        views.setViewVisibility(R.id.overlayView, View.VISIBLE)
        views.setTextViewText(R.id.overlayText, "Login in the app to use the widget.")

        for (appWidgetId in appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * Gson fills these fields by JSON key name; a key that is missing leaves its field null.
     */
    data class ApiResponse(
        val partnerName: String?,
        val partnerInitial: String?,
        val partnerStatus: String?,
        val partnerPhotoUrl: String?,
    )
}
