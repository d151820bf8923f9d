package pridano.zennebex.de.datalibrary

import android.content.Context
import pridano.zennebex.de.datalibrary.data.DataObjectContentRefactored
import pridano.zennebex.de.datalibrary.data.DataObjectRefactored
import pridano.zennebex.de.datalibrary.data.ResponseObject
import pridano.zennebex.de.datalibrary.database.standard.DatabaseStandard
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityAppInfo
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityContent
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityOfflineCache
import pridano.zennebex.de.datalibrary.exceptions.ConnectionErrorException
import pridano.zennebex.de.datalibrary.exceptions.DataMigrationException
import pridano.zennebex.de.datalibrary.parser.JSONParser
import pridano.zennebex.de.datalibrary.webservice.WebService
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Date
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import retrofit2.Response

@Singleton
class Repository(
    internal val db: DatabaseStandard,
    internal val webService: WebService
) : CoroutineScope {


    /**
     * Holt die Config von der API.
     * @param baseUrl
     * @param appEntryPoint
     */
    @Throws(ConnectionErrorException::class, JSONException::class)
    suspend fun getConfig(baseUrl: String, appEntryPoint: String) {
        try {
            db.daoGeneralConfig().getGeneralConfigPlain()[0].toString()
        } catch (e: Exception) {
        }
        val connectionUrl = buildNetworkUri(
            baseUrl,
            appEntryPoint
        ).toString()
        val response: Response<String>
        // Every failure is mapped to ConnectionErrorException(-1), with -1 meaning no HTTP
        // response arrived. The specific catches must stay before Throwable, or they would never
        // be reached.
        try {
            response = webService.getJsonFromUrl(
                connectionUrl,
                HashMap(), ""
            ).execute()
        } catch (e: SocketTimeoutException) {
            throw ConnectionErrorException(-1)
        } catch (e: UnknownHostException) {
            val connErr = ConnectionErrorException(-1)
            connErr.message = e.message ?: ""
            throw connErr
        } catch (e: Throwable) {
            val connErr = ConnectionErrorException(-1)
            connErr.message = "Ein unbekannter Fehler ist aufgetreten, bitte versuchen " +
                    "Sie es später noch einmal."
            throw connErr
        }
        // A response that arrived but was not successful carries its real HTTP code and message.
        if (!response.isSuccessful) {
            throw ConnectionErrorException(
                responseCode = response.code(),
                message = response.message(),
                errorBody = response.errorBody().toString()
            )
        }
    }


    /**
     * Konvertiert das Byte Array in einen String.
     *
     * @param input
     * @return String || Nullable
     */
    private fun convertToReadableString(input: ByteArray?): String? {
        if (input != null && input.isNotEmpty())
            run {
                val str = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F")
                val buffer = StringBuffer(input.size * 2)
                for (i in input.indices) {
                    // Masking with 0xFF before the shift drops the sign extension of negative
                    // bytes, so the high nibble is always 0..15. For example, byte -1 gives 255,
                    // then 15 after the shift, then "F".
                    buffer.append(str[0xF and (0xFF and input[i].toInt() shr 4)])
                    // The low nibble needs no 0xFF mask because 0xF already cuts off the sign
                    // bits. Each byte becomes exactly two uppercase hex characters.
                    buffer.append(str[0xF and input[i].toInt()])
                }
                return buffer.toString()
            }
        return null
    }

    /**
     * Erzeuge einen deterministischen Dateinamen, der auch gleichzeitig ein
     * passendes Caching erlaubt.
     *
     * @param cacheDir
     * @param mUrl
     * @return
     */
    private fun getRandomFileName(cacheDir: String, mUrl: String): String {
        // Returns an empty string when the digest algorithm is unavailable.
        var tempFile = ""
        try {
            tempFile = getRandomTempFile(mUrl, cacheDir)
        } catch (e: NoSuchAlgorithmException) {
        }

        return tempFile
    }

    /**
     * Erstellt einen Cache Dateinamen aus dem Hash des Dateinamens, ohne die Datei anzulegen
     *
     * @param filename
     * @param cacheDir
     * @return
     */
    @Throws(NoSuchAlgorithmException::class)
    fun getRandomTempFileWithoutCreating(filename: String, cacheDir: String): String {
        // The extension keeps its dot and comes from the last dot in the string, so "img.jpg"
        // yields ".jpg".
        val extension = if (filename.indexOf('.') > -1)
            filename.substring(filename.lastIndexOf('.'), filename.length)
        else
            "dat"
        // SHA-1 gives 20 bytes, which become 40 hex characters. The same filename always maps to
        // the same cache path.
        val md = MessageDigest.getInstance("SHA-1")
        val dir = File(cacheDir)
        if (!dir.exists()) {
            // mkdir creates only the last path element, so the parent of cacheDir must already
            // exist.
            if (!dir.mkdir()) {
                throw IllegalArgumentException("Could not create Cache dir!")
            }
        }

        // Wir berechnen einen echten Hash-String Wert, so bekommen wir aus
        // einem String bzw. einer URL, immer die gleiche Zufallscodierung.
        var hashString = ""
        if ("" != "") {
            hashString += filename
            md.update(hashString.toByteArray())
        } else {
            md.update(filename.toByteArray())
        }
        val digest = md.digest()
        val outDateiInBytes = File(cacheDir + "/" + convertToReadableString(digest) + extension)
        return outDateiInBytes.absolutePath
    }


    /**
     * Holt eine Einzelseite vom Remote Backend
     *
     * @param url
     */

    suspend fun getSinglePageIssueFromRemote(url: String) {
        val mHeaders = HashMap<String, String>()
        val mPostPayload = ""
        val data: ResponseObject = getContentJson(url, mHeaders, mPostPayload)


    }

    @Throws(ConnectionErrorException::class, JSONException::class)
    suspend fun getNavigationJson(mHeaders: HashMap<String, String>, payload: HashMap<String, String>) {
        val mEntityUrl = db.daoUrlTable().getUrlWithKey("navigation")
        val mEntityBaseUrl = db.daoUrlTable().getUrlWithKey("base")
        var navigationUrl: String = ""
        // An absolute "navigation" URL is used as is. A relative one is joined with the "base"
        // URL. Without a base, navigationUrl stays empty and no fetch is made.
        if (mEntityUrl?.value?.startsWith("http") == true) {
            navigationUrl = mEntityUrl.value
        } else {
            if (mEntityBaseUrl?.value != null && mEntityBaseUrl.value != "") {
                navigationUrl = buildNetworkUri(
                    mEntityBaseUrl.value,
                    mEntityUrl?.value ?: ""
                ).toString()
            }
        }
        // Suspends until the call on the main dispatcher has finished, before the remote fetch.
        withContext(Dispatchers.Main) {
            getNavigationJsonRequest(navigationUrl)
        }

        if (navigationUrl != "") {
            val json = getJsonPlainFromRemote(
                navigationUrl,
                mHeaders, payload
            )
            // Only JSON that parses into a data object is stored. An empty or unparsable response
            // leaves the table unchanged.
            if (JSONParser.transformJsonToDataObject(json) != null) {
                val mEntityContent = EntityContent(
                    baseUrl = navigationUrl,
                    contentJson = json,
                    apps = null
                )
                db.daoContentTable()
                    .insertEntityContent(arrayListOf(mEntityContent))
            }
        }
    }

    @Throws(ConnectionErrorException::class, JSONException::class)
    fun getJsonPlainFromRemote(
        url: String,
        mHeaders: HashMap<String, String>,
        payload: HashMap<String, String>
    ): String {
        // Caller headers are copied first, so the fixed headers below override any caller value
        // under the same key.
        val headers = HashMap<String, String>()
        headers.putAll(mHeaders)
        headers.put("Accept", "*/*")
        headers.put("Content-Type", "application/json")
        headers.put("x-client", "wrapper-app")
        headers.put("HTTP-X-CLIENT", "wrapper-app")
        headers.put("source-type", "grid")
        headers.put("version", "102")
        headers.put("os", "android")
        headers.put("appid", "4711")
        val postPayload = HashMap<String, String>()
        postPayload.putAll(payload)
        val mEntityBaseUrl = db.daoUrlTable().getUrlWithKey("constraint_layouts")
        var data: Response<String>? = null
        var json = ""
        // Without a "constraint_layouts" URL, no request is made and the result is an empty
        // string.
        if (mEntityBaseUrl?.value != null && mEntityBaseUrl.value != "") {
            var mUrlString: String = ""
            if (mEntityBaseUrl.value.startsWith("http")) {
                mUrlString = mEntityBaseUrl.value
            } else {
                val mUrl = db.daoUrlTable().getUrlWithKey("base")
                if (mUrl?.value != null && mUrl.value != "") {
                    mUrlString = buildNetworkUri(
                        mUrl.value,
                        mEntityBaseUrl.value
                    ).toString()
                }
            }
            // Exceptions from the call are swallowed and leave data null. In that case the method
            // returns an empty string. Only a non-successful HTTP response throws.
            try {
                val mCall = webService.getJsonFromUrl(
                    mUrlString,
                    headers, buildJsonRequestString(false, postPayload)
                )
                data = mCall.execute()
            } catch (e: Throwable) {
            }

            if (data != null && data.isSuccessful()) {
                data.body()?.let {
                    json = it
                }
            } else {
                if (data != null) {
                    val message = data.toString()
                    throw ConnectionErrorException(message)
                }
            }
        }
        return json
    }

    fun getLayoutJson(mHeaders: HashMap<String, String>, payload: HashMap<String, String>) {
        val headers = HashMap<String, String>()
        headers.putAll(mHeaders)
        headers.put("Accept", "*/*")
        headers.put("Content-Type", "application/json")
        headers.put("x-client", "wrapper-app")
        headers.put("HTTP-X-CLIENT", "wrapper-app")
        headers.put("source-type", "grid")
        headers.put("version", "102")
        headers.put("os", "android")
        headers.put("appid", "4711")
        val postPayload = HashMap<String, String>()
        postPayload.putAll(payload)
        val mEntityBaseUrl = db.daoUrlTable().getUrlWithKey("constraint_layouts")
        var data: Response<String>? = null
        if (mEntityBaseUrl?.value != null && mEntityBaseUrl.value != "") {
            var mUrlString: String = ""
            if (mEntityBaseUrl.value.startsWith("http")) {
                mUrlString = mEntityBaseUrl.value
            } else {
                val mUrl = db.daoUrlTable().getUrlWithKey("base")
                if (mUrl?.value != null && mUrl.value != "") {
                    mUrlString = buildNetworkUri(
                        mUrl.value,
                        mEntityBaseUrl.value
                    ).toString()
                }
            }
            try {
                val mCall = webService.getJsonFromUrl(
                    mUrlString,
                    headers, buildJsonRequestString(false, postPayload)
                )
                data = mCall.execute()
            } catch (e: Throwable) {
            }

            if (data != null) {
                data.isSuccessful()
            }
        }
    }

    /**
     * Find Meta Objects filtered by a type
     *
     * @param entity DataObject to search through
     * @param type Naame des Types z.B. 'tr'
     * @return Rekursive Suche nach dem Typ.
     */
    private fun findChildrenByType(
        entity: DataObjectRefactored,
        type: String
    ): DataObjectRefactored? {

        // Depth-first search in which a later match replaces an earlier one, including the entity
        // itself. The result is the last node of the given type in pre-order, or null when none
        // matches.
        var result: DataObjectRefactored? = null

        if ((if (entity != null) entity.meta?.type else null) == type) {
            result = entity
        }
        val children: ArrayList<DataObjectRefactored> = entity.children ?: arrayListOf()
        children.forEach { child ->
            result = findChildrenByType(child, type) ?: result
        }
        return result
    }



    /**
     * Find a Content object by a type
     *
     * @param entity
     * @param type
     * @return
     */
    private fun findContentObjectByType(
        entity: DataObjectRefactored,
        type: Int
    ): DataObjectContentRefactored? {
        var result: DataObjectContentRefactored? = null

        // The first match in pre-order wins. If the matching node has null content, the parent
        // loop goes on with the next sibling.
        if (entity.type == type) {
            return entity.content
        }
        val children: ArrayList<DataObjectRefactored>?
        children = entity.children
        if (children != null) {
            for (child in children) {
                result = findContentObjectByType(child, type)
                if (result != null) {
                    break
                }
            }
        }
        return result
    }

    @Throws(DataMigrationException::class)
    fun applyMigrationPolicies(
        versionCode: Long,
        versionName: String,
        hardCodedAppVersion: String,
        c: Context
    ): Boolean {
        val all_app_info: List<EntityAppInfo> = db.daoAppInfo().getAppInfoPlain()
        val appInfo: EntityAppInfo
        // With no stored row, a new one is built with hardCodedAppVersion. That means a new
        // install always counts as needing migration.
        val newInstall = all_app_info.isEmpty()
        if (!newInstall) appInfo = all_app_info[0]
        else {
            val date = Date()
            appInfo = EntityAppInfo(hardCodedAppVersion, "myNewUserAgent", date)
        }
        // toInt throws NumberFormatException if the stored or hardcoded version is not a plain
        // integer.
        val currentCacheVersion: Int = appInfo.appVersion.toInt()
        val newCacheInfoversion: String = hardCodedAppVersion

        val needsMigration = currentCacheVersion < newCacheInfoversion.toInt() || newInstall

        if (needsMigration) {
            if (newInstall) {
                // listFiles returns null if the directory cannot be read, which leaves nothing to
                // move. Subdirectories are skipped.
                val all_files = c.cacheDir.listFiles() ?: arrayOf()
                for (file in all_files) {
                    if (!file.isDirectory) {
                        val destFile = File(c.filesDir.absolutePath + "/" + file.name)
                        try {
                            // A failed move only skips that file, and the remaining files are
                            // still moved.
                            moveFile(file, destFile)
                        } catch (e: IOException) {
                        }
                    }
                }
                var persitentCache = db.daoOfflineCacheTable().getAllEntityOfflineCache()
                persitentCache.forEach { offlineChache : EntityOfflineCache ->
                    if (offlineChache.localPath != null) {
                        if (offlineChache.localPath?.contains("/cache/") == true) {
                            // The replace covers every "/cache/" segment. For example,
                            // ".../cache/a.jpg" becomes ".../files/a.jpg", matching where the
                            // files were moved above.
                            offlineChache.localPath = offlineChache.localPath?.replace("/cache/", "/files/")
                        }
                    }
                }
                // The whole list is written back, including entries whose path did not change.
                db.daoOfflineCacheTable().insertEntitiesOfflineCache(persitentCache)

                appInfo.appVersion = hardCodedAppVersion
            }
        }
        // The user agent is rebuilt and the row saved on every call, whether or not a migration
        // ran. The method always returns true.
        appInfo.userAgent = buildUserAgentString(versionCode, versionName)
        db.daoAppInfo().insertAppInfo(appInfo)
        return true

    }


}
