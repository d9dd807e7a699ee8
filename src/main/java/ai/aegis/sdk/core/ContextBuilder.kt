/*
 * Collects a snapshot of device, OS, app, screen, network, battery, locale and timezone data and
 * packs it into one EventContext for events. buildContext is the only public entry point. It calls
 * each private builder in turn, and each builder reads its own system service, resource
 * configuration or static Build field. No state is kept between calls, so every call reads the
 * live values again. The library name and version are fixed literals rather than read from the
 * package.
 */
package ai.aegis.sdk.core

import ai.aegis.sdk.models.AppInfo
import ai.aegis.sdk.models.BatteryInfo
import ai.aegis.sdk.models.DeviceInfo
import ai.aegis.sdk.models.EventContext
import ai.aegis.sdk.models.LibraryInfo
import ai.aegis.sdk.models.NetworkInfo
import ai.aegis.sdk.models.OSInfo
import ai.aegis.sdk.models.ScreenInfo

import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.WindowManager

import java.util.Locale
import java.util.TimeZone

/**
 * Builds the context object for events
 */
object ContextBuilder {
    
    /**
     * Each call queries every source afresh, so the result describes the device at the moment of
     * the call. Callers that need a new snapshot for each event must call this again.
     */
    fun buildContext(context: Context): EventContext {
        val device = buildDeviceInfo(context)
        val os = buildOSInfo()
        val app = buildAppInfo(context)
        val screen = buildScreenInfo(context)
        val network = buildNetworkInfo(context)
        val battery = buildBatteryInfo(context)
        val locale = buildLocaleInfo()
        val timezone = buildTimezoneInfo()
        
        return EventContext(
            device = device,
            os = os,
            app = app,
            screen = screen,
            network = network,
            battery = battery,
            locale = locale,
            timezone = timezone,
            library = LibraryInfo(
                name = "aegis-android-sdk",
                version = "1.1.0"
            )
        )
    }
    
    private fun buildDeviceInfo(context: Context): DeviceInfo {
        // The display name joins manufacturer and model with one space. The type is "tablet" only
        // when isTablet holds; every other screen size counts as "mobile".
        return DeviceInfo(
            id = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )!!,
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            name = "${Build.MANUFACTURER} ${Build.MODEL}",
            type = if (isTablet(context)) "tablet" else "mobile"
        )
    }
    
    private fun buildOSInfo(): OSInfo {
        return OSInfo(
            name = "Android",
            version = Build.VERSION.RELEASE
        )
    }
    
    private fun buildAppInfo(context: Context): AppInfo {
        val packageManager = context.packageManager
        // Flag 0 asks for no optional package data, because only versionName and versionCode are
        // read from the result.
        val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
        val applicationInfo = context.applicationInfo
        
        // A null versionName becomes "unknown", while build always carries the integer version
        // code as text.
        return AppInfo(
            name = applicationInfo.loadLabel(packageManager).toString(),
            version = packageInfo.versionName ?: "unknown",
            build = packageInfo.versionCode.toString(),
            namespace = context.packageName
        )
    }
    
    private fun buildScreenInfo(context: Context): ScreenInfo {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        // The metrics are filled in place and give pixel sizes for the display's current
        // orientation. Density is the scale against a 160 dpi baseline, so a 320 dpi screen gives
        // 2.0.
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        
        return ScreenInfo(
            width = displayMetrics.widthPixels,
            height = displayMetrics.heightPixels,
            density = displayMetrics.density
        )
    }
    
    private fun buildNetworkInfo(context: Context): NetworkInfo {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        
        var isWifi = false
        var isCellular = false
        var isBluetooth = false
        
        // activeNetwork and getNetworkCapabilities need API 23, so older releases use the
        // deprecated activeNetworkInfo. With no active network, the flags stay false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On this path the three hasTransport checks are separate, so a network that reports
            // several transports can set several flags at once. On the older path only one type
            // matches, so at most one flag becomes true.
            val network = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            if (capabilities != null) {
                isWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                isCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                isBluetooth = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
            }
        } else {
            @Suppress("DEPRECATION")
            val networkInfo = connectivityManager.activeNetworkInfo
            if (networkInfo != null) {
                isWifi = networkInfo.type == ConnectivityManager.TYPE_WIFI
                isCellular = networkInfo.type == ConnectivityManager.TYPE_MOBILE
                isBluetooth = networkInfo.type == ConnectivityManager.TYPE_BLUETOOTH
            }
        }
        
        // The operator name is read only when a cellular transport was found, so Wi-Fi or
        // Bluetooth alone leaves carrier null.
        val carrierName = if (isCellular) {
            telephonyManager.networkOperatorName
        } else {
            null
        }
        
        return NetworkInfo(
            bluetooth = isBluetooth,
            cellular = isCellular,
            wifi = isWifi,
            carrier = carrierName
        )
    }
    
    private fun buildBatteryInfo(context: Context): BatteryInfo {
        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        
        // The capacity property is a percentage, so dividing by 100f maps it to the 0 to 1 range;
        // for example, 85 becomes 0.85. Below API 21 the level is null.
        val level = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) / 100f
        } else {
            null
        }
        
        // Below API 23 charging is always reported as false, even when the device is plugged in.
        val isCharging = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            batteryManager.isCharging
        } else {
            false
        }
        
        return BatteryInfo(
            level = level,
            charging = isCharging
        )
    }
    
    private fun buildLocaleInfo(): String {
        // On API 24 and later this yields a tag such as "en-US". Older releases join language and
        // country with an underscore, as in "en_US", and give "en_" when the country is empty.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Locale.getDefault().toLanguageTag()
        } else {
            "${Locale.getDefault().language}_${Locale.getDefault().country}"
        }
    }
    
    private fun buildTimezoneInfo(): String {
        // The timezone is sent as the zone ID, such as "Europe/Paris", rather than as an offset.
        return TimeZone.getDefault().id
    }
    
    private fun isTablet(context: Context): Boolean {
        val configuration = context.resources.configuration
        // The mask keeps only the size class, so both the large and the xlarge size classes count
        // as tablets.
        return (configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= 
               Configuration.SCREENLAYOUT_SIZE_LARGE
    }
}
