package com.torbeto.couple

import android.Manifest
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import backend.BackendServer
import java.nio.file.Path
import java.nio.file.Paths
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAppWidgetManager

/**
 * The launcher's and the system's part for the widgets under Robolectric: it places them, sends
 * them the system's broadcasts and reads back what they show. The backend stand-in answers them.
 */
object WidgetHost {
    const val TOKEN = "sample-token"
    val SAMPLE_DATA: Path = Paths.get("stubs/data").toAbsolutePath()
    val PROVIDERS = listOf(
        NumberOfDaysWidget::class.java, SimplifiedNumberOfDaysWidget::class.java,
        DistanceWidget::class.java, SimplifiedDistanceWidget::class.java,
        StatusWidget::class.java, SimplifiedStatusWidget::class.java,
        UpcomingEventWidget::class.java, PartnerStoryWidget::class.java, PartnerStoryDoubleWidget::class.java
    )

    val app: Application get() = RuntimeEnvironment.getApplication()
    val manager: AppWidgetManager get() = AppWidgetManager.getInstance(app)

    /** Starts the backend stand-in on the data folder and points the widgets at it. */
    fun startBackend(data: Path = SAMPLE_DATA, token: String = TOKEN): BackendServer {
        val backend = BackendServer(data, token)
        Config.apiUrl = backend.url()
        return backend
    }

    /** Stores the token as the app does after login; null logs out. */
    fun login(token: String?) {
        app.getSharedPreferences(app.packageName + ".widget", Context.MODE_PRIVATE)
            .edit().putString("widgetToken", token).commit()
    }

    /** Grants the location permission and gives the device a last known location. */
    fun locate(latitude: Double, longitude: Double) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = latitude
        location.longitude = longitude
        location.time = System.currentTimeMillis()
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
    }

    /**
     * Places a widget of the provider with the initial layout that its manifest entry names, then
     * gives it a width in dp (no size when null).
     */
    fun place(provider: Class<out AppWidgetProvider>, width: Int?): Int {
        val receiver = app.packageManager.getReceiverInfo(ComponentName(app, provider), PackageManager.GET_META_DATA)
        val info = app.resources.getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
        while (info.name != "appwidget-provider") info.next()
        val layout = info.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0)
        // The system enables a provider when its first widget is placed; Robolectric does so only
        // for the first provider of a test.
        if (manager.getAppWidgetIds(ComponentName(app, provider)).isEmpty()) {
            broadcast(provider, AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        }
        val id = shadowOf(manager).createWidget(provider, layout)
        if (width != null) {
            // A launcher reports both sizes; the height is that of two rows of cells.
            val options = Bundle()
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180)
            manager.updateAppWidgetOptions(id, options)
        }
        return id
    }

    /** Sends the provider a broadcast as the system does, through the receiver in the manifest. */
    fun broadcast(provider: Class<out AppWidgetProvider>, action: String, widgetId: Int? = null) {
        val intent = Intent(action).setClass(app, provider)
        if (widgetId != null) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
        }
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Removes a widget as the system does: it forgets the id, then sends DELETED, and DISABLED after the last. */
    fun remove(provider: Class<out AppWidgetProvider>, widgetId: Int) {
        Shadow.extract<HostAppWidgetManager>(manager).removed.add(widgetId)
        broadcast(provider, AppWidgetManager.ACTION_APPWIDGET_DELETED, widgetId)
        if (manager.getAppWidgetIds(ComponentName(app, provider)).isEmpty()) {
            broadcast(provider, AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        }
    }

    fun view(widgetId: Int): View = shadowOf(manager).getViewFor(widgetId)

    /** The name of the layout that the widget shows: RemoteViews tags its root with it. */
    fun layoutOf(widgetId: Int): String {
        val tag = Resources.getSystem().getIdentifier("widget_frame", "id", "android")
        return app.resources.getResourceEntryName(view(widgetId).getTag(tag) as Int)
    }

    /** The text of a view when it is shown, else null. */
    fun shownText(widgetId: Int, viewId: Int): String? {
        val view = view(widgetId).findViewById<TextView>(viewId)
        return if (view != null && shown(view)) view.text.toString() else null
    }

    /** Whether an image view is shown and holds a picture. */
    fun shownPicture(widgetId: Int, viewId: Int): Boolean {
        val view = view(widgetId).findViewById<ImageView>(viewId)
        return view != null && shown(view) && view.drawable != null
    }

    /** Whether the widget's view with that id is shown. */
    fun shownView(widgetId: Int, viewId: Int): Boolean = shown(view(widgetId).findViewById(viewId)!!)

    /** Whether the view and each view around it are visible; the widget's root has no window. */
    fun shown(view: View): Boolean = view.visibility == View.VISIBLE && (view.parent as? View)?.let(::shown) ?: true

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting until $what" }
            Thread.sleep(20)
        }
    }

    /** The widget's layout, then each shown text view (id: text) and image view. */
    fun describe(id: Int): String {
        val lines = mutableListOf("layout=${layoutOf(id)}")
        fun walk(view: View) {
            if (!shown(view)) return
            val name = if (view.id == View.NO_ID) null else app.resources.getResourceEntryName(view.id)
            when {
                name == null -> {}
                view is TextView -> lines.add("  $name: ${view.text}")
                view is ImageView -> lines.add("  $name: ${if (view.drawable != null) "picture" else "no picture"}")
            }
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(view(id))
        return lines.joinToString("\n")
    }

    /** Idles until what the state reads has not changed for a second, for at most thirty seconds. */
    fun waitUntilSteady(state: () -> String) {
        val end = System.currentTimeMillis() + 30_000
        var last = ""
        var since = System.currentTimeMillis()
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - since < 1_000) {
            settle(100)
            val now = state()
            if (now != last) {
                last = now
                since = System.currentTimeMillis()
            }
        }
    }

    /** Idles the main looper for the given time, so that late updates would show. */
    fun settle(millis: Long = 500) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}

/**
 * The launcher applies each widget update on its own main thread, one at a time; Robolectric's
 * AppWidgetManager would apply it on the caller's thread, where the widgets' IO coroutines race.
 */
@Implements(AppWidgetManager::class)
class HostAppWidgetManager : ShadowAppWidgetManager() {
    /** The ids of removed widgets, which Robolectric would still list. */
    val removed = mutableSetOf<Int>()

    @Implementation
    override fun getAppWidgetIds(provider: ComponentName): IntArray =
        super.getAppWidgetIds(provider).filter { it !in removed }.toIntArray()

    @Implementation
    override fun updateAppWidget(appWidgetId: Int, views: RemoteViews) {
        Handler(Looper.getMainLooper()).post { super.updateAppWidget(appWidgetId, views) }
    }
}
