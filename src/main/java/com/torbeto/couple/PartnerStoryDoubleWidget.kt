/*
 * Drives a home-screen widget that shows the user's story and the partner's story side by side.
 * Every trigger, whether onUpdate or one of the broadcast actions accepted in onReceive, goes
 * through fetchStory. fetchStory reads a saved token from a private preferences file. Without a
 * token it draws a login prompt right away. With one it starts a background coroutine that runs a
 * GET request, parses the JSON into ApiResponse and rebuilds every placed instance of this widget
 * in updateUI. Image loads in updateUI block that background thread, and each failed load falls
 * back to overlay text or a hidden view instead of stopping the update.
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

// Implementation of App Widget functionality.
class PartnerStoryDoubleWidget : AppWidgetProvider() {

    /**
     * The appWidgetIds argument is not used, because updateUI and setNotAuthUI each look up every
     * id registered for this provider themselves.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        fetchStory(context)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)

        if (context != null && intent != null) {
            // The action is compared as a nullable String, so a null action matches none of the
            // three and nothing is fetched.
            if (intent.action.equals("com.torbeto.couple.action.AUTO_UPDATE") ||
                intent.action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) ||
                intent.action.equals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            ) {
                fetchStory(context)
            }
        }
    }

    /**
     * Reads the token under the key "widgetToken" from the preferences file named packageName +
     * ".widget". A null token leads to the login prompt, drawn synchronously on the caller's
     * thread. Otherwise the request and the redraw run in a GlobalScope coroutine on
     * Dispatchers.IO. A null response (non-200 status or any exception) leaves whatever the widget
     * showed before unchanged.
     */
    private fun fetchStory(context: Context) {
        val sharedPreference = context.getSharedPreferences(
            context.packageName + ".widget",
            Context.MODE_PRIVATE
        )

        val token = sharedPreference.getString("widgetToken", null)

        if (token != null) {
            GlobalScope.launch(Dispatchers.IO) {
                val response = getStoryRequest(token);

                Log.d("Partner story Android widget", "response: $response")

                if(response != null) {
                    updateUI(context, response)
                }
            }
        } else {
            setNotAuthUI(context)
        }
    }

    /**
     * Gson fills these fields by matching JSON keys to the property names. Any key missing from
     * the JSON leaves its property null, or false for hasPartner. updateUI reads only the URL,
     * caption, type, initial and hasPartner fields.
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
        val partnerProfilePhotoFilePath: String?
    )

    /**
     * Returns the parsed response only for HTTP 200. Any other status, network error or parse
     * error gives null. The finally block disconnects on every path, including the ones that
     * already disconnected.
     */
    private suspend fun getStoryRequest(token: String): ApiResponse? {
        return withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                val url =
                    URL("${Config.apiUrl}/v2/widget/partner-story?widgetType=systemMedium")
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.setRequestProperty("Authorization", "Bearer $token")

                // Reading responseCode is what actually sends the request and waits for the status
                // line.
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
                println("Error while fetching days together: ${e.message}")
                return@withContext null
            } finally {
                connection?.disconnect()
            }
        }
    }

    /**
     * Runs on the IO coroutine thread from fetchStory. Each Glide submit().get() blocks until its
     * bitmap is decoded, which must not happen on the main thread.
     */
    private fun updateUI(context: Context, data: ApiResponse) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val widget =
            ComponentName(context.packageName, PartnerStoryDoubleWidget::class.java.name)
        val widgetIds = appWidgetManager.getAppWidgetIds(widget)

        val intent = Intent(context, MainActivity::class.java)

        // One PendingIntent (request code 0) opens MainActivity and is shared by every widget id.
        // FLAG_UPDATE_CURRENT reuses any matching intent already registered, and FLAG_IMMUTABLE
        // keeps receivers from changing it.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        for (widgetId in widgetIds) {

            // A fresh RemoteViews is built for each id and pushed as a full update. Every view
            // this method does not set keeps its state from the layout file.
            val remoteViews = RemoteViews(
                context.packageName,
                R.layout.partner_story_double_widget
            )

            remoteViews.setOnClickPendingIntent(R.id.root, pendingIntent)
            remoteViews.setOnClickPendingIntent(R.id.overlayView, pendingIntent)

            // user story
            remoteViews.setViewVisibility(R.id.overlayView, View.GONE)
            // get() throws if the download or decode fails. The catch then shows the same "no
            // story" text as a null URL, so a broken image never aborts the rest of this widget's
            // update.
            try {
                if (data.userImageUrl == null) {
                    remoteViews.setViewVisibility(R.id.userOverlayView, View.VISIBLE)
                    remoteViews.setTextViewText(
                        R.id.userOverlayText,
                        "Your don't have any story"
                    )

                } else {
                    // The bitmap is requested at a 500 by 500 target size.
                    val userImage = Glide.with(context)
                        .asBitmap()
                        .load(data.userImageUrl)
                        .submit(500, 500)

                    // Hides the overlay only after the bitmap request is built, so a later failure
                    // in get() is still caught and turns the overlay back on.
                    remoteViews.setViewVisibility(R.id.userOverlayView, View.GONE)
                    remoteViews.setImageViewBitmap(R.id.user_story_image, userImage.get())
                }
            } catch (_: Exception) {
                remoteViews.setViewVisibility(R.id.userOverlayView, View.VISIBLE)
                remoteViews.setTextViewText(
                    R.id.userOverlayText,
                    "Your don't have any story"
                )
            }

            // The play icon shows only when the type is exactly "video". A null or any other value
            // hides it.
            remoteViews.setViewVisibility(
                R.id.user_story_play_icon,
                if (data.userStoryType == "video") View.VISIBLE else View.GONE
            )
            // A null caption is still passed as text, but the next call hides the title in that
            // case.
            remoteViews.setTextViewText(R.id.user_story_title, data.userCaption)
            remoteViews.setViewVisibility(
                R.id.user_story_title,
                if (data.userCaption != null) View.VISIBLE else View.GONE
            )

            // The avatar circle depends on the caption, not on the photo. With caption null the
            // circle is hidden and neither the initial nor the profile photo is set or loaded.
            remoteViews.setViewVisibility(
                R.id.user_circle,
                if (data.userCaption != null) View.VISIBLE else View.GONE
            )

            if (data.userCaption != null) {

                // When the initial is null, the text view keeps its layout default.
                if (data.userInitial != null) {
                    remoteViews.setTextViewText(
                        R.id.userInitial,
                        data.userInitial
                    )
                }

                // A null photo URL or a failed load hides the profile image. Only a successful
                // load makes it visible.
                try {
                    if (data.userProfilePhotoUrl == null) {
                        remoteViews.setViewVisibility(
                            R.id.user_profile_image,
                            View.GONE
                        )
                    } else {
                        // Loads at 250 by 250 and crops to a circle before the bitmap is handed to
                        // RemoteViews.
                        val userProfileImage = Glide.with(context)
                            .asBitmap()
                            .load(data.userProfilePhotoUrl)
                            .transform(CircleCrop())
                            .submit(250, 250)

                        remoteViews.setViewVisibility(
                            R.id.user_profile_image,
                            View.VISIBLE
                        )
                        remoteViews.setImageViewBitmap(
                            R.id.user_profile_image,
                            userProfileImage.get()
                        )
                    }
                } catch (e: Exception) {
                    remoteViews.setViewVisibility(
                        R.id.user_profile_image,
                        View.GONE
                    )
                    // A failed photo load is logged with the exception; the story part of the
                    // widget is still updated.
                    Log.d("ANDROID_STORY_DOUBLE_WIDGET", "Failed to load user profile photo", e)
                }
            }

            // With hasPartner true, the partner half repeats the user logic against the partner
            // fields and partner view ids.
            if (data.hasPartner) {

                // The overlay starts hidden, and the branches below may set it back to visible. On
                // the same view, the last visibility call wins.
                remoteViews.setViewVisibility(R.id.partnerOverlayView, View.GONE)
                try {
                    if (data.partnerImageUrl == null) {
                        remoteViews.setViewVisibility(R.id.partnerOverlayView, View.VISIBLE)
                        remoteViews.setTextViewText(
                            R.id.partnerOverlayText,
                            "Your partner doesn't have any story"
                        )

                    } else {
                        val partnerImage = Glide.with(context)
                            .asBitmap()
                            .load(data.partnerImageUrl)
                            .submit(500, 500)

                        remoteViews.setViewVisibility(R.id.partnerOverlayView, View.GONE)
                        remoteViews.setImageViewBitmap(
                            R.id.partner_story_image,
                            partnerImage.get()
                        )
                    }
                } catch (_: Exception) {
                    remoteViews.setViewVisibility(R.id.partnerOverlayView, View.VISIBLE)
                    remoteViews.setTextViewText(
                        R.id.partnerOverlayText,
                        "Your partner doesn't have any story"
                    )
                }

                // Like the user side, the partner play icon shows only when the type is exactly
                // "video".
                remoteViews.setViewVisibility(
                    R.id.partner_story_play_icon,
                    if (data.partnerStoryType == "video") View.VISIBLE else View.GONE
                )
                remoteViews.setTextViewText(R.id.partner_story_title, data.partnerCaption)
                remoteViews.setViewVisibility(
                    R.id.partner_story_title,
                    if (data.partnerCaption != null) View.VISIBLE else View.GONE
                )

                remoteViews.setViewVisibility(
                    R.id.partner_circle,
                    if (data.partnerCaption != null) View.VISIBLE else View.GONE
                )

                // The partner initial and profile photo are set only when partnerCaption is not
                // null, as on the user side.
                if (data.partnerCaption != null) {

                    if (data.partnerInitial != null) {
                        remoteViews.setTextViewText(
                            R.id.partner_initial,
                            data.partnerInitial
                        )
                    }

                    try {
                        if (data.partnerProfilePhotoUrl == null) {
                            remoteViews.setViewVisibility(
                                R.id.partner_profile_image,
                                View.GONE
                            )
                        } else {
                            val partnerProfileImage = Glide.with(context)
                                .asBitmap()
                                .load(data.partnerProfilePhotoUrl)
                                .transform(CircleCrop())
                                .submit(250, 250)

                            remoteViews.setViewVisibility(
                                R.id.partner_profile_image,
                                View.VISIBLE
                            )
                            remoteViews.setImageViewBitmap(
                                R.id.partner_profile_image,
                                partnerProfileImage.get()
                            )
                        }
                    } catch (e: Exception) {
                        remoteViews.setViewVisibility(
                            R.id.partner_profile_image,
                            View.GONE
                        )
                        Log.d("ANDROID_STORY_DOUBLE_WIDGET", "Failed to load partner profile photo", e)
                    }
                }

            } else {
                // With no partner, only the partner overlay and its text are set. Partner image,
                // title, icon and circle views keep their layout defaults.
                remoteViews.setViewVisibility(R.id.partnerOverlayView, View.VISIBLE)
                remoteViews.setTextViewText(
                    R.id.partnerOverlayText,
                    "You don't have a partner."
                )
            }

            // Pushing the full RemoteViews replaces this instance's previous views entirely.
            appWidgetManager.updateAppWidget(widgetId, remoteViews)
        }
    }

    /**
     * Runs on whatever thread called fetchStory and does no network work, so the login prompt
     * appears at once for every placed instance.
     */
    private fun setNotAuthUI(context: Context) {
        val intent = Intent(context, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val appWidgetManager = AppWidgetManager.getInstance(context)
        val widget =
            ComponentName(context.packageName, PartnerStoryDoubleWidget::class.java.name)
        val widgetIds = appWidgetManager.getAppWidgetIds(widget)

        for (widgetId in widgetIds) {

            val remoteViews = RemoteViews(
                context.packageName,
                R.layout.partner_story_double_widget
            )

            remoteViews.setOnClickPendingIntent(R.id.root, pendingIntent)
            remoteViews.setOnClickPendingIntent(R.id.overlayView, pendingIntent)
            // Only the full overlay and its text are set. Tapping either the root or the overlay
            // opens MainActivity, where the user can log in so that a token gets saved.
            remoteViews.setViewVisibility(R.id.overlayView, View.VISIBLE)
            remoteViews.setTextViewText(R.id.overlayText, "Login in the app to use the widget.")

            appWidgetManager.updateAppWidget(widgetId, remoteViews)
        }
    }
}
