package pridano.zennebex.de.datalibrary

import android.net.Uri
import android.util.Base64
import pridano.zennebex.de.datalibrary.data.DataObjectRefactored
import pridano.zennebex.de.datalibrary.database.standard.DatabaseStandard
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityPermission
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityRegion
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUser
import pridano.zennebex.de.datalibrary.exceptions.ConnectionErrorException
import pridano.zennebex.de.datalibrary.parser.JSONParser
import pridano.zennebex.de.datalibrary.webservice.WebService
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.channels.FileChannel
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.Response

@Singleton
class Repository constructor(
    private val db: DatabaseStandard,
    private val webService: WebService
) : CoroutineScope {

    private fun moveFile(src: File, dst: File) {
        // A missing source leaves the destination untouched.
        if (!src.exists()) return
        var inputStream: FileInputStream? = null
        var outputStream: FileOutputStream? = null
        var source: FileChannel? = null
        var destination: FileChannel? = null
        try {
            if (!dst.exists()) dst.createNewFile()

            inputStream = FileInputStream(src)
            outputStream = FileOutputStream(dst)
            source = inputStream.channel
            destination = outputStream.channel

            source?.transferTo(0, source.size(), destination)
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            runCatching { inputStream?.close() }
            runCatching { outputStream?.close() }
            runCatching { source?.takeIf { it.isOpen }?.close() }
            runCatching { destination?.takeIf { it.isOpen }?.close() }
            src.delete()
        }
    }

    fun checkIfMigrationIsNeeded(hardCodedAppVersion: String): Boolean {
        val currentAppVersion = db.daoAppInfo().appInfoPlain
        // A missing app info row counts as needing migration. Both versions must parse as integers
        // or toInt throws; stored "101" against "102" gives true, while equal values give false.
        if (currentAppVersion.isEmpty() || currentAppVersion[0].appVersion.toInt() < hardCodedAppVersion.toInt()) return true
        return false
    }

    /**
     * Downloads a preview issue for the region of the current user.
     *
     * @param url    the url of the preview issue, absolute or relative to the scheme and host of the region
     * @param secret the auth token sent with the request
     *
     * @return [DataObjectRefactored] containing the results of the webservice call
     */
    fun downloadPreviewIssue(url: String, secret: String): DataObjectRefactored {
        var downloadUrl = url
        // Without a stored user region the result is -1, and the method returns an empty
        // DataObjectRefactored without any network call.
        val currUserRegionId: Int = db.daoUser().userRegionId ?: -1
        if (currUserRegionId > -1) {
            val regionInfo: EntityRegion? = db.daoRegions().getRegionById(currUserRegionId)
            // A startsWith "http" check also matches "https", so only relative paths get the
            // region's scheme and host. If the region row is missing, an empty base is used.
            if (!downloadUrl.startsWith("http")) {
                downloadUrl = buildNetworkUri(
                    regionInfo?.currSchemeAndHost ?: "",
                    downloadUrl
                ).toString()
            }

            //now we must get the HT_ACCESS_USERNAME and PASSWORD for the current REGION!
            val hashMapHtAccess: HashMap<String, String> = setHtAccess(downloadUrl)
            //Now building the header for the webservice
            val header = HashMap<String, String>()
            val payload = HashMap<String, String>()
            header["Accept"] = "*/*"
            header["Content-Type"] = "application/json"
            header["x-client"] = "wrapper-app"
            header["HTTP-X-CLIENT"] = "wrapper-app"
            header["source-type"] = "grid"
            header["version"] = "102"
            header["appid"] = "4711"
            header["authtoken"] = secret
            header["os"] = "android"
            // Basic auth is added only when htaccess credentials exist for the URL. NO_WRAP keeps
            // the Base64 value on one line, as an HTTP header needs.
            if (hashMapHtAccess.size > 0) {
                val basicAuth = hashMapHtAccess["HT_ACCESS_USERNAME"] + ":" + hashMapHtAccess["HT_ACCESS_PASSWORD"]
                header["Authorization"] = "Basic " + Base64.encodeToString(basicAuth.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            }

            val userPlain: EntityUser? = db.daoUser().userPlain
            payload["authtoken"] = secret
            var preFilter: String? = null
            var wsResponse: Response<String>? = null
            try {
                wsResponse = webService.getJsonFromUrl(downloadUrl, header, buildJsonRequestString(false, payload)).execute()
            } catch (sse: Exception) {
                //CANNOT RETRIEVE DATA FROM SERVER
                throw ServerErrorException()
            } catch (e: Throwable) {
                throw ConnectionErrorException()
            }

            // Any non-2xx response yields an empty DataObjectRefactored instead of an exception. A
            // null body is parsed as an empty JSON array.
            if (wsResponse?.isSuccessful == true) {
                preFilter = wsResponse.body()
            } else {
                return DataObjectRefactored()
            }
            val response = JSONParser.transformJsonToDataObject(preFilter ?: "[]")
            return response?.dataObject ?: DataObjectRefactored()
        }
        return DataObjectRefactored()
    }

    /**
     * Runs on the main thread before the magic link login starts.
     */
    private fun executeMagicLink2(parent: Repository) {}

    /**
     * Runs on the main thread after a successful magic link login.
     */
    private fun executeMagicLink3(parent: Repository) {}

    /**
     * Runs on the main thread when the server rejected the magic link login with a message.
     */
    private fun executeMagicLink4(parent: Repository, message: String) {}

    /**
     * Runs on the main thread when the magic link request failed with an exception.
     */
    private fun executeMagicLinkResponse2(parent: Repository, e: Exception) {}

    /**
     * Runs on the main thread when the magic link request failed with a throwable that is no exception.
     */
    private fun executeMagicLinkResponse3(parent: Repository, e: Throwable) {}

    @Throws(ServerErrorException::class, ConnectionErrorException::class)
    suspend fun executeMagicLink(uri: Uri, secret: String): Boolean {
        // Each UI hook is switched onto the main dispatcher, so the blocking database and network
        // work stays off it.
        withContext(Dispatchers.Main) { executeMagicLink2(this@Repository) }
        // A link without a sessionid is still sent, carrying an empty sessionid value.
        val secretToken = uri.getQueryParameter("sessionid")?:""

        //read out the webservice url from the url table
        var url: String = db.daoUrlTable().getUrlWithKey("personalDataBySession")?.value ?: ""
        // Returning here skips every hook after executeMagicLink2 and sends no request.
        if (url == "") return false
        //now we must get the HT_ACCESS_USERNAME and PASSWORD for the current REGION!
        val hashMapHtAccess = setHtAccess(url)
        //Now building the header for the webservice
        val header = HashMap<String, String>()
        val payload = HashMap<String, String>()
        payload["sessionid"] = secretToken
        header["Accept"] = "*/*"
        header["Content-Type"] = "application/json"
        header["x-client"] = "wrapper-app"
        header["HTTP-X-CLIENT"] = "wrapper-app"
        header["source-type"] = "grid"
        header["version"] = "102"
        header["authtoken"] = secret
        header["appid"] = "4711"
        header["os"] = "android"
        if (hashMapHtAccess.size > 0) {
            val basicAuth = hashMapHtAccess["HT_ACCESS_USERNAME"] + ":" + hashMapHtAccess["HT_ACCESS_PASSWORD"]
            header["Authorization"] = "Basic " + Base64.encodeToString(basicAuth.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        }
        var wsResponse: Response<String>? = null
        val json: String
        val jObject: JSONObject
        // The auth token goes into the payload only when it is non-empty. The header keeps it
        // either way.
        if (!"".equals(header["authtoken"])) {
            payload["authtoken"] = header["authtoken"]!!
        }
        try {
            // execute() is a blocking Retrofit call, so it runs on the IO dispatcher.
            withContext(Dispatchers.IO) {
                wsResponse = webService.getJsonFromUrl(url, header, buildJsonRequestString(false, payload)).execute()
            }
        } catch (sse: Exception) {
            //CANNOT RETRIEVE DATA FROM SERVER
            withContext(Dispatchers.Main) { executeMagicLinkResponse2(this@Repository, sse) }
            throw ServerErrorException()
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) { executeMagicLinkResponse3(this@Repository, e) }
            throw ConnectionErrorException()
        }

        if (wsResponse?.isSuccessful == true) {
            json = wsResponse?.body() ?: "{}"
            jObject = JSONObject(json)
            // A 2xx reply can still report failure through "success". Only an explicit true logs
            // the user in.
            val success = jObject.optBoolean("success", false)
            if (success) {
                val firstname = jObject.optString("firstname", "")
                val lastname = jObject.optString("lastname", "")
                val plenigoid = jObject.optString("plenigoid", "")
                val username = jObject.optString("username", "")

                //read out permissions
                val permissionsArrayObject = jObject.getJSONArray("permissions")
                val permissionsArray = ArrayList<EntityPermission>()
                var permissionObject: String
                for (i in 0 until permissionsArrayObject.length()) {
                    permissionObject = permissionsArrayObject.getString(i)
                    val permission = EntityPermission(permissionObject, "login", "")
                    permissionsArray.add(permission)
                }
                var user: EntityUser? = db.daoUser().userPlain
                // An existing user is updated in place so that fields not sent by this endpoint
                // keep their stored values. A new user gets null for the last two.
                if (user == null) {
                    user = EntityUser(
                        username,
                        plenigoid,
                        firstname,
                        lastname,
                        null,
                        null
                    )
                } else {
                    user.hash_id = (plenigoid)
                    user.firstname = (firstname)
                    user.lastname = (lastname)
                    user.username = (username)
                }
                // The user is stored before permissions are applied and before the success hook
                // runs.
                db.daoUser().insertUser(user)
                applyPermissions(permissionsArray)
                withContext(Dispatchers.Main) { executeMagicLink3(this@Repository) }
                return wsResponse?.isSuccessful == true

            }
            //have to read out the error message
            val errorMessage = jObject.optString("message", "")
            val connectionErrorException = ConnectionErrorException()
            connectionErrorException.setMessage(errorMessage)
            withContext(Dispatchers.Main) { executeMagicLink4(this@Repository, errorMessage) }
            throw connectionErrorException
        }
        // Uses the HTTP status of the failed response, or 0 when there is no response object.
        val cErrorException = ConnectionErrorException(wsResponse?.code() ?: 0)
        withContext(Dispatchers.Main) { executeMagicLink5(this@Repository) }
        throw cErrorException
    }

    /**
     * Runs on the main thread when the magic link request returned an unsuccessful response.
     */
    private fun executeMagicLink5(parent: Repository) {}

}
