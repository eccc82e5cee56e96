/*
 * Drives a home-screen widget that shows how many days a couple has been together, with both
 * partners' avatars and, on wider instances, a memory-of-the-day photo. Refreshes come from the
 * standard widget broadcasts or a custom auto-update action, and each one first reads a token from
 * the app's private ".widget" preferences. With no token, every instance gets a sign-in prompt;
 * otherwise a background coroutine fetches JSON with that token and parses it with Gson into
 * ApiResponse. updateUI then builds RemoteViews for each instance, loading images synchronously
 * through Glide, and pushes them to AppWidgetManager.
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

class NumberOfDaysWidget : AppWidgetProvider() {

    /**
     * Gson fills these properties by matching their names to the JSON keys, so renaming one breaks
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
        val memoryOfTheDayPhotoUrl: String?,
        val memoryOfTheDayTitle: String?
    )

    /**
     * The passed ids are not used, because updateUI and setNotAuthUI look up every instance of
     * this provider themselves.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        fetchNumberOfDays(context)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)

        // Without a context there are no preferences or AppWidgetManager to reach, so the
        // broadcast is dropped.
        if (context == null) return

        // The custom action string must match exactly what its sender uses; other actions get only
        // the base class handling above.
        when (intent?.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE,
            AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED,
            "com.torbeto.couple.action.AUTO_UPDATE" -> fetchNumberOfDays(context)
        }
    }

    /**
     * The stored token decides between two paths: the offline sign-in prompt, or a network fetch
     * followed by a full redraw.
     */
    private fun fetchNumberOfDays(context: Context) {
        val sharedPref = context.getSharedPreferences(
            context.packageName + ".widget",
            Context.MODE_PRIVATE
        )
        // This token is only read here and is never written by this class.
        val token = sharedPref.getString("widgetToken", null)

        if (token == null) {
            // no token, user is not authenticated
            setNotAuthUI(context)
            return
        }

        // Both the request and updateUI run on this IO thread, since Glide's future get() calls
        // block. A null result leaves the widgets showing their previous content.
        GlobalScope.launch(Dispatchers.IO) {
            val data = getDaysTogetherRequest(token)
            data?.let {
                updateUI(context, it)
            }
        }
    }

    /**
     * Returns the parsed body only for HTTP 200. Any other status code or any thrown exception
     * yields null, which the caller treats as "don't redraw".
     */
    private suspend fun getDaysTogetherRequest(token: String): ApiResponse? {
        return withContext(Dispatchers.IO) {
            val apiUrl = "${Config.apiUrl}/v1/widget/days-together"

            var connection: HttpURLConnection? = null
            try {
                val url = URL(apiUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.setRequestProperty("Authorization", "Bearer $token")

                // Reading responseCode sends the request and waits for the status line.
                val responseCode = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Read the response from the server
                    val inputStream = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = StringBuilder()
                    var line: String?

                    while (inputStream.readLine().also { line = it } != null) {
                        response.append(line)
                    }
                    inputStream.close()
                    // The connection is released on both the success and non-200 paths, and by the
                    // finally below on the catch path.
                    connection.disconnect()

                    val gson = Gson()
                    // Malformed JSON throws here, and the catch below turns that into a null
                    // result.
                    val data = gson.fromJson(response.toString(), ApiResponse::class.java)

                    return@withContext data
                } else {
                    connection.disconnect()
                    return@withContext null
                }
            } catch (e: Exception) {
                println("Error while fetching days together: ${e.message}")
                return@withContext null
            } finally {
                connection?.disconnect()
            }
        }
    }

    /**
     * Renders one ApiResponse onto every instance of this widget, choosing a layout per instance
     * from its reported minimum width.
     */
    private fun updateUI(context: Context, data: ApiResponse) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val widgetComponent = ComponentName(context.packageName, NumberOfDaysWidget::class.java.name)
        val widgetIds = appWidgetManager.getAppWidgetIds(widgetComponent)

        // The same intent and request code 0 give one shared PendingIntent for every instance and
        // for setNotAuthUI. FLAG_UPDATE_CURRENT keeps reusing it.
        val pendingIntent = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        for (appWidgetId in widgetIds) {
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            // The minimum width is in dp. For example, 250 selects the small layout and 350 the
            // medium one. A missing option reads as 0, which also selects the small layout.
            val isSmallWidget = minWidth <= 320

            val widgetLayout = if (isSmallWidget) {
                R.layout.number_of_days_widget
            } else {
                R.layout.number_of_days_medium_widget
            }

            val widgetLayoutComponent = RemoteViews(context.packageName, widgetLayout)
            widgetLayoutComponent.setOnClickPendingIntent(R.id.root, pendingIntent)
            widgetLayoutComponent.setOnClickPendingIntent(R.id.overlayView, pendingIntent)
            // The overlay carries the sign-in prompt, so it is hidden explicitly to let the data
            // show through.
            widgetLayoutComponent.setViewVisibility(R.id.overlayView, View.GONE)

            try {
                // The photo is circle-cropped to 250x250 and fetched with a blocking get().
                // Visibility is set before get(), so if it throws, the catch resets it to the
                // initial-letter fallback.
                if (!data.userPhotoUrl.isNullOrEmpty()) {
                    val futureTarget = Glide.with(context)
                        .asBitmap()
                        .load(data.userPhotoUrl)
                        .circleCrop()
                        .submit(250, 250)

                    widgetLayoutComponent.setViewVisibility(R.id.userImage, View.VISIBLE)
                    widgetLayoutComponent.setViewVisibility(R.id.userInitialText, View.GONE)
                    widgetLayoutComponent.setImageViewBitmap(R.id.userImage, futureTarget.get())
                } else {
                    widgetLayoutComponent.setViewVisibility(R.id.userImage, View.GONE)
                    widgetLayoutComponent.setViewVisibility(R.id.userInitialText, View.VISIBLE)
                    widgetLayoutComponent.setTextViewText(R.id.userInitialText, data.userInitial)
                }
            } catch (e: Exception) {
                widgetLayoutComponent.setViewVisibility(R.id.userImage, View.GONE)
                widgetLayoutComponent.setViewVisibility(R.id.userInitialText, View.VISIBLE)
                widgetLayoutComponent.setTextViewText(R.id.userInitialText, data.userInitial)
            }

            try {
                // Three-way fallback for the partner: photo first, else the initial letter, else
                // the default person icon. The outer catch also falls back to the icon.
                if (!data.partnerPhotoUrl.isNullOrEmpty()) {
                    // load the photo or fallback to initial or default partner icon
                    try {
                        val futureTarget = Glide.with(context)
                            .asBitmap()
                            .load(data.partnerPhotoUrl)
                            .circleCrop()
                            .submit(250, 250)

                        widgetLayoutComponent.setViewVisibility(R.id.partnerImage, View.VISIBLE)
                        widgetLayoutComponent.setViewVisibility(R.id.partnerInitialText, View.GONE)
                        widgetLayoutComponent.setImageViewBitmap(R.id.partnerImage, futureTarget.get())
                    } catch (e: Exception) {
                        // A failed photo load falls back the same way as having no URL: the
                        // initial letter if there is one, otherwise the icon.
                        if (data.partnerInitial.isNullOrEmpty()) {
                            widgetLayoutComponent.setImageViewResource(R.id.partnerImage, R.drawable.user_fill_icon)
                            widgetLayoutComponent.setViewVisibility(R.id.partnerImage, View.VISIBLE)
                            widgetLayoutComponent.setViewVisibility(R.id.partnerInitialText, View.GONE)
                        } else {
                            widgetLayoutComponent.setViewVisibility(R.id.partnerImage, View.GONE)
                            widgetLayoutComponent.setViewVisibility(R.id.partnerInitialText, View.VISIBLE)
                            widgetLayoutComponent.setTextViewText(R.id.partnerInitialText, data.partnerInitial)
                        }
                    }
                } else if (data.partnerInitial.isNullOrEmpty()) {
                    widgetLayoutComponent.setImageViewResource(R.id.partnerImage, R.drawable.user_fill_icon)
                    widgetLayoutComponent.setViewVisibility(R.id.partnerImage, View.VISIBLE)
                    widgetLayoutComponent.setViewVisibility(R.id.partnerInitialText, View.GONE)
                } else {
                    widgetLayoutComponent.setViewVisibility(R.id.partnerImage, View.GONE)
                    widgetLayoutComponent.setViewVisibility(R.id.partnerInitialText, View.VISIBLE)
                    widgetLayoutComponent.setTextViewText(R.id.partnerInitialText, data.partnerInitial)
                }
            } catch (e: Exception) {
                widgetLayoutComponent.setImageViewResource(R.id.partnerImage, R.drawable.user_fill_icon)
                widgetLayoutComponent.setViewVisibility(R.id.partnerImage, View.VISIBLE)
                widgetLayoutComponent.setViewVisibility(R.id.partnerInitialText, View.GONE)
            }

            // For example, daysTogether = 365 shows "365 days".
            widgetLayoutComponent.setTextViewText(R.id.daysTogetherText, "${data.daysTogether} days")
            widgetLayoutComponent.setTextViewText(R.id.togetherText, "together")

            // Only the medium layout has the memory views, so they are touched only on this path.
            if (!isSmallWidget) {
                // configure medium widget
                if (data.memoryOfTheDayPhotoUrl != null) {
                    widgetLayoutComponent.setViewVisibility(R.id.placeholder_text, View.GONE)
                    widgetLayoutComponent.setViewVisibility(R.id.memory_image, View.VISIBLE)
                    widgetLayoutComponent.setViewVisibility(R.id.memory_title_container, View.VISIBLE)

                    // loadMemoryImage handles its own errors, so the title below is still set when
                    // the image fails.
                    loadMemoryImage(context, data.memoryOfTheDayPhotoUrl, widgetLayoutComponent)
                    widgetLayoutComponent.setTextViewText(R.id.memory_title, data.memoryOfTheDayTitle)
                } else {
                    widgetLayoutComponent.setViewVisibility(R.id.memory_image, View.GONE)
                    widgetLayoutComponent.setViewVisibility(R.id.memory_title_container, View.GONE)
                    widgetLayoutComponent.setViewVisibility(R.id.placeholder_text, View.VISIBLE)
                }
            }

            appWidgetManager.updateAppWidget(appWidgetId, widgetLayoutComponent)
        }
    }

    /**
     * Blocks until a 300x250 bitmap is ready, without cropping. On failure it only logs, leaving
     * memory_image visible with no new bitmap.
     */
    private fun loadMemoryImage(context: Context, url: String, remoteViews: RemoteViews) {
        val futureTarget = Glide.with(context)
            .asBitmap()
            .load(url)
            .submit(300, 250)

        try {
            val bitmap = futureTarget.get()
            remoteViews.setImageViewBitmap(R.id.memory_image, bitmap)
        } catch (e: Exception) {
            Log.e("Widget", "Error loading memory image", e)
        }
    }

    /**
     * Makes no network call, so it runs directly on the caller's thread. Tapping any instance
     * opens MainActivity to sign in.
     */
    private fun setNotAuthUI(context: Context) {
        val pendingIntent = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val appWidgetManager = AppWidgetManager.getInstance(context)
        val widgetComponent = ComponentName(context.packageName, NumberOfDaysWidget::class.java.name)
        val widgetIds = appWidgetManager.getAppWidgetIds(widgetComponent)

        for (appWidgetId in widgetIds) {
            // check widget's size to determine which layout to use
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)

            // determine whether to use simplified or full layout based on size
            val isSmallWidget = minWidth <= 120 || minHeight <= 120
            val widgetLayout = if (isSmallWidget) {
                R.layout.simplified_number_of_days_widget
            } else {
                R.layout.number_of_days_widget
            }

            val widgetLayoutComponent = RemoteViews(context.packageName, widgetLayout)
            widgetLayoutComponent.setOnClickPendingIntent(R.id.root, pendingIntent)
            widgetLayoutComponent.setOnClickPendingIntent(R.id.overlayView, pendingIntent)

            if (isSmallWidget) {
                // The simplified layout has no room for the prompt text, so only "?" replaces the
                // count.
                widgetLayoutComponent.setTextViewText(R.id.daysTogetherText, "?")
            } else {
                widgetLayoutComponent.setViewVisibility(R.id.overlayView, View.VISIBLE)
                widgetLayoutComponent.setTextViewText(R.id.overlayText, "Login in the app to use the widget.")
            }

            appWidgetManager.updateAppWidget(appWidgetId, widgetLayoutComponent)
        }
    }
}
