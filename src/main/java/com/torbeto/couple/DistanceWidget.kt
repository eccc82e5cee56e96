/*
 * Keeps a home-screen widget showing the distance between the signed-in user and their partner.
 * Every refresh goes through updateLocation, which reads the widget token from a private
 * preferences file and checks location permission and providers. It then asks the fused location
 * client for the last known position and sends a PUT request with it to the server. The JSON reply
 * is parsed into ApiResponse, and updateUI draws every placed instance from that data, choosing a
 * layout by widget width. Periodic refreshes are scheduled through WidgetNotification when the
 * first widget is added and cleared when the last one goes away.
 */
package com.torbeto.couple

import android.Manifest
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.ActivityCompat
import com.bumptech.glide.Glide
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DistanceWidget : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // There may be multiple widgets active, so update all of them
        updateLocation(context)
    }

    /**
     * Runs when the first instance of this widget is placed, so it draws the widget at once and
     * only then starts the periodic refresh.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)

        Log.d("ANDROID_DISTANCE_WIDGET", "onEnabled")

        updateLocation(context)

        WidgetNotification.scheduleWidgetUpdate(context, DistanceWidget::class.java)
    }

    /**
     * Runs when the last instance is removed, so the scheduled refresh is no longer needed.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)

        WidgetNotification.clearWidgetUpdate(context, DistanceWidget::class.java)
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
        
        // The deleted ids are already gone, so the refresh stops only with the last widget.
        if (context != null &&
            AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, DistanceWidget::class.java)).isEmpty()) {
            WidgetNotification.clearWidgetUpdate(context, DistanceWidget::class.java)
        }
    }

    /**
     * super.onReceive first routes the standard widget broadcasts to the lifecycle callbacks
     * above. Only the custom auto-update action, update requests and option changes (such as a
     * resize, which can change the chosen layout) then trigger another fetch and redraw.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)

        Log.d("ANDROID_DISTANCE_WIDGET", "onReceive ACTION: ${intent?.action}")

        if (context != null && intent != null && (intent.action == "com.torbeto.couple.action.AUTO_UPDATE" || 
            intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE ||
            intent.action == AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)) {
            updateLocation(context)
        }
    }

    /**
     * Counts location as on if either the GPS or the network provider is enabled. Either one lets
     * the fused client produce a position.
     */
    private fun isLocationEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
               locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Without a token, no request is made and every instance shows the login prompt. With a token,
     * a request is always sent. When permission is missing or location is off, it carries null
     * coordinates, so the server still returns texts and partner data, and updateUI can show the
     * matching message. Both flags are passed on so updateUI can choose between its two location
     * errors.
     */
    private fun updateLocation(context: Context) {
        val sharedPreferences: SharedPreferences = context.getSharedPreferences("${context.packageName}.widget", Context.MODE_PRIVATE)
        val widgetToken: String? = sharedPreferences.getString("widgetToken", null)

        val hasLocationPermission = ActivityCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val hasLocationOn = isLocationEnabled(context)

        if (widgetToken == null) {
            setNotAuthUI(context)
            return
        }

        // Get location and send it to the server
        if (hasLocationPermission && hasLocationOn) {
            // lastLocation returns a cached fix and does not start a new location request. It can
            // deliver null, for example right after location was turned on, and the null
            // coordinates are then sent as they are.
            val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)

            // Only a success listener is attached, so the request and the redraw happen only after
            // the lookup succeeds. The network call runs on the IO dispatcher because the listener
            // is called on the main thread.
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location: Location? ->
                    Log.d("ANDROID_DISTANCE_WIDGET", "location: $location")
                    GlobalScope.launch(Dispatchers.IO) {
                        val response = updateLocationRequest(widgetToken, location?.latitude, location?.longitude)
                        Log.d("ANDROID_DISTANCE_WIDGET", "response: $response")

                        // A null response (non-200 status or any exception) skips the redraw, so
                        // the widgets keep whatever they showed before.
                        if (response != null) {
                            updateUI(context, response, hasLocationPermission, hasLocationOn)
                        }
                    }
                }
        } else {
            GlobalScope.launch(Dispatchers.IO) {
                val response = updateLocationRequest(widgetToken, null, null)
                Log.d("ANDROID_DISTANCE_WIDGET", "response: $response")

                if (response != null) {
                    updateUI(context, response, hasLocationPermission, hasLocationOn)
                }
            }
        }
    }

    /**
     * Returns the parsed reply only for HTTP 200. Any other status, and any exception thrown while
     * connecting, writing, reading or parsing, gives null. The token is sent as a bearer
     * credential.
     */
    suspend fun updateLocationRequest(token: String, lat: Double?, lng: Double?): ApiResponse? = withContext(
        Dispatchers.IO) {
        val urlString = "${Config.apiUrl}/v2/widget/location"

        var connection: HttpURLConnection? = null
        try {
            val url = URL(urlString)
            connection = url.openConnection() as HttpURLConnection

            connection.requestMethod = "PUT"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $token")

            connection.doOutput = true
            // The JSON body is built by string templates, so a missing coordinate comes out as a
            // JSON null. For example, 48.1 and 11.5 give {"lat":48.1,"lng":11.5}, while no
            // location gives {"lat":null,"lng":null}.
            val jsonPayload = "{\"lat\":$lat,\"lng\":$lng}"
            val outputStream = DataOutputStream(connection.outputStream)
            outputStream.write(jsonPayload.toByteArray())
            outputStream.flush()
            outputStream.close()

            // Reading responseCode sends the request and waits for the status line. This is why
            // the body must be written and closed first.
            val responseCode = connection.responseCode

            return@withContext if (responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream = BufferedReader(InputStreamReader(connection.inputStream))
                val response = StringBuilder()

                // readLine drops line breaks, so the lines are joined into one string. This does
                // not change how Gson reads the JSON.
                var line: String?
                while (inputStream.readLine().also { line = it } != null) {
                    response.append(line)
                }
                inputStream.close()

                connection.disconnect()

                val gson = Gson()
                // Gson matches JSON keys to ApiResponse property names. An empty body makes
                // fromJson return null, which callers treat like a failed request.
                val apiResponse: ApiResponse? = gson.fromJson(response.toString(), ApiResponse::class.java)
                return@withContext apiResponse
            } else {
                connection.disconnect()
                return@withContext null
            }
        } catch (e: Exception) {
            println("Error while updating location: ${e.message}")
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Builds one RemoteViews per placed instance and pushes it with updateAppWidget. It is called
     * from an IO coroutine, so the blocking photo loads below do not run on the main thread.
     */
    fun updateUI(context: Context, data: ApiResponse, hasLocationPermission: Boolean, hasLocationOn: Boolean) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, this::class.java)
        val allWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

        val intent = Intent(context, MainActivity::class.java)
        // The same PendingIntent, with request code 0, opens MainActivity from both the content
        // and the error view. FLAG_IMMUTABLE is required for PendingIntents on Android 12 and
        // later.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        for (widgetId: Int in allWidgetIds) {
            val options = appWidgetManager.getAppWidgetOptions(widgetId)

            // The minimum width decides the layout. For example, 200 gives the small layout, 300
            // gives the standard one, and 321 or more keeps the large one.
            val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)

            var layoutId = R.layout.distance_large_widget

            if (minWidth <= 240) {
                layoutId = R.layout.distance_small_widget
            } else if (241 <= minWidth &&  minWidth < 321) {
                layoutId = R.layout.distance_widget
            }

            // Matches the small-layout case exactly; the status row is hidden for it further down.
            val shortVariant = minWidth <= 240

            val views = RemoteViews(context.packageName, layoutId)

            views.setOnClickPendingIntent(R.id.widget_content, pendingIntent)
            views.setOnClickPendingIntent(R.id.error_view, pendingIntent)

            // Each RemoteViews starts showing the error view. Only the final else branch below
            // swaps it back to the content.
            views.setViewVisibility(R.id.widget_content, View.GONE)
            views.setViewVisibility(R.id.error_view, View.VISIBLE)

            // The checks run in a fixed order, and only the first failing one is shown. A user
            // without premium sees the premium message even if location is also off. Only the
            // premium case shows the lock icon.
            if (!data.hasPremium) {
                views.setViewVisibility(R.id.lock_icon, View.VISIBLE)
                views.setTextViewText(R.id.error_text, data.errorPremiumRequiredText)
            } else if (!data.hasPartner) {
                views.setViewVisibility(R.id.lock_icon, View.GONE)
                views.setTextViewText(R.id.error_text, data.errorInvitePartnerText)
            } else if (!data.hasPartnerLocation) {
                views.setViewVisibility(R.id.lock_icon, View.GONE)
                views.setTextViewText(R.id.error_text, data.errorCouldNotLocatePartnerText)
            } else if (!hasLocationOn) {
                views.setViewVisibility(R.id.lock_icon, View.GONE)
                views.setTextViewText(R.id.error_text, "Turn on location")
            } else if (!hasLocationPermission) {
                views.setViewVisibility(R.id.lock_icon, View.GONE)
                views.setTextViewText(R.id.error_text, data.errorNoLocationPermissionText)
            } else {
                views.setViewVisibility(R.id.error_view, View.GONE)
                views.setViewVisibility(R.id.widget_content, View.VISIBLE)

                views.setTextViewText(R.id.userInitial, data.userInitial)
                views.setTextViewText(R.id.partnerInitial, data.partnerInitial)

                // When distance is null, the distance text, hearts and container are left as the
                // layout defines them, and the status rows below fall to their hidden branches.
                if (data.distance != null) {
                    if (data.areTogether) {
                        views.setTextViewText(R.id.distance_text, data.togetherText)
                        views.setViewVisibility(R.id.hearts_background, View.VISIBLE)
                        views.setViewVisibility(R.id.distance_container, View.GONE)
                    } else {
                        // When apart, one layout gets the full distance text and all others get
                        // the short form.
                        if (layoutId == R.layout.simplified_distance_widget) {
                            views.setTextViewText(R.id.distance_text, data.distanceText)
                        } else {
                            views.setTextViewText(R.id.distance_text, data.shortDistanceText)
                        }

                        views.setViewVisibility(R.id.hearts_background, View.GONE)
                        views.setViewVisibility(R.id.distance_container, View.VISIBLE)
                    }
                }

                try {
                    if (data.userPhotoUrl == null) {
                        views.setViewVisibility(R.id.user_image, View.GONE)
                    } else {

                        // submit returns a future and get blocks until Glide has downloaded and
                        // circle-cropped a 250 by 250 bitmap. Any failure is caught below and
                        // hides the image.
                        val userBitmap = Glide.with(context)
                            .asBitmap()
                            .load(data.userPhotoUrl)
                            .circleCrop()
                            .submit(250, 250)

                        views.setViewVisibility(R.id.user_image, View.VISIBLE)
                        views.setImageViewBitmap(R.id.user_image, userBitmap.get())
                    }

                } catch (e: Exception) {
                    views.setViewVisibility(R.id.user_image, View.GONE)
                    Log.d("ANDROID_DISTANCE_WIDGET", "Failed to load user photo", e)
                }

                // The small layout drops the status row entirely. The wider layouts show each
                // person's status on one side or the other, depending on whether they are
                // together.
                if (shortVariant) {
                    views.setViewVisibility(R.id.status_row, View.GONE)
                } else {
                    views.setViewVisibility(R.id.status_row, View.VISIBLE)

                    if (data.userStatus != null && data.distance != null) {
                        // When together, the user's status goes to the right slot and the
                        // partner's to the left; when apart the sides are swapped. The unused slot
                        // is set to GONE.
                        if (data.areTogether) {
                            views.setTextViewText(R.id.user_status_right, data.userStatus)
                            views.setViewVisibility(R.id.user_status_right, View.VISIBLE)
                            views.setViewVisibility(R.id.user_status_left, View.GONE)
                        } else {
                            views.setTextViewText(R.id.user_status_left, data.userStatus)
                            views.setViewVisibility(R.id.user_status_left, View.VISIBLE)
                            views.setViewVisibility(R.id.user_status_right, View.GONE)
                        }
                    } else {
                        // Without a status, or without a distance, one slot is INVISIBLE so it
                        // still takes up its space, while the other is GONE.
                        views.setViewVisibility(R.id.user_status_left, View.INVISIBLE)
                        views.setViewVisibility(R.id.user_status_right, View.GONE)
                    }

                    if (data.partnerStatus != null && data.distance != null) {
                        if (data.areTogether) {
                            views.setTextViewText(R.id.partner_status_left, data.partnerStatus)
                            views.setViewVisibility(R.id.partner_status_left, View.VISIBLE)
                            views.setViewVisibility(R.id.partner_status_right, View.GONE)
                        } else {
                            views.setTextViewText(R.id.partner_status_right, data.partnerStatus)
                            views.setViewVisibility(R.id.partner_status_right, View.VISIBLE)
                            views.setViewVisibility(R.id.partner_status_left, View.GONE)
                        }
                    } else {
                        views.setViewVisibility(R.id.partner_status_right, View.INVISIBLE)
                        views.setViewVisibility(R.id.partner_status_left, View.GONE)
                    }
                }

                try {
                    if (data.partnerPhotoUrl == null) {
                        // With no partner photo the view stays INVISIBLE and keeps its space,
                        // while a failed load below sets it to GONE.
                        views.setViewVisibility(R.id.partner_image, View.INVISIBLE)
                    } else {

                        val partnerBitmap = Glide.with(context)
                            .asBitmap()
                            .load(data.partnerPhotoUrl)
                            .circleCrop()
                            .submit(250, 250)

                        views.setViewVisibility(R.id.partner_image, View.VISIBLE)
                        views.setImageViewBitmap(R.id.partner_image, partnerBitmap.get())
                    }

                } catch (e: Exception) {
                    views.setViewVisibility(R.id.partner_image, View.GONE)
                    Log.d("ANDROID_DISTANCE_WIDGET", "Failed to load partner's photo", e)
                }
            }

            // Each instance gets its own RemoteViews, built for its own width, before the loop
            // moves on.
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    /**
     * Always uses the standard layout whatever the width, and sends one shared RemoteViews to
     * every instance. Only the error view gets the tap action, because the content stays hidden.
     */
    private fun setNotAuthUI(context: Context) {
        val views = RemoteViews(context.packageName, R.layout.distance_widget)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, this::class.java)
        val allWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
        val intent = Intent(context, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        views.setOnClickPendingIntent(R.id.error_view, pendingIntent)

        views.setViewVisibility(R.id.widget_content, View.GONE)
        views.setViewVisibility(R.id.error_view, View.VISIBLE)
        views.setViewVisibility(R.id.lock_icon, View.GONE)
        views.setTextViewText(R.id.error_text, "Login in the app to use the widget.")

        for (widgetId: Int in allWidgetIds) {
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    /**
     * Reply body of the location request. Boolean keys missing from the JSON read as false, and
     * missing object keys read as null. areTogether decides both the distance display and which
     * side each status is drawn on.
     */
    data class ApiResponse(
        val hasPremium: Boolean,
        val hasPartner: Boolean,
        val distance: Int?,
        val userName: String?,
        val userInitial: String?,
        val userPhotoUrl: String?,
        val partnerName: String?,
        val partnerInitial: String?,
        val partnerPhotoUrl: String?,
        var areTogether: Boolean,
        val hasPartnerLocation: Boolean,
        val togetherText: String,
        val distanceText: String?,
        val shortDistanceText: String?,
        val errorPremiumRequiredText: String,
        val errorNoLocationPermissionText: String,
        val errorInvitePartnerText: String,
        val errorCouldNotLocatePartnerText: String,
        val userStatus: String?,
        val partnerStatus: String?,
    )
}
