package pridano.zennebex.de.datalibrary

import android.util.Base64
import androidx.lifecycle.LiveData
import pridano.zennebex.de.datalibrary.data.RegionData
import pridano.zennebex.de.datalibrary.database.standard.DatabaseStandard
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityPermission
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityRegion
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUrl
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUser
import pridano.zennebex.de.datalibrary.exceptions.ConnectionErrorException
import pridano.zennebex.de.datalibrary.webservice.WebService
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.ArrayList
import java.util.HashMap
import javax.inject.Singleton
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response

/**
 * The Repository class is the central data access point for the application.
 * It acts as a mediator between the local database (DatabaseStandard) and the remote web service (WebService).
 * It also holds LiveData objects for permissions, user, and regions.
 *
 * This class is annotated with @Singleton so that only one instance is created throughout the lifetime of the application.
 * It implements CoroutineScope to support asynchronous operations using Kotlin Coroutines.
 *
 * @property db The local database instance.
 * @property webService The remote web service interface.
 * @property permissions LiveData list of EntityPermission objects.
 * @property user LiveData EntityUser object.
 * @property regions LiveData list of EntityRegion objects.
 */
@Singleton
class Repository(
    private val db: DatabaseStandard,
    private val webService: WebService,
    private val permissions: LiveData<List<EntityPermission>>,
    private val user: LiveData<EntityUser>,
    private val regions: LiveData<List<EntityRegion>>
) : CoroutineScope {

    /**
     * The Coroutine context for this repository, which combines the Job and the default dispatcher.
     *
     * @return CoroutineContext with Dispatchers.Default and a new SupervisorJob.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + SupervisorJob()

    /**
     * Writes the response body from a ResponseBody to a file on disk.
     *
     * @param fileName The path to the file where the content should be written.
     * @param responseBody The ResponseBody containing the file content.
     * @return True if the file was written successfully, false otherwise.
     */
    internal fun writeToDisk(fileName: String, responseBody: ResponseBody): Boolean {
        try {
            val futureStudioIconFile = File(fileName)
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null
            try {
                // The response is copied in 4096-byte chunks, so the body is never held in memory
                // whole.
                val fileReader = ByteArray(4096)

                inputStream = responseBody.byteStream()
                // Truncates an existing file. A missing parent directory throws an IOException,
                // giving false. A failed copy leaves the bytes written so far on disk.
                outputStream = FileOutputStream(futureStudioIconFile)

                while (true) {
                    val read = inputStream.read(fileReader)
                    if (read == -1) break
                    outputStream.write(fileReader, 0, read)
                }
                outputStream.flush()
                // The finally block still runs after this return and closes both streams.
                return true
            } catch (e: IOException) {
            } finally {
                // An IOException from close() here overrides the pending return true. The outer
                // catch then returns false.
                inputStream?.close()
                outputStream?.close()
            }
            return false
        } catch (e: IOException) {
            return false
        }
    }

    /**
     * Retrieves HTTP access credentials for a given URL from the local database.
     * If no specific credentials are found, default credentials are returned.
     *
     * @param url The URL for which credentials should be retrieved.
     * @return A HashMap containing the username and password.
     */
    private fun setHtAccess(url: String?): HashMap<String, String?> {
        var baseUrl = url!!
        if (url.startsWith("http")) {
            // scheme and host only: cut at the first '/' after "https://"
            val n = url.indexOf('/', 8)
            if (n >= 0) baseUrl = url.substring(0, n)
        }
        val headers = HashMap<String, String?>()
        val htAccess = db.daoHtAccessTable().getHtAccessByBaseUrl(baseUrl)
        if (htAccess != null) {
            headers["HT_ACCESS_USERNAME"] = htAccess.username
            headers["HT_ACCESS_PASSWORD"] = htAccess.password
        } else {
            headers["HT_ACCESS_USERNAME"] = "YOUR_HTACCESS_USERNAME"
            headers["HT_ACCESS_PASSWORD"] = "YOUR_HTACCESS_PASSWORD"
        }
        return headers
    }

    /**
     * Synchronously retrieves the user plain entity from the local database.
     *
     * @return EntityUser if found, or null if no user is stored.
     */
    fun getUserPlain(): EntityUser? {
        return db.daoUser().getUserPlain()
    }

    /**
     * Fetches region data from the remote web service and updates the local database with the new data.
     * If a regions URL is defined in the database, it is used instead of the provided one; if that URL
     * is not absolute, the stored base URL (or the fallback base URL) is used instead.
     *
     * @param fallbackUrl The default URL for fetching regions.
     * @param fallbackBaseUrl The base URL used when the stored regions URL is not absolute and no base URL is stored.
     * @throws ConnectionErrorException if a connection error occurs during the remote call.
     */
    @Throws(ConnectionErrorException::class, JSONException::class)
    fun getRegionData(fallbackUrl: String, fallbackBaseUrl: String) {
        var checkUrlExtension = fallbackUrl
        val urlRegions = db.daoUrlTable().getUrlWithKey("regions")
        if (urlRegions != null) {
            // Throws if a "regions" row exists with a null value.
            checkUrlExtension = urlRegions.value!!
            // A relative stored regions URL is not joined to the base. The base URL, stored or
            // fallback, replaces it entirely as the request URL.
            if (!checkUrlExtension.startsWith("http")) {
                val mainUrl = db.daoUrlTable().getUrlWithKey("base")
                checkUrlExtension = mainUrl?.value ?: fallbackBaseUrl
            }
        }
        val htAccess = setHtAccess(checkUrlExtension)
        val headers = HashMap<String, String?>()
        val payload = HashMap<String, String>()
        // setHtAccess always fills both keys, so the Authorization header is always added.
        if (htAccess.isNotEmpty()) {
            val header = htAccess["HT_ACCESS_USERNAME"] + ":" + htAccess["HT_ACCESS_PASSWORD"]
            // NO_WRAP keeps the Base64 text on one line. Line breaks would make the header value
            // invalid.
            val authHeader = "Basic " + Base64.encodeToString(header.toByteArray(charset("UTF-8")), Base64.NO_WRAP)
            headers["Authorization"] = authHeader
        }
        var response: Response<String>? = null
        try {
            response = webService.getJsonFromUrl(checkUrlExtension, headers, buildJsonRequestString(false, payload)).execute()
        } catch (e: Exception) {
            throw ConnectionErrorException(-1).apply { message = e.message ?: "" }
        } catch (t: Throwable) {
            throw ConnectionErrorException(-1).apply { message = "Ein unbekannter Fehler ist aufgetreten, bitte versuchen Sie es später noch einmal." }
        }
        // A missing body, such as on a non-2xx response, is read as "{}" and gives an empty region
        // list; the merge then deletes every stored region. A body that is not a JSON object makes
        // JSONObject throw JSONException.
        val body = response?.body() ?: "{}"
        val root = JSONObject(body)
        // A missing or non-array "regions" entry yields no regions rather than an error.
        val regionsArray = try { root.getJSONArray("regions") } catch (e: JSONException) { JSONArray() }
        val regionsList = ArrayList<EntityRegion>()

        for (i in 0 until regionsArray.length()) {
            val regionObj = try { regionsArray.getJSONObject(i) } catch (e: JSONException) { null }
            if (regionObj != null) {
                // Each array element is an object keyed by region id. Each object-valued entry
                // becomes one region, and other values are skipped.
                val keys = regionObj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val regionData = regionObj.optJSONObject(key)
                    if (regionData != null) {
                        val label = regionData.optString("label", "")
                        val subLabel = regionData.optString("sublabel", "")
                        val permissionsList = ArrayList<String>()
                        val permissionsArray = regionData.optJSONArray("permissions")
                        if (permissionsArray != null && permissionsArray.length() > 0) {
                            for (j in 0 until permissionsArray.length()) {
                                val permissionValue = permissionsArray.optString(j)
                                if (permissionValue != null) {
                                    permissionsList.add(permissionValue)
                                }
                            }
                        }
                        val url = regionData.optString("url", "")
                        val kioskUrl = regionData.optString("kioskUrl", "")
                        val baseUrl = regionData.optString("baseUrl", "")
                        val hostsHashMap = HashMap<String, String>()
                        val hostsJsonObject = regionData.optJSONObject("hosts")
                        if (hostsJsonObject != null) {
                            val hostKeys = hostsJsonObject.keys()
                            while (hostKeys.hasNext()) {
                                val hostKey = hostKeys.next()
                                val hostValue = hostsJsonObject.optString(hostKey)
                                if (hostValue != null) {
                                    hostsHashMap[hostKey] = hostValue
                                }
                            }
                        }
                        val currSchemeAndHost = regionData.optString("currSchemeAndHost", "")
                        val searchUrl = regionData.optString("searchUrl", "")
                        val authLoginUrl = regionData.optString("authLoginUrl", "")
                        val authPermissionUrl = regionData.optString("authPermissionUrl", "")
                        val authRegisterUrl = regionData.optString("authRegisterUrl", "")
                        val image = regionData.optString("image", "")
                        val authProductBuyUrl = regionData.optString("authProductBuyUrl", "")
                        // Without a default, org.json's optString still returns "" for a missing
                        // key.
                        val aboOrderUrl = regionData.optString("aboOrderUrl")
                        val epaperNewsUrl = regionData.optString("epaperNewsUrl", "")
                        // Permissions are stored as the raw JSON array text.
                        // setUserSelectedRegioId parses them back.
                        val permissionsString = permissionsArray?.toString() ?: "[]"
                        regionsList.add(
                            EntityRegion(
                                idString = key,
                                currSchemeAndHost = currSchemeAndHost,
                                label = label,
                                subLabel = subLabel,
                                url = url,
                                aboOrderUrl = aboOrderUrl,
                                baseUrl = baseUrl,
                                kioskUrl = kioskUrl,
                                searchUrl = searchUrl,
                                authLoginUrl = authLoginUrl,
                                authPermissionUrl = authPermissionUrl,
                                authRegisterUrl = authRegisterUrl,
                                authProductBuyUrl = authProductBuyUrl,
                                epaperNewsUrl = epaperNewsUrl,
                                image = image,
                                permissions = permissionsString
                            )
                        )
                    }
                }
            }
        }
        mergeAndInsertRegions(regionsList)
    }

    /**
     * Overwrites the urls table with region specific urls
     * from the region data of the selected region.
     * @param database the app's main data base
     * @param regionDataOfSelectedView the object keeping region specific url data
     */
    fun addOrReplaceRegionUrls(database: DatabaseStandard?, regionDataOfSelectedView: RegionData?) {

        // Either argument null means nothing is written.
        if (null != database && null != regionDataOfSelectedView) {

            val l_locList: MutableList<EntityUrl> = ArrayList<EntityUrl>()
            // Empty values are skipped, so the table keeps whatever it already holds for those
            // keys.
            if ("" != regionDataOfSelectedView.currSchemeAndHost) {
                l_locList.add(EntityUrl(null, "currSchemeAndHost", regionDataOfSelectedView.currSchemeAndHost))
            }
            if ("" != regionDataOfSelectedView.baseUrl) {
                l_locList.add(EntityUrl(null, "regionBaseUrl", regionDataOfSelectedView.baseUrl))

            }
            val liveFromServer = regionDataOfSelectedView.currSchemeAndHost + regionDataOfSelectedView.baseUrl
            if ("" != liveFromServer) {
                l_locList.add(EntityUrl(null, "live", liveFromServer))

            }
            if ("" != regionDataOfSelectedView.url) {
                // The "kioskUrl" key takes the region's url field.
                l_locList.add(EntityUrl(null, "kioskUrl", regionDataOfSelectedView.url))
            }
            if ("" != regionDataOfSelectedView.searchUrl) {
                l_locList.add(EntityUrl(null, "searchUrl", regionDataOfSelectedView.searchUrl))
            }
            if ("" != regionDataOfSelectedView.authProductBuyUrl) {
                l_locList.add(EntityUrl(null, "authProductBuyUrl", regionDataOfSelectedView.authProductBuyUrl))
            }

            database.daoUrlTable().insertEntityUrl(l_locList)

        }

    }

    /**
     * Sets the user's selected region by its ID and updates the local database.
     * If the user does not exist, a new user entity is created.
     *
     * @param regioId The ID of the region to select.
     */
    fun setUserSelectedRegioId(regioId: Int) {
        val entityUser: EntityUser?
        val userPlain = db.daoUser().getUserPlain()
        if (userPlain != null) {
            entityUser = userPlain
            entityUser.selected_region = regioId
        } else {
            // There is one user row with a fixed _id of 1. Its four string fields start empty.
            entityUser = EntityUser("", "", "", "", regioId, null)
            entityUser._id = 1
        }
        // The selection is saved even when no region with this id exists.
        db.daoUser().insertUser(entityUser)

        val permissions = ArrayList<String>()

        val entityRegion = db.daoRegions().getRegionById(regioId)
        try {
            // A missing region or null permissions gives an empty list. On malformed JSON, parsing
            // stops and the entries read before the error are kept.
            val s = entityRegion?.permissions ?: "[]"
            val jsonArray = JSONArray(s)
            for (i in 0..<jsonArray.length()) {
                permissions.add(jsonArray.getString(i))
            }
        } catch (e: JSONException) {
        }

        // URL entries are rewritten only when the region exists locally.
        if (null != entityRegion) {
            val regionData = RegionData(
                idString = entityRegion.idString,
                label = if (null == entityRegion.label) "" else entityRegion.label,
                image = entityRegion.image,
                subLabel = if (null == entityRegion.subLabel) "" else entityRegion.subLabel,
                permissions = permissions,
                url = entityRegion.url,
                hosts = HashMap<String?, String?>(),
                currSchemeAndHost = entityRegion.currSchemeAndHost,
                kioskUrl = entityRegion.kioskUrl,
                searchUrl = entityRegion.searchUrl,
                baseUrl = entityRegion.baseUrl,
                authLoginUrl = entityRegion.authLoginUrl,
                authPermissionUrl = entityRegion.authLoginUrl,
                authRegisterUrl = entityRegion.authRegisterUrl,
                authProductBuyUrl = entityRegion.authProductBuyUrl,
                aboOrderUrl = entityRegion.aboOrderUrl
            )
            addOrReplaceRegionUrls(db, regionData)
        }
    }

    /**
     * Synchronously retrieves all regions from the local database.
     *
     * @return A list of EntityRegion objects.
     */
    fun getRegionsPlain(): List<EntityRegion> {
        return db.daoRegions().getRegions()
    }

    /**
     * Merges the new region list with existing regions in the database.
     * Regions not present in the new list are removed.
     * New regions not already in the database are inserted.
     * Also attempts to update the user's selected region based on previous selection
     * and stores that region's currSchemeAndHost url.
     *
     * @param newRegions The list of regions fetched from the remote service.
     */
    private fun mergeAndInsertRegions(newRegions: ArrayList<EntityRegion>) {
        val oldRegions = db.daoRegions().getRegions()
        val toDelete = ArrayList<EntityRegion>()
        val toInsert = ArrayList<EntityRegion>()
        var terminated:EntityRegion?=null
        val regionId = db.daoUser().getUserRegionId()
        for (oldRegion in oldRegions) {
            // Membership uses EntityRegion.equals, so what counts as an unchanged region follows
            // that definition.
            if (!newRegions.contains(oldRegion)) {
                // If the user's selected region is being removed, it is kept so its replacement
                // can be found by idString once the new rows exist.
                if (oldRegion._id == regionId) terminated = oldRegion
                toDelete.add(oldRegion)
            }
        }
        for (newRegion in newRegions) {
            if (!oldRegions.contains(newRegion)) {
                toInsert.add(newRegion)
            }
        }
        val userEntity = db.daoUser().getUserPlain()
        // Delete runs before the lookup below, and insertion must also come first, so
        // getRegionByIdString finds the newly inserted row and its new _id.
        db.daoRegions().deleteRegions(toDelete)
        db.daoRegions().addRegions(toInsert)
        var region: EntityRegion? = null
        terminated?.let {
            region = db.daoRegions().getRegionByIdString(it.idString)
            if(userEntity != null)
                // If no region with the old idString was inserted, selected_region becomes null.
                userEntity.selected_region = region?._id
        }
        userEntity?.let {
            db.daoUser().insertUser(it)
        }

        userEntity?.let {
            db.daoUser().insertUser(it)
        }

        val entityRegion = region
        if(null != entityRegion) {
            // Only written when the selected region was replaced. It stores the replacement's
            // currSchemeAndHost.
            val url = EntityUrl(null, "currSchemeAndHost", entityRegion.currSchemeAndHost)
            db.daoUrlTable().insertEntityUrl(arrayListOf(url))
        }

    }

}
