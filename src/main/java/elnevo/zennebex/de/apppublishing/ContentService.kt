/*
 * Runs the app's background jobs for the activity that binds the service. Each binder call starts
 * one coroutine on an IO scope that lasts as long as the service. The config download fetches the
 * config JSON and compares its head checksum with the stored general config row. On a change it
 * writes every table in one database transaction, then broadcasts the outcome. Garbage collection
 * clears the paths of media rows whose files are gone and deletes image rows that have no file.
 * Auto download and the permission refresh hand off to Repository and only log failures.
 */
package elnevo.zennebex.de.apppublishing

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import elnevo.zennebex.de.apppublishing.dagger.DaggerWrapper
import elnevo.zennebex.de.apppublishing.utils.NetworkUtils

import pridano.zennebex.de.datalibrary.Repository
import pridano.zennebex.de.datalibrary.database.standard.DatabaseStandard
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityAccessGroup
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityFeature
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityFeatureConfig
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityGDPR
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityGeneralConfig
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityHtAccess
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityMedia
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityRessort
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUrl
import pridano.zennebex.de.datalibrary.exceptions.ConnectionErrorException

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Loads the app's config from the server (R.string.base_url + [CONFIG_PATH]) and keeps the app's
 * data fresh in the background; SplashActivity binds it and calls it through [ContentServiceInterface].
 *
 * The config JSON (every part optional; a missing part empties its table):
 * {
 *   "head": { "checksum": "<text>" },                        the server's checksum of the config
 *   "urls": { "<key>": "<url>", ... },                        url rows: base, navigation, media ({icon}, {ident}),
 *                                                             regions, permissions, logout, personalDataBySession,
 *                                                             registrationResend, searchUrl, settings, ...
 *   "media": [ { "name", "type", "url" }, ... ],              media rows, e.g. the navigation icons (type "icon")
 *   "ressorts": [ { "key", "value" }, ... ],                  ressort id and label
 *   "access_groups": [ "<id>", ... ],
 *   "features": [ { "label", "enabled", "min_app_version_android", "abtestingnumber",
 *                   "config": { "<key>": "<value>", ... } }, ... ],
 *   "gdpr": [ "yyyy-MM-dd", ... ],                             dates of the data protection notices
 *   "htaccess": [ { "base_url", "username", "password" }, ... ]
 * }
 * The result goes out as the local broadcast "CONFIG_DOWNLOAD_INTENT" with "CONFIG_DOWNLOAD_STATUS" =
 * "CONFIG_SUCCESS" (stored), "CONFIG_NO_UPDATE" (the checksum equals the stored one) or
 * "CONFIG_ERROR" with the int extra "CONFIG_ERROR" = the HTTP code (-1 without an answer).
 */
class ContentService : Service() {

    companion object {
        const val CONFIG_PATH = "config"
        private const val TAG = "ContentService"
    }

    /**
     * SupervisorJob keeps one failed job from cancelling the others. The IO dispatcher suits jobs
     * that do network or database work. onDestroy cancels the scope, which stops any jobs still
     * running.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var repository: Repository
    private lateinit var db: DatabaseStandard

    override fun onCreate() {
        super.onCreate()
        // Android calls onCreate before onBind, so these lateinit fields are set before any binder
        // method can use them.
        val component = DaggerWrapper.getComponent(application)
        repository = component.repository()
        db = component.database()
    }

    override fun onBind(intent: Intent?): IBinder = ContentBinder()

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    inner class ContentBinder : Binder(), ContentServiceInterface {

        override fun getConfigFromRemote() {
            scope.launch { downloadConfig() }
        }

        override fun collectGarbage() {
            scope.launch { removeMissingFiles() }
        }

        override fun startAutoDownload() {
            scope.launch {
                try {
                    // Only the first two callbacks log. Anything thrown past them is caught below
                    // and logged, so the caller never hears of a failure.
                    repository.autoDownload(applicationContext, { Log.i(TAG, "auto download: $it") },
                        { Log.w(TAG, "auto download: $it") }, {})
                } catch (e: Exception) {
                    Log.w(TAG, "auto download failed", e)
                }
            }
        }

        override fun fetchPermissions() {
            scope.launch {
                try {
                    // The token is read from NetworkUtils when the job runs, not when
                    // fetchPermissions was called.
                    repository.updateUserPermissionFromRemote(NetworkUtils.theToken)
                } catch (e: Exception) {
                    Log.w(TAG, "permissions not fetched", e)
                }
            }
        }
    }

    private suspend fun downloadConfig() {
        val intent = Intent("CONFIG_DOWNLOAD_INTENT")
        try {
            // appendEncodedPath adds the segment without escaping it. Example: a base whose path
            // ends in the segment api becomes …/api/config.
            val url = Uri.parse(getString(R.string.base_url)).buildUpon().appendEncodedPath(CONFIG_PATH).build().toString()
            val config = repository.getContentJsonGeneric(url, HashMap(), repository.buildJsonRequestString(false, HashMap()), JSONObject::class.java)
            // A missing head or checksum gives empty text, and empty text never counts as
            // unchanged below.
            val checksum = config.optJSONObject("head")?.optString("checksum", "") ?: ""
            val stored = db.daoGeneralConfig().getGeneralConfigPlain().firstOrNull()
            // Example: a stored checksum abc and a new abc send CONFIG_NO_UPDATE and write
            // nothing. A new abd, an empty checksum or no stored row all store the whole config.
            if (checksum != "" && stored?.checksum == checksum) {
                intent.putExtra("CONFIG_DOWNLOAD_STATUS", "CONFIG_NO_UPDATE")
            } else {
                // runInTransaction rolls back every table if storeConfig throws. The status is set
                // to success only after it returns.
                db.runInTransaction(Runnable { storeConfig(config, checksum) })
                intent.putExtra("CONFIG_DOWNLOAD_STATUS", "CONFIG_SUCCESS")
            }
        } catch (e: ConnectionErrorException) {
            // Only these two exceptions produce CONFIG_ERROR. Any other exception leaves the
            // method before sendBroadcast, so no broadcast goes out.
            intent.putExtra("CONFIG_DOWNLOAD_STATUS", "CONFIG_ERROR").putExtra("CONFIG_ERROR", e.responseCode)
        } catch (e: JSONException) {
            intent.putExtra("CONFIG_DOWNLOAD_STATUS", "CONFIG_ERROR").putExtra("CONFIG_ERROR", -1)
        }
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    private fun storeConfig(config: JSONObject, checksum: String) {
        val urls = config.optJSONObject("urls") ?: JSONObject()
        // Each key of urls becomes one row with a null id, for example the key navigation with its
        // url text.
        db.daoUrlTable().insertEntityUrl(urls.keys().asSequence().map { EntityUrl(null, it, urls.optString(it)) }.toList())

        // a media row that is still in the config keeps its downloaded file
        val media = objects(config, "media").map { EntityMedia(it.optString("name"), it.optString("type"), it.optString("url")) }
        val storedMedia = db.daoMedia().getAllMediaPlain()
        // A stored row is kept only if its name, type and url all match a config row. Example: a
        // stored icon home with url A and a config home with url A keep the stored row and its
        // downloaded path. A config home with url B deletes the stored row.
        val kept = storedMedia.filter { row -> media.any { it.name == row.name && it.type == row.type && it.url == row.url } }
        db.daoMedia().deleteMedia(storedMedia - kept.toSet())
        // Rows are inserted only where no kept row has the same name and type. This leaves kept
        // rows untouched, and the url B row above comes in fresh without a path.
        db.daoMedia().insertMedia(media.filter { row -> kept.none { it.name == row.name && it.type == row.type } })

        db.daoPushRessort().deleteAllRessorts()
        db.daoPushRessort().insertRessorts(objects(config, "ressorts").map { EntityRessort(it.optString("key"), it.optString("value")) })

        db.daoPurchaseTable().deleteAllAccessGroups()
        db.daoPurchaseTable().insertAccessGroups(strings(config, "access_groups").map { EntityAccessGroup(it) })

        val features = objects(config, "features")
        // Feature configs are cleared along with the features. They are rebuilt from each
        // feature's config object and keyed by the feature label.
        db.daoFeatureConfigTable().deleteAllFeatureConfigs()
        db.daoFeatureTable().deleteAllFeatures()
        db.daoFeatureTable().insertFeatures(features.map {
            EntityFeature(it.optString("label"), it.optBoolean("enabled"), it.optString("min_app_version_android"), it.optString("abtestingnumber"))
        })
        db.daoFeatureConfigTable().insertFeatureConfigs(features.flatMap { feature ->
            val values = feature.optJSONObject("config") ?: JSONObject()
            // Example: a feature labelled comments with config {max: 5} gives one row (comments,
            // max, 5). A feature without a config object gives none.
            values.keys().asSequence().map { EntityFeatureConfig(feature.optString("label"), it, values.optString(it)) }.toList()
        })

        db.daoGdprTable().deleteAllGdpr()
        db.daoGdprTable().insertGdpr(strings(config, "gdpr").map { EntityGDPR(it) })

        db.daoHtAccessTable().insertHtAccess(objects(config, "htaccess").map {
            EntityHtAccess(it.optString("base_url"), it.optString("username"), it.optString("password"))
        })

        // Written last, with the checksum and the full config text. The next downloadConfig
        // compares against this row.
        db.daoGeneralConfig().insertGeneralConfig(EntityGeneralConfig(checksum, config.toString()))
    }

    /** Media rows whose downloaded file is gone lose their path (so they are fetched again); image rows are dropped. */
    private fun removeMissingFiles() {
        db.runInTransaction(Runnable {
            // Rows without a path are left alone. Only a path whose file no longer exists is
            // cleared.
            val missing = db.daoMedia().getAllMediaPlain().filter { it.path != null && !File(it.path!!).exists() }
            missing.forEach { it.path = null }
            // The same rows go back to insertMedia with a null path, so the file can be fetched
            // again.
            db.daoMedia().insertMedia(missing)
        })

        val database = db.openHelper.writableDatabase
        val gone = ArrayList<Int>()
        // Reads the images table directly through the open helper. A null path counts as missing,
        // just like a deleted file.
        database.query("SELECT _id, image_local_path FROM images").use { cursor ->
            while (cursor.moveToNext()) {
                if (cursor.isNull(1) || !File(cursor.getString(1)).exists()) gone.add(cursor.getInt(0))
            }
        }
        // The ids are collected first and deleted only after use has closed the cursor. These
        // deletes run outside any transaction.
        gone.forEach { database.delete("images", "_id = ?", arrayOf(it)) }
    }

    private fun objects(json: JSONObject, key: String): List<JSONObject> {
        val array = json.optJSONArray(key) ?: JSONArray()
        // A missing key gives an empty list. Entries that are not objects are skipped, so ["a",
        // {...}] yields one object.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    private fun strings(json: JSONObject, key: String): List<String> {
        val array = json.optJSONArray(key) ?: JSONArray()
        // Each entry is turned into text, so the number 5 becomes "5". A missing key gives an
        // empty list.
        return (0 until array.length()).map { array.optString(it) }
    }
}
