/*
 * Renders a home-screen widget showing the partner's latest story image, caption and profile
 * photo, or an overlay message when the user is signed out, has no partner, or the partner has no
 * story. Update broadcasts reach fetchStory, which reads a token from the widget's shared
 * preferences. Without a token, setNotAuthUI draws a login prompt. With one, a background
 * coroutine calls getStoryRequest and hands the parsed ApiResponse to updateUI. Both drawing
 * methods build a new RemoteViews from one layout for every instance of this provider, and taps on
 * the root or overlay open MainActivity.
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
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PartnerStoryWidget : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // appWidgetIds is ignored because updateUI and setNotAuthUI look up every instance of this
        // provider themselves.
        fetchStory(context)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // super runs first so AppWidgetProvider still dispatches standard actions, which means an
        // ACTION_APPWIDGET_UPDATE carrying widget ids reaches fetchStory both through onUpdate and
        // through the check below.
        super.onReceive(context, intent)
        if (context == null || intent == null) return;
        // Besides normal updates, the app's own AUTO_UPDATE action and options changes such as a
        // resize also trigger a refresh.
        if (intent.action == "com.torbeto.couple.action.AUTO_UPDATE" ||
            intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE ||
            intent.action == AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED) {
            fetchStory(context)
        }
    }

    /**
     * Gson fills these fields from the JSON body by name, so a key that is missing stays null, and
     * a missing hasPartner reads as false. updateUI reads only hasPartner and the partner image,
     * caption, story type, initial and profile photo URL.
     */
    data class ApiResponse(
        val hasPartner: Boolean,
        val userImageFilePath: String?,
        val userImageUrl: String?,
        val userCaption: String?,
        val userStoryType: String?,
        val partnerImageFilePath: String?,
        val partnerImageUrl: String?,
        val partnerCaption: String?,
        val partnerStoryType: String?,
        val userInitial: String?,
        val userProfilePhotoUrl: String?,
        val userProfilePhotoFilePath: String?,
        val partnerInitial: String?,
        val partnerProfilePhotoUrl: String?,
        val partnerProfilePhotoFilePath: String?,
    )

    private fun fetchStory(context: Context) {
        val sharedPreferences =
            context.getSharedPreferences(context.packageName + ".widget", Context.MODE_PRIVATE)
        /**
         * A missing token is the only case that shows the login prompt, and it makes no network
         * request.
         */
        val token = sharedPreferences.getString("widgetToken", null)
        if (token == null) {
            setNotAuthUI(context)
        } else {
            // Runs on the IO dispatcher because both the HTTP call and the blocking Glide get()
            // calls in updateUI would stall the main thread, and onReceive returns before this
            // coroutine finishes.
            GlobalScope.launch(Dispatchers.IO) {
                // do network request in background thread
                val response = getStoryRequest(token)
                Log.d("Partner story Android widget", "response: ${response}")
                // A null response leaves every widget showing whatever it last displayed.
                if (response != null) updateUI(context, response);
            }
        }
    }

    private suspend fun getStoryRequest(token: String): ApiResponse? =
        withContext(Dispatchers.IO) {
            val apiUrl = Config.apiUrl + "/v2/widget/partner-story?widgetType=systemSmall"
            var connection: HttpURLConnection? = null
            try {
                val url = URL(apiUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // The stored token is sent as a Bearer credential, and no other request header or
                // body is added.
                connection.setRequestProperty("Authorization", "Bearer $token")

                // Only status 200 is parsed. Any other status, such as 401 or 500, yields null.
                return@withContext if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        response.append(line)
                    }
                    reader.close()
                    connection.disconnect()
                    // Malformed JSON makes Gson throw, and the catch below turns that into null.
                    Gson().fromJson(response.toString(), ApiResponse::class.java)
                } else {
                    connection.disconnect()
                    return@withContext null
                }
            } catch (e: Exception) {
                // Any failure, such as a malformed URL, an I/O error or a parse error, is reported
                // as null rather than thrown to the coroutine.
                println("Error while fetching days together: ${e.message}")
                return@withContext null
            } finally {
                // Runs on every path, so the connection is released even when an exception skips
                // the disconnect calls above.
                connection?.disconnect()
            }
        }

    private fun updateUI(context: Context, data: ApiResponse) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Building the ComponentName from this class's name selects every placed instance of this
        // provider.
        val appWidgetIds: IntArray = appWidgetManager.getAppWidgetIds(
            ComponentName(
                context, javaClass.getName()
            )
        )
        // The same request code and intent are used in setNotAuthUI, so FLAG_UPDATE_CURRENT reuses
        // one PendingIntent that opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        );

        for (appWidgetId in appWidgetIds) {
            // Each update replaces the whole widget view, so any view not set below falls back to
            // its layout default.
            val views = RemoteViews(
                context.packageName,
                R.layout.partner_story_medium_widget
            )
            views.setOnClickPendingIntent(R.id.root, pendingIntent);
            views.setOnClickPendingIntent(R.id.overlayView, pendingIntent);

            if (data.hasPartner) {
                // Starts with the overlay hidden and shows it again only when no story image can
                // be shown.
                views.setViewVisibility(R.id.overlayView, View.GONE);
                try {
                    if (data.partnerImageUrl == null) {
                        views.setViewVisibility(R.id.overlayView, View.VISIBLE)
                        views.setTextViewText(R.id.overlayText, "Your partner doesn't have any story")
                    } else {
                        // download image synchronously
                        val futureTarget = Glide.with(context)
                            .asBitmap()
                            .load(data.partnerImageUrl)
                            .submit(500, 500)
                        views.setViewVisibility(R.id.overlayView, View.GONE);
                        // get() blocks until Glide has decoded the image at 500 by 500. A failed
                        // load throws, and the catch shows the same no-story overlay as a null
                        // URL.
                        views.setImageViewBitmap(R.id.story_image, futureTarget.get())
                    }
                } catch (e: Exception) {
                    views.setViewVisibility(R.id.overlayView, View.VISIBLE)
                    views.setTextViewText(R.id.overlayText, "Your partner doesn't have any story")
                }

                // The play icon appears only when the story type is exactly "video".
                views.setViewVisibility(
                    R.id.partner_story_play_icon,
                    if (data.partnerStoryType == "video") View.VISIBLE else View.GONE
                )

                views.setTextViewText(
                    R.id.partner_story_title,
                    data.partnerCaption,
                )

                // Caption presence controls both the title and the partner circle. For example, a
                // null caption hides both and skips the profile photo download.
                val partnerCircleVisibility =
                    if (data.partnerCaption != null) View.VISIBLE else View.GONE
                views.setViewVisibility(R.id.partner_story_title, partnerCircleVisibility)
                views.setViewVisibility(R.id.partner_circle, partnerCircleVisibility)

                if (data.partnerCaption != null) {
                    if (data.partnerInitial != null) {
                        // When the initial is null, the text view keeps its layout default.
                        views.setTextViewText(R.id.partner_initial, data.partnerInitial)
                    }

                    try {
                        if (data.partnerProfilePhotoUrl == null) {
                            views.setViewVisibility(R.id.partner_profile_image, View.GONE)
                        } else {
                            // download image synchronously
                            val futureTarget = Glide.with(context)
                                .asBitmap()
                                .load(data.partnerProfilePhotoUrl)
                                .transform(CircleCrop())
                                .submit(250, 250)
                            views.setViewVisibility(R.id.partner_profile_image, View.VISIBLE);
                            // Blocks for a 250 by 250 circle-cropped bitmap. On failure, the catch
                            // hides the image and logs the error.
                            views.setImageViewBitmap(R.id.partner_profile_image, futureTarget.get())
                        }
                    } catch (e: Exception) {
                        views.setViewVisibility(R.id.partner_profile_image, View.GONE)
                        Log.d("ANDROID_PARTNER_WIDGET","Failed to load partner profile photo", e)
                    }
                }
            } else {
                // With no partner, only the overlay message is set, and the story views keep their
                // layout defaults.
                views.setViewVisibility(R.id.overlayView, View.VISIBLE);
                views.setTextViewText(R.id.overlayText, "You don't have a partner.");
            }
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    private fun setNotAuthUI(context: Context) {
        // The login prompt uses the same layout and tap target as updateUI but only shows the
        // overlay text.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        );

        val appWidgetManager = AppWidgetManager.getInstance(context)
        val appWidgetIds: IntArray = appWidgetManager.getAppWidgetIds(
            ComponentName(
                context, javaClass.getName()
            )
        )

        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(
                context.packageName,
                R.layout.partner_story_medium_widget
            )
            views.setOnClickPendingIntent(R.id.root, pendingIntent);
            views.setOnClickPendingIntent(R.id.overlayView, pendingIntent);
            views.setViewVisibility(R.id.overlayView, View.VISIBLE);
            views.setTextViewText(R.id.overlayText, "Login in the app to use the widget.");
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
