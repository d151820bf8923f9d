package elnevo.zennebex.de.apppublishing.utils

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.ConnectivityManager
import android.util.TypedValue
import android.view.Menu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import elnevo.zennebex.de.apppublishing.MainContentActivity
import elnevo.zennebex.de.apppublishing.MainContentActivityTablet
import elnevo.zennebex.de.apppublishing.R
import elnevo.zennebex.de.apppublishing.RegionPickerActivity
import elnevo.zennebex.de.apppublishing.utils.viewModel.SplashActivityRepositoryViewModel
import pridano.zennebex.de.datalibrary.data.RegionData
import pridano.zennebex.de.datalibrary.data.old.UserLoginRefactored
import pridano.zennebex.de.datalibrary.database.standard.DatabaseStandard
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUrl
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object AppUtils {

    /**
     * The file in the old cache folder (files/ir-cache) that older app versions serialized the
     * login into (a UserLoginRefactored).
     */
    const val OLD_USER_LOGIN_FILE = "user_login"

    /**
     * Screens of at least 600dp on their shorter side.
     */
    fun isTablet(context: Context): Boolean {
        return context.resources.configuration.smallestScreenWidthDp >= 600 ||
                (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    /**
     * Whether a network connection is up; false without a context.
     */
    @Suppress("DEPRECATION")
    fun isNetworkOnline(context: Context?): Boolean {
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    /**
     * The login an older app version left in the cache folder, or null when there is none or it
     * cannot be read.
     */
    fun getOldUserLogin(cacheDir: File): UserLoginRefactored? {
        val file = File(cacheDir, OLD_USER_LOGIN_FILE)
        if (!file.isFile) {
            return null
        }
        return try {
            CustomObjectInputStream(FileInputStream(file)).use { it.readObject() as? UserLoginRefactored }
        } catch (e: IOException) {
            null
        } catch (e: ClassNotFoundException) {
            null
        }
    }

    fun clearOldUserLogin(cacheDir: File) {
        File(cacheDir, OLD_USER_LOGIN_FILE).delete()
    }

    /**
     * Cancels the alarm set with a PendingIntent.getBroadcast of this request code and intent.
     */
    fun cancelAlarmIfExists(context: Context, requestCode: Int, intent: Intent) {
        val pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE)
        if (pendingIntent != null) {
            (context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.cancel(pendingIntent)
        }
    }

    /**
     * A random number from min to max, both included.
     */
    fun getRandom(min: Int, max: Int): Int {
        return if (max <= min) min else (min..max).random()
    }

    /**
     * The class name of the screen that follows callerSimpleName: the region picker while several
     * regions are stored and the user has chosen none of them (not after the picker itself), else
     * the main content screen, its tablet variant on tablets.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getNextActivity(callerSimpleName: String, context: Context, viewModel: SplashActivityRepositoryViewModel?): String {
        if (callerSimpleName != RegionPickerActivity::class.java.simpleName) {
            val db = DatabaseStandard.getInstance(context)
            if (db != null && db.daoRegions().getRegions().size > 1) {
                val selectedRegion = db.daoUser().getUserPlain()?.selected_region
                if (selectedRegion == null || db.daoRegions().getRegionById(selectedRegion) == null) {
                    return RegionPickerActivity::class.java.name
                }
            }
        }
        return if (isTablet(context)) MainContentActivityTablet::class.java.name else MainContentActivity::class.java.name
    }

    /**
     * Stores the region's URLs under the keys Repository.addOrReplaceRegionUrls uses; empty values
     * are left out.
     */
    fun addOrReplaceRegionUrls(database: DatabaseStandard?, region: RegionData?) {
        if (database == null || region == null) {
            return
        }
        val urls = listOf(
            "currSchemeAndHost" to region.currSchemeAndHost,
            "regionBaseUrl" to region.baseUrl,
            "live" to region.currSchemeAndHost + region.baseUrl,
            "kioskUrl" to region.url,
            "searchUrl" to region.searchUrl,
            "authProductBuyUrl" to region.authProductBuyUrl
        ).filter { it.second != "" }.map { EntityUrl(null, it.first, it.second) }
        database.daoUrlTable().insertEntityUrl(urls)
    }

    /**
     * Tints the toolbar's title, icons and the given menu's icons.
     */
    fun colorizeToolbar(toolbar: Toolbar, colorRes: Int, activity: Activity, menu: Menu?) {
        val color = ContextCompat.getColor(activity, colorRes)
        val filter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        toolbar.setTitleTextColor(color)
        toolbar.setSubtitleTextColor(color)
        toolbar.navigationIcon?.mutate()?.colorFilter = filter
        toolbar.overflowIcon?.mutate()?.colorFilter = filter
        if (menu != null) {
            for (i in 0 until menu.size()) {
                menu.getItem(i).icon?.mutate()?.colorFilter = filter
            }
        }
    }

    fun dp2px(resources: Resources, dp: Int): Int {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics))
    }

    /**
     * The SHA-512 digest of the UTF-8 text as lower-case hex.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun sha512(text: String): String {
        val digest = MessageDigest.getInstance("SHA-512").digest(text.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * The image URL for the requested resolution ("300x200"): a relative URL joined to the host
     * of the user's region (or the app's base URL), with the parameters "resolution" and
     * "only_scale" (scale without cropping).
     */
    fun buildUrlForImage(context: Context?, url: String, resolution: String, onlyScale: Boolean): String {
        val uri = NetworkUtils.buildNetworkUri(imageBaseUrl(context, ""), url).buildUpon()
        if (resolution != "") {
            uri.appendQueryParameter("resolution", resolution)
        }
        uri.appendQueryParameter("only_scale", onlyScale.toString())
        return uri.build().toString()
    }

    /**
     * The image URL in its original size: a relative URL joined to baseUrl (the app's base URL
     * when that is empty).
     */
    fun buildUrlForImageWithBaseUrlInOriginalSize(context: Context, url: String, baseUrl: String): String? {
        return NetworkUtils.buildNetworkUri(imageBaseUrl(context, baseUrl), url).toString()
    }

    private fun imageBaseUrl(context: Context?, baseUrl: String): String {
        if (baseUrl != "") {
            return baseUrl
        }
        val region = UserConfigurationManager.getPropertySerializable(context, "user_selected_region")
        if (region is RegionData && region.currSchemeAndHost != "") {
            return region.currSchemeAndHost
        }
        return context?.getString(R.string.base_url) ?: ""
    }
}
