package pridano.zennebex.de.datalibrary

import android.util.Base64
import android.util.Log
import androidx.lifecycle.LiveData
import pridano.zennebex.de.datalibrary.database.standard.DatabaseStandard
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityPermission
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityRegion
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUser
import pridano.zennebex.de.datalibrary.exceptions.ConnectionErrorException
import pridano.zennebex.de.datalibrary.webservice.WebService
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response

// Login, logout, permission checks and the auto-download check.
// Members used here and declared elsewhere in this class:
//   suspend fun applyPermissions(list: List<EntityPermission>)
//   fun setUserConfigData(key: String, value: String)
//   fun getUserConfigData(key: String): String
//   private fun setHtAccess(mUrl: String): HashMap<String, String>
//   fun buildJsonRequestString(isChecksumRequest: Boolean, theOtherPayload: HashMap<String, String>): String
//   fun buildNetworkUri(base: String, vararg mPathSegments: String): Uri
@Singleton
class Repository : CoroutineScope {

    private val logTag: String

    val webService: WebService
    val db: DatabaseStandard

    val user: LiveData<EntityUser>
    val regions: LiveData<List<EntityRegion>>

    private var lastPermissionsCall: Long = -1

    //region USER
    suspend fun login(mUrl: String, mHeaderMap: HashMap<String, String>, mUrlParameters: HashMap<String, String>): Boolean {

        var mCalledUrl = mUrl
        //Set the necessary Headers
        mHeaderMap["Accept"] = "*/*"
        mHeaderMap["Content-Type"] = "application/json"
        mHeaderMap["x-client"] = "wrapper-app"
        mHeaderMap["HTTP-X-CLIENT"] = "wrapper-app"
        mHeaderMap["source-type"] = "grid"
        mHeaderMap["version"] = "102"
        mHeaderMap["os"] = "android"

        // An empty URL falls back to the first stored region's login URL. With no regions, the
        // request goes out with "".
        if (mCalledUrl == "") {

            val mRegions = db.daoRegions().getRegions()

            if (mRegions.isNotEmpty()) {

                val mRegion = mRegions[0]
                // An absolute region URL is used as is. A relative one is appended to the region's
                // scheme and host.
                mCalledUrl = if(mRegion.authLoginUrl.startsWith("http")){
                    mRegion.authLoginUrl
                }else{
                    buildNetworkUri(mRegion.currSchemeAndHost, mRegion.authLoginUrl).toString()
                }
            }
        }

        val mHtAccessData = setHtAccess(mCalledUrl)
        val mHtAccess = mHtAccessData["HT_ACCESS_USERNAME"] + ":" + mHtAccessData["HT_ACCESS_PASSWORD"]
        val data: ByteArray = mHtAccess.toByteArray(Charset.forName("UTF-8"))
        val basicAuth = "Basic " + Base64.encodeToString(data, Base64.NO_WRAP)
        // The Authorization header is always set here, whatever setHtAccess returns.
        mHeaderMap["Authorization"] = basicAuth


        var call: Response<String>?
        var callHasFailed = false

        // Any failure while sending, including a thrown Throwable, becomes
        // ConnectionErrorException(-1).
        try {
            call = webService.getJsonFromUrl(mCalledUrl, mHeaderMap, buildJsonRequestString(false, mUrlParameters)).execute()
        } catch (t: Throwable) {
            call = null
            callHasFailed = true
        }

        when {
            callHasFailed -> {
                throw ConnectionErrorException(-1)
            }
            call == null -> {
                throw ConnectionErrorException(-1)
            }
            call.isSuccessful -> {
                val response = call.body()

                // A null body parses as "{}". That has no "success" key, so login returns true
                // without storing anything.
                val json = JSONObject(response ?: "{}")

                if (json.has("success")) {

                    val hasSuccess = json.getString("success")

                    val hasMessage: String = if (json.has("message")) {
                        json.getString("message")
                    } else {
                        ""
                    }

                    // getString turns a JSON boolean false into "false", so both a boolean and a
                    // string "false" reject the login with the server message.
                    if (hasSuccess == "false") {
                        val error = ConnectionErrorException(-1)
                        error.setMessage(hasMessage)
                        throw error
                    }

                    val hasUsername: String = if (json.has("username")) {
                        json.getString("username")
                    } else {
                        ""
                    }

                    val hasSession: String = if (json.has("sessionid")) {
                        json.optString("sessionid", "")
                    } else {
                        ""
                    }

                    val hasHashId: String = if (json.has("plenigoid")) {
                        json.getString("plenigoid")
                    } else {
                        ""
                    }

                    // A hash id of "500" is only reported to analytics. Login still continues and
                    // stores it.
                    if (hasHashId == "500") {
                        Log.e(logTag, "HASH ID IS 500 AT PERMISSIONS ENDPOINT")
                        Firebase.analytics.logEvent("hash_id") {
                            param("id", "500")
                            param("call", "permissions")
                        }
                    } else {
                        Log.i(logTag, "Hash ID correct: $hasHashId")
                    }

                    val hasFirstname: String = if (json.has("firstname")) {
                        json.getString("firstname")
                    } else {
                        ""
                    }

                    val hasLastname: String = if (json.has("lastname")) {
                        json.getString("lastname")
                    } else {
                        ""
                    }

                    // Keeps the region the previous user had selected across a re-login.
                    val hasRegion = db.daoUser().getUserPlain()?.selected_region


                    val user = EntityUser(hasUsername, hasHashId, hasFirstname, hasLastname, hasRegion, null)
                    // The user row is always written with _id 1.
                    user._id = 1
                    db.daoUser().insertUser(user)

                    // An empty session id leaves any previously stored session in place.
                    if (hasSession != "") {
                        setUserConfigData("sessionid", hasSession)
                    }

                    if (json.has("permissions")) {
                        val permissionList = ArrayList<EntityPermission>()

                        val permissions = json.getJSONArray("permissions")

                        for (i in 0 until permissions.length()) {

                            val permission = permissions.getString(i)

                            // Source "login" marks these permissions so logout can remove exactly
                            // them.
                            val permissionObj = EntityPermission(permission, "login", "")
                            permissionList.add(permissionObj)

                        }
                        applyPermissions(permissionList)
                    }
                }
            }
            else -> throw ConnectionErrorException(call.code())
        }

        return true

    }

    suspend fun logout(authToken: String) {

        val user = db.daoUser().getUserPlain()
        val session = getUserConfigData("sessionid")

        // Without a stored user, logout does nothing, not even local cleanup.
        if (user != null) {

            if (session != "") {

                val url = db.daoUrlTable().getUrlWithKey("logout")?.value
                if (url != null) {

                    if (url != "") {

                        // The server logout is sent only with a session and an absolute URL. Its
                        // failure is ignored.
                        if (url.startsWith("http")) {

                            val callHeader = hashMapOf<String, String>()

                            callHeader["Accept"] = "*/*"
                            callHeader["Content-Type"] = "application/json"
                            callHeader["x-client"] = "wrapper-app"
                            callHeader["HTTP-X-CLIENT"] = "wrapper-app"
                            callHeader["source-type"] = "grid"
                            callHeader["authtoken"] = authToken
                            callHeader["version"] = "102"
                            callHeader["os"] = "android"

                            val callParams = hashMapOf<String, String>()

                            callParams["sessionid"] = session
                            callParams["appid"] = "102"

                            try {
                                webService.getJsonFromUrl(url, callHeader, buildJsonRequestString(false, callParams)).execute()
                            } catch (t: Throwable) {
                                //silent catch
                            }

                        }
                    }
                }
            }

            // Local cleanup runs whether or not the server logout happened or succeeded.
            db.daoUser().deleteUser(user)

            val permissionsFromLogin = db.daoPermissions().getPermissionsPlain().map {

                // Case-insensitive match on the source, so only login-granted permissions are
                // deleted and all others stay.
                val permissionSource = it.permission_source.toUpperCase(Locale.GERMAN)
                return@map when (permissionSource) {
                    "LOGIN" -> it
                    else -> null
                }
            }.filterNotNull()

            db.daoPermissions().delete(permissionsFromLogin)
        }
    }

    fun getPermissionsPlain(): List<EntityPermission> {
        return db.daoPermissions().getPermissionsPlain()
    }

    /**
     * With a list given, returns true as soon as any entry equals a stored permission, so an empty
     * list gives false. With null, checks the stored keys against the selected region's permission
     * list.
     */
    fun checkUserPermissions(permissionsToCheck: List<EntityPermission>?): Boolean {

        val givenPermissionList = db.daoPermissions().getPermissionsPlain()

        if (permissionsToCheck != null) {
            permissionsToCheck.forEach {
                if (givenPermissionList.contains(it)) {
                    return true
                }
            }
        } else {

            val user = db.daoUser().getUserPlain()
            // A missing user looks up region id -1.
            val region = db.daoRegions().getRegionById(user?.selected_region ?: -1)


            val oderRegionPermissions: MutableList<String> = emptyList<String>().toMutableList()

            region?.let {
                // region.permissions must be a JSON array string, or JSONArray throws.
                val array = JSONArray(region.permissions)
                for (i in 0 until array.length()) {
                    oderRegionPermissions.add(
                        array.getString(i)
                    )
                }
            }

            givenPermissionList.forEach {
                if (oderRegionPermissions.contains(it.permission_key)) {
                    return true
                }
            }

        }

        return false

    }

    suspend fun updateUserPermissionFromRemote(authToken: String) {

        val user = db.daoUser().getUserPlain()
        // Resolved before the throttle check, with id -1 when there is no user.
        val mRegion = db.daoRegions().getRegionById(user?.selected_region ?: -1)

        // Throttles the remote check to one call per 300,000 ms (1000 * 60 * 5). The timestamp is
        // set before the request and before the user check, so a failed or skipped attempt also
        // blocks further attempts for five minutes.
        if (lastPermissionsCall == -1L || (System.currentTimeMillis() - lastPermissionsCall) > 1000 * 60 * 5) {

            lastPermissionsCall = System.currentTimeMillis()

            if (user != null) {

                // URL fallback order: the selected region's permission URL, then the "permissions"
                // URL table entry, then "".
                var url = mRegion?.authPermissionUrl ?: db.daoUrlTable().getUrlWithKey("permissions")?.value ?: ""

                // A relative URL is resolved against the region's scheme and host, or against the
                // "base" URL table entry when there is no region.
                if (!url.startsWith("http")) {
                    url = buildNetworkUri(mRegion?.currSchemeAndHost ?: db.daoUrlTable().getUrlWithKey("base")?.value ?: "", url).toString()
                }

                if (url != "") {

                    val htAccess = setHtAccess(url)

                    val callHeader = hashMapOf<String, String>()
                    val callParams = hashMapOf<String, String>()


                    callHeader["Accept"] = "*/*"
                    callHeader["Content-Type"] = "application/json"
                    callHeader["x-client"] = "wrapper-app"
                    callHeader["HTTP-X-CLIENT"] = "wrapper-app"
                    callHeader["source-type"] = "grid"
                    callHeader["version"] = "102"
                    callHeader["appid"] = "4711"
                    callHeader["authtoken"] = authToken
                    callHeader["os"] = "android"


                    // The stored hash id is sent as "plenigoid".
                    callParams["plenigoid"] = user.hash_id


                    if (callParams["plenigoid"] == "500") {
                        Log.e(logTag, "HASH ID IS 500 AT PERMISSIONS ENDPOINT")
                        Firebase.analytics.logEvent("hash_id") {
                            param("id", "500")
                            param("call", "permissions")
                        }
                    } else {
                        Log.i(logTag, "Hash ID correct: ${user.hash_id}")
                    }

                    callParams["authtoken"] = authToken
                    callParams["username"] = user.username
                    callParams["appid"] = "4711"
                    callParams["source"] = authToken


                    // Basic auth is added only when ht-access data exists for this URL.
                    if (htAccess.isNotEmpty()) {
                        val mApiAuthString = htAccess["HT_ACCESS_USERNAME"] + ":" + htAccess["HT_ACCESS_PASSWORD"]

                        val data: ByteArray = mApiAuthString.toByteArray(StandardCharsets.UTF_8)
                        val base64: String = Base64.encodeToString(data, Base64.NO_WRAP)
                        val basicAuth = "Basic $base64"
                        callHeader["Authorization"] = basicAuth
                    }

                    val requestBody = buildJsonRequestString(false, callParams)

                    // Timeouts and unknown hosts keep their own message. Every other failure gets
                    // a generic user-facing message.
                    val call: Response<String>?
                    try {
                        call = webService.getJsonFromUrl(url, callHeader, buildJsonRequestString(false, callParams)).execute()
                    } catch (socketTimeout: SocketTimeoutException) {
                        throw ConnectionErrorException(-1).apply {
                            setMessage(socketTimeout.message ?: "")
                        }
                    } catch (e: UnknownHostException) {
                        throw ConnectionErrorException(-1).apply {
                            setMessage(e.message ?: "")
                        }
                    } catch (t: Throwable) {
                        Log.d("jdoe", "message: ${t.message}")
                        throw ConnectionErrorException(-1).apply {
                            setMessage("Ein unbekannter Fehler ist aufgetreten, bitte versuchen Sie es später noch einmal.")
                        }
                    }


                    if (call != null && call.isSuccessful) {

                        val response = call.body() ?: ""

                        if (response != "") {

                            val json = JSONObject(response)

                            // getBoolean accepts a JSON boolean or a "true"/"false" string. Any
                            // other value throws a JSONException.
                            if (json.has("success") && json.getBoolean("success")) {

                                val permissionList = ArrayList<EntityPermission>()


                                if (json.has("permissions")) {

                                    val permissions = json.getJSONArray("permissions")

                                    for (i in 0 until permissions.length()) {

                                        val permission = permissions.getString(i)

                                        val permissionObj = EntityPermission(permission, "login", "")
                                        permissionList.add(permissionObj)

                                    }

                                }

                                // Runs whenever success is true, even without a "permissions" key.
                                // In that case an empty list is passed on.
                                applyPermissions(permissionList)
                            }
                        }
                    } else {

                        val code = call?.errorBody()

                        val errorMsg = code?.string()


                        // Only HTTP 400 raises an error, after logging the hash id. Other failed
                        // codes and a null call return without any change.
                        if(call?.code() == 400){
                            Firebase.analytics.logEvent("hash_id") {
                                param("id", user.hash_id)
                                param("call", "permissions")
                            }

                            throw ServerErrorException(call.code())
                        }

                    }
                }
            }
        }
    }

    fun autodownloadAllreadyRan(): Boolean {

        val appInfo = db.daoAppInfo().getAppInfoPlain()

        // With no app info row, this reports that the auto-download has not run today.
        if (appInfo.isNotEmpty()) {

            val date = appInfo[0].autoDownloadLastlyRan
            val cal = GregorianCalendar.getInstance()
            cal.time = date
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN)
            // Rebuilds both dates from year, month and day only, so the time of day is dropped.
            // Calendar.MONTH is zero-based: the fourth month gives "-3-". Both strings are built
            // the same way, so equality still means the same calendar day.
            val dateToCheck = sdf.parse(cal[Calendar.YEAR].toString() + "-" + cal[Calendar.MONTH] + "-" + cal[Calendar.DAY_OF_MONTH])
            val dateToCheckMillis: Long? = dateToCheck?.time

            val today = GregorianCalendar.getInstance()
            val dateCompare = sdf.parse(today[Calendar.YEAR].toString() + "-" + today[Calendar.MONTH] + "-" + today[Calendar.DAY_OF_MONTH])
            val dateCompareMillis: Long? = dateCompare?.time

            return dateCompareMillis == dateToCheckMillis
        }

        return false

    }

    //endregion
}
