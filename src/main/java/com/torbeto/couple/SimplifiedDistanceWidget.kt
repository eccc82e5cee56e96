/*
 * Keeps a home-screen widget showing the distance between the signed-in user and their partner. A
 * refresh goes through updateLocation, which reads widgetToken from the private "<package>.widget"
 * preferences, optionally takes the last known location, PUTs it to the server on the IO
 * dispatcher, and hands the parsed ApiResponse to updateUI, which redraws every instance of this
 * provider. Without a token, setNotAuthUI shows a login message and no request is sent. Both
 * redraw paths look up all widget ids registered for this class, so every placed copy always shows
 * the same content.
 */
package com.torbeto.couple

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.util.Log
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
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

class SimplifiedDistanceWidget : AppWidgetProvider() {

    /**
     * Runs when the first instance is placed: it refreshes at once, then calls
     * scheduleWidgetUpdate for this provider class, which onDisabled and onDeleted undo through
     * clearWidgetUpdate.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d("ANDROID_DISTANCE_WIDGET", "onEnabled")
        updateLocation(context)

        WidgetNotification.scheduleWidgetUpdate(context, SimplifiedDistanceWidget::class.java)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetNotification.clearWidgetUpdate(context, SimplifiedDistanceWidget::class.java)
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
        // The deleted ids are already gone, so the refresh stops only with the last widget.
        context?.takeIf {
            AppWidgetManager.getInstance(it).getAppWidgetIds(ComponentName(it, SimplifiedDistanceWidget::class.java)).isEmpty()
        }?.let {
            WidgetNotification.clearWidgetUpdate(it, SimplifiedDistanceWidget::class.java)
        }
    }

    /**
     * super.onReceive dispatches the standard widget callbacks (onEnabled, onDeleted and the rest)
     * first; afterwards any of the three listed actions starts a full refresh, and a null context
     * or intent is ignored.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
        Log.d("ANDROID_DISTANCE_WIDGET", "onReceive ACTION: ${intent?.action}")

        if (context != null && intent != null) {
            if(intent.action == "com.torbeto.couple.action.AUTO_UPDATE" ||
                    intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE ||
                    intent.action == AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED) {
                updateLocation(context)
            }
        }
    }

    /**
     * Only the GPS and network providers count; if both are off, the location step is skipped even
     * when permission is granted.
     */
    private fun isLocationEnabled(context: Context): Boolean {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    private fun updateLocation(context: Context) {

        // Either fine or coarse permission is enough for the fused client's last location.
        val hasLocationPermission = (ActivityCompat.checkSelfPermission(
            context,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(
            context,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED)
        val hasLocationOn = isLocationEnabled(context)

        val prefs = context.getSharedPreferences(
            "${context.packageName}.widget", Context.MODE_PRIVATE
        )
        val widgetToken = prefs.getString("widgetToken", null)

        // The token is checked before any location work, so a signed-out user never triggers a
        // network call.
        if(widgetToken == null) {
            setNotAuthUI(context)
            return
        }

        // A location is only requested when permission is granted and a provider is on; otherwise
        // control falls through to the null-coordinate request below.
        if (hasLocationPermission && hasLocationOn) {

            val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
            val locationTask = fusedLocationProviderClient.getLastLocation()
            // Only success is handled: location is null when no cached fix exists, and then lat
            // and lng are sent as null just as in the fallback. If the task fails, no request is
            // sent and the widget keeps its previous content.
            locationTask.addOnSuccessListener { location ->

                Log.d("ANDROID_DISTANCE_WIDGET", "location: $location")
                // The success listener runs on the main thread, so the blocking HTTP call and the
                // blocking photo loads in updateUI are moved to the IO dispatcher.
                GlobalScope.launch(Dispatchers.IO) {

                    val data = updateLocationRequest(widgetToken, location?.latitude, location?.longitude)
                    Log.d("ANDROID_DISTANCE_WIDGET", "response: $data")

                    if (data == null) return@launch
                    updateUI(context, data, hasLocationPermission, hasLocationOn)
                }
            }

            // Returning here keeps the fallback request from also being sent, since the real
            // result arrives later in the listener.
            return
        }

        // Without a usable location the request is still sent to refresh the widget data
        GlobalScope.launch(Dispatchers.IO) {
            val data = updateLocationRequest(widgetToken, null, null)
            Log.d("ANDROID_DISTANCE_WIDGET", "response: $data")
            if (data == null) return@launch
            updateUI(context, data, hasLocationPermission, hasLocationOn)
        }
    }

    /**
     * Gson fills these fields by name from the server's JSON. All error texts are supplied by the
     * server except "Turn on location" and the login message, which are fixed in this class.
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
        val partnerStatus: String?
    )

    /**
     * Returns the parsed response only on HTTP 200. Any other status, including other 2xx codes,
     * and any exception give null, and both callers then skip updateUI, so the widget keeps its
     * last drawing.
     */
    internal suspend fun updateLocationRequest(token: String, lat: Double?, lng: Double?): ApiResponse? =
        withContext(Dispatchers.IO) {

            val apiUrl = Config.apiUrl + "/v2/widget/location"

            var conn: HttpURLConnection? = null
            try {
                val url = URL(apiUrl)
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "PUT"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.doOutput = true

                // Kotlin string templates insert the Double as written and null as the literal
                // null, so lat 52.5 and lng 13.4 give {"lat":52.5,"lng":13.4}, and missing
                // coordinates give {"lat":null,"lng":null}, which is still valid JSON.
                val requestData = """{"lat":$lat,"lng":$lng}"""

                val requestBody = requestData.toByteArray()
                val os = DataOutputStream(conn.outputStream)
                os.write(requestBody)
                os.flush()
                os.close()

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    val response = StringBuilder()
                    // Lines are joined without separators, which changes nothing in a JSON body.
                    var line: String? = reader.readLine()
                    while (line != null) {
                        response.append(line)
                        line = reader.readLine()
                    }
                    reader.close()
                    conn.disconnect()

                    return@withContext Gson().fromJson(response.toString(), ApiResponse::class.java)

                } else {
                    conn.disconnect()
                    return@withContext null
                }
            } catch (e: Exception) {
                println("Error while updating location: ${e.message}")
                return@withContext null
            } finally {
                // The finally block also releases the connection when an exception skips the
                // disconnect calls above.
                conn?.disconnect()
            }
        }

    /**
     * Each instance starts with the error view shown. The first failing check picks its message in
     * the order premium, partner, partner location, location on, permission: a user without
     * premium and with location off sees only the premium text. The content is shown only when all
     * five pass.
     */
    internal fun updateUI(context: Context, data: ApiResponse, hasLocationPermission: Boolean, hasLocationOn: Boolean) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context.packageName, javaClass.name)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
        // Request code 0 with FLAG_UPDATE_CURRENT gives every instance the same PendingIntent to
        // MainActivity; the immutable flag is required for PendingIntents on recent Android
        // versions.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        for (appWidgetId in appWidgetIds) {

            val views = RemoteViews(
                context.packageName, R.layout.simplified_distance_widget
            )

            views.setOnClickPendingIntent(R.id.widget_content, pendingIntent)
            views.setOnClickPendingIntent(R.id.error_view, pendingIntent)

            views.setViewVisibility(R.id.widget_content, GONE)
            views.setViewVisibility(R.id.error_view, VISIBLE)

            if(!data.hasPremium) {
                views.setTextViewText(R.id.error_text, data.errorPremiumRequiredText)
            }
            else if(!data.hasPartner) {
                views.setTextViewText(R.id.error_text, data.errorInvitePartnerText)
            }
            else if(!data.hasPartnerLocation) {
                views.setTextViewText(R.id.error_text, data.errorCouldNotLocatePartnerText)
            }
            else if(!hasLocationOn) {
                views.setTextViewText(R.id.error_text, "Turn on location")
            }
            else if(!hasLocationPermission) {
                views.setTextViewText(R.id.error_text, data.errorNoLocationPermissionText)
            }
            else {

                views.setViewVisibility(R.id.error_view, GONE)
                views.setViewVisibility(R.id.widget_content, VISIBLE)

                views.setTextViewText(R.id.userInitial, data.userInitial)
                views.setTextViewText(R.id.partnerInitial, data.partnerInitial)

                // With a null distance, neither the text nor the hearts or distance-container
                // visibility is set, so those views keep the layout's defaults.
                if (data.distance != null) {
                    // Together shows togetherText with the hearts background and hides the
                    // distance container; apart shows distanceText with the container.
                    if (data.areTogether) {
                        views.setTextViewText(R.id.distance_text, data.togetherText)
                        views.setViewVisibility(R.id.hearts_background, VISIBLE)
                        views.setViewVisibility(R.id.distance_container, GONE)
                    } else {
                        views.setTextViewText(R.id.distance_text, data.distanceText)
                        views.setViewVisibility(R.id.distance_container, VISIBLE)
                    }
                }

                try {
                    if (data.userPhotoUrl == null) {
                        views.setViewVisibility(R.id.user_image, GONE)

                    } else {
                        // submit returns a future for a 250×250 circle-cropped bitmap. get()
                        // blocks this thread until it loads or throws, and a throw lands in the
                        // catch, which hides the image.
                        val userBitmap = Glide.with(context)
                            .asBitmap()
                            .load(data.userPhotoUrl)
                            .circleCrop()
                            .submit(250, 250)

                        views.setViewVisibility(R.id.user_image, VISIBLE)
                        views.setImageViewBitmap(R.id.user_image, userBitmap.get())
                    }
                } catch (e: Exception) {
                    views.setViewVisibility(R.id.user_image, GONE)
                    Log.d("ANDROID_DISTANCE_WIDGET", "Failed to load user photo", e)
                }

                try {
                    // A missing partner URL uses INVISIBLE, which keeps the view's space in the
                    // layout, while a missing user photo or a failed load uses GONE.
                    if (data.partnerPhotoUrl == null) {
                        views.setViewVisibility(R.id.partner_image, INVISIBLE)

                    } else {
                        val partnerBitmap = Glide.with(context)
                            .asBitmap()
                            .load(data.partnerPhotoUrl)
                            .circleCrop()
                            .submit(250, 250)

                        views.setViewVisibility(R.id.partner_image, VISIBLE)
                        views.setImageViewBitmap(R.id.partner_image, partnerBitmap.get())
                    }
                } catch (e: Exception) {
                    views.setViewVisibility(R.id.partner_image, GONE)
                    Log.d("ANDROID_DISTANCE_WIDGET", "Failed to load partner's photo", e)
                }

            }

            // A fresh RemoteViews is built for each id, but the data does not depend on the id, so
            // all instances end up identical.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * One RemoteViews is shared across all ids because the login content never varies. Only the
     * error view gets the click intent, and the lock icon is hidden.
     */
    private fun setNotAuthUI(context: Context) {

        val views = RemoteViews(
            context.packageName, R.layout.simplified_distance_widget
        )

        val appWidgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context.packageName, javaClass.name)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

        val pendingIntent = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        views.setOnClickPendingIntent(R.id.error_view, pendingIntent)

        views.setViewVisibility(R.id.widget_content, GONE)
        views.setViewVisibility(R.id.error_view, VISIBLE)

        views.setViewVisibility(R.id.lock_icon, GONE)
        views.setTextViewText(R.id.error_text, "Login in the app to use the widget.")

        for (appWidgetId in appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
