package pridano.zennebex.de.datalibrary

import android.os.Build
import android.util.Base64
import android.util.Log

import androidx.lifecycle.LiveData

import pridano.zennebex.de.datalibrary.data.DataObjectRefactored
import pridano.zennebex.de.datalibrary.data.ResponseObject
import pridano.zennebex.de.datalibrary.database.standard.DatabaseStandard
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityContent
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityFeature
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityFeatureConfig
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityMedia
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityPermission
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUser
import pridano.zennebex.de.datalibrary.exceptions.ConnectionErrorException
import pridano.zennebex.de.datalibrary.parser.JSONParser
import pridano.zennebex.de.datalibrary.webservice.WebService
import com.google.firebase.perf.network.FirebasePerfUrlConnection

import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.Locale
import javax.inject.Singleton
import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response

// This file shows part 2 of 9 of the Repository class. This part holds the remote file download,
// badge and icon download, feature and A/B test checks, user config storage,
// issue file cleanup, content storage and the register call.
// db, webService, logTag and permissions are initialized in other parts.
// Members used here but declared in other parts:
//   override val coroutineContext: CoroutineContext
//   private fun setHtAccess(mUrl: String): HashMap<String, String>
//   fun getUserPlain(): EntityUser?
//   fun buildJsonRequestString(isChecksumRequest: Boolean, theOtherPayload: HashMap<String, String>): String
//   fun buildNetworkUri(base: String, vararg mPathSegments: String): Uri
//   fun getRandomTempFileWithoutCreating(filename: String, cacheDir: String): String
//   private fun findChildrenByType(data: DataObjectRefactored, type: String): DataObjectRefactored?
//   private fun loadBadgeOrIcon(mediaName: String): LiveData<EntityMedia>
//   private fun fetchBadgeOrIcon(entityMedia: EntityMedia, cacheDirAbsolutePath: String)
//   private fun <T> loadContentJsonGeneric(url: String, header: HashMap<String, String>, returnClass: Class<T>, postParamPayload: String): T
//   private fun loadContentJson(url: String, header: HashMap<String, String>, postParamPayload: String): ResponseObject
@Singleton
class Repository : CoroutineScope {
    private val logTag: String

    internal val db: DatabaseStandard
    internal val webService: WebService
    private val permissions: LiveData<List<EntityPermission>>

    private val currentMediaDownloads = ArrayList<String>()

    /**
     * Downloads files and writes them to a file
     * @param url the url to load the content from
     * @param outputFile the file on which the content is written to
     */
    @Throws(IOException::class, ServerErrorException::class)
    fun writeFromRemoteToFile(url: String, outputFile: File, progressPublisher: ProgressPublisher?) {
        val remoteUrl = URL(url)
        val openConnection = FirebasePerfUrlConnection.instrument(remoteUrl.openConnection()) as HttpURLConnection

        // A plain HTTP connection is only logged, not rejected.
        if(openConnection !is HttpsURLConnection) {
            Log.w(logTag, "Connection is not secure!")
        }

        // An existing file is reused and truncated when FileOutputStream opens it. -100 signals
        // that the file could not be created.
        if(!outputFile.exists()) {
            if(!outputFile.createNewFile()) {
                throw ServerErrorException(-100)
            }
        }

        openConnection.setRequestProperty("Accept", "*/*")
        openConnection.setRequestProperty("version", "102")
        openConnection.setRequestProperty("os", "android")
        openConnection.instanceFollowRedirects = true

        val currentdata = openConnection.inputStream
        val outputStream = DataOutputStream(FileOutputStream(outputFile))
        val readBuffer = ByteArray(4096)
        var count: Int
        var progress: Long = 0
        // contentLengthLong needs API 24; older versions fall back to the Int length.
        val filesize: Long = if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            openConnection.contentLengthLong
        } else {
            openConnection.contentLength.toLong()
        }
        var hasPublishedSubtitle = false
        var abortDownload = false

        count = currentdata.read(readBuffer, 0, 4096)
        // The loop stops at end of stream (read returns -1) or once the publisher reports
        // cancellation. The chunk read before the check is still written, so a cancelled download
        // leaves the bytes received so far in the file.
        while (count > -1 && !abortDownload) {
            if (progressPublisher != null) {
                abortDownload = progressPublisher.hasBeenCancelled()
            }
            outputStream.write(readBuffer, 0, count)
            outputStream.flush()
            progress += count
            if (progressPublisher != null && !abortDownload) {
                // This is a two-decimal percentage in the German locale, so the separator is a
                // comma. For example, 2048 of 8192 bytes gives 100 * 2048 / 8192 = "25,00".
                val string = String.format(Locale.GERMAN, "%.2f", (100F * progress / filesize))
                progressPublisher.publishProgress("$string %", !hasPublishedSubtitle)
                if (!hasPublishedSubtitle)
                    hasPublishedSubtitle = true
            }
            count = currentdata.read(readBuffer, 0, 4096)
        }

        currentdata.close()
        outputStream.close()
    }

    suspend fun getBadgeOrIcon(mediaName: String): LiveData<EntityMedia> = withContext(Dispatchers.IO) {
        loadBadgeOrIcon(mediaName)
    }


    fun downloadBadgeOrIcon(entityMedia: EntityMedia, cacheDirAbsolutePath: String) {
        // A media name already in the list is skipped, so concurrent calls do not start a second
        // download for the same name.
        if(currentMediaDownloads.contains(entityMedia.name))
            return
        currentMediaDownloads.add(entityMedia.name)
        launch(Dispatchers.IO) {
            fetchBadgeOrIcon(entityMedia, cacheDirAbsolutePath)
        }
    }

    /**
     * This collects the configs of every feature whose label matches exactly. An unknown label
     * yields an empty list.
     */
    fun getFeatureConfig(featureLabel: String): List<EntityFeatureConfig> {
        val list = db.daoFeatureConfigTable().featureWithConfig
        val returnList = ArrayList<EntityFeatureConfig>()
        for (item in list) {
            if (item.entityFeature.label == featureLabel) {
                returnList.addAll(item.configList)
            }
        }
        return returnList
    }

    fun isFeatureEnabled(featureLabel: String): Boolean {
        // no *_android match had a higher priority
        var feature = db.daoFeatureTable().getFeatureWithLabel(featureLabel)
        if (feature == null)
            // The "_android" label is only tried when no row matches the exact label.
            feature = db.daoFeatureTable().getFeatureWithLabel("${featureLabel}_android")

        // A missing or non-numeric minimum version counts as 0, which means no restriction.
        val featureMinVersionAndroid: Int = try {
            feature?.minAppVersionAndroid?.toInt() ?: 0
        } catch (ex: NumberFormatException) {
            0
        }

        // Features that require an app version above 12 are reported as disabled.
        if (featureMinVersionAndroid > 12)
            return false

        // getUserConfigData returns "" for a missing key, which fails toInt. A new random value is
        // then created and stored, so the user keeps the same A/B bucket on later calls.
        var abTestValue: Int = try {
            getUserConfigData("ab_test_value").toInt()
        } catch (ex: NumberFormatException) {
            createAbTestingUserConfigNumber()
        }

        val desiredValue = false
        // A missing or disabled feature gives false. Enabled features go through the A/B
        // threshold.
        return feature?.let {
            if (it.enabled)
                checkForAbTestingEnabled(abTestValue, it)
            else
                desiredValue
        } ?: desiredValue
    }


    private fun createAbTestingUserConfigNumber(): Int {
        // The value lies in 1..100, both ends inclusive.
        val percentage = (1..100).random()
        setUserConfigData("ab_test_value", "" + percentage)
        return percentage
    }

    private fun checkForAbTestingEnabled(abTestValue: Int, feature: EntityFeature): Boolean {
        // A null or empty threshold counts as 100, as does a non-numeric one below.
        val abTestingBorder = if (feature.abtestingnumber != "") feature.abtestingnumber ?: "100" else "100"
        val abTestingNumberInt = try {
            abTestingBorder.toInt()
        } catch (ex: NumberFormatException) {
            100
        }
        // The comparison is strict. A threshold of 30 enables values 1 to 29, and a threshold of
        // 100 enables values 1 to 99.
        return abTestValue < abTestingNumberInt
    }


    fun setUserConfigData(key: String, value: String) {
        //get JSON string if any exists
        val temp = db.daoAppInfo().getUserConfigPlain()
        // A stored config that cannot be parsed is replaced by an empty object, so writing
        // discards its previous content.
        val tempUserConfigJsonObject: JSONObject = if (temp != "") {
            try {
                JSONObject(temp)
            } catch (e: JSONException) {
                JSONObject("{}")
            } catch (e: NullPointerException) {
                JSONObject("{}")
            }
        } else {
            JSONObject("{}")
        }

        // If number already exists, replace number with new number - otherwise add number
        tempUserConfigJsonObject.put(key, value)

        //update database entry
        val stringToWrite: String? = tempUserConfigJsonObject.toString()
        db.daoAppInfo().setUserConfig(stringToWrite)
    }

    fun getUserConfigData(key: String): String {
        val userConfigJsonObjectString = db.daoAppInfo().getUserConfigPlain()
        val userConfigJsonObject: JSONObject =
            if (userConfigJsonObjectString == null || userConfigJsonObjectString == "") {
                JSONObject("{}")
            } else {
                try {
                    JSONObject(userConfigJsonObjectString)
                } catch (e: JSONException) {
                    //no valid json string exists
                    JSONObject("{}")
                }
            }
        // A missing key yields "".
        return userConfigJsonObject.optString(key, "")
    }

    fun deleteIssue(sourceUrl: String, cacheDir: String) {
        // Only the first child of the stored issue is walked. The database row for the issue is
        // kept.
        val entityObject = db.daoContentTable().getOneEntityContentWithRequestUrl(sourceUrl)
        if(null != entityObject) {
            val issueDataObjectWrapper = JSONParser.transformJsonToDataObject(entityObject.json)
            issueDataObjectWrapper?.run {
                if(this.dataObject != null && this.dataObject.children != null
                    && this.dataObject.children?.size ?: 0 > 0) {
                    this.dataObject.children?.get(0)?.run {
                        if(this.children?.size ?: 0 > 0) {
                            for (item in this.children ?: ArrayList<DataObjectRefactored?>()) {
                                // only the pdf file of each item is deleted
                                item?.let {
                                    val key = findChildrenByType(item, "pdf")?.content?.url ?: ""
                                    val itemFilePath: String =
                                        getRandomTempFileWithoutCreating(key, cacheDir)
                                    val itemFile = File(itemFilePath)
                                    if (itemFile.exists())
                                        itemFile.delete()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    fun storeJsonContent(url: String, json: String) {
        val cont = EntityContent(null, json, url)
        val conts = ArrayList<EntityContent>().apply { add(cont) }
        db.daoContentTable().insertEntityContent(conts)
    }


    suspend fun <T : Any?> getContentJsonGeneric(
        url: String,
        header: HashMap<String, String>,
        postParamPayload: String,
        returnClass: Class<T>
    ): T = withContext(Dispatchers.IO) {
        loadContentJsonGeneric(url, header, returnClass, postParamPayload)
    }

    suspend fun getContentJson(
        url: String,
        header: HashMap<String, String>,
        postParamPayload: String
    ): ResponseObject = withContext(Dispatchers.IO) {
        loadContentJson(url, header, postParamPayload)
    }


    @Throws(JSONException::class, ConnectionErrorException::class)
    fun register(
        url: String,
        headers: HashMap<String, String>,
        postParamPayload: HashMap<String, String>
    ): Boolean {
        var url = url
        // The ht-access values for the passed url go into the body. The headers below use the url
        // as it stands after the region lookup.
        postParamPayload.putAll(setHtAccess(url))
        headers["Accept"] = "*/*"
        headers["Content-Type"] = "application/json"
        headers["x-client"] = "wrapper-app"
        headers["HTTP-X-CLIENT"] = "wrapper-app"
        headers["source-type"] = "grid"
        headers["version"] = "102"
        headers["os"] = "android"

        // AUth Post, header & body
        val user =
            db.daoUser().getUserPlain() ?: throw IllegalArgumentException("Bitte wählen Sie einen Zeitungstitel.")
        // If no user exists, or the selected region is null or negative, the call aborts with a
        // message asking the user to pick a newspaper title.
        val regionIdFromUser = user.selected_region ?: -1
        if(regionIdFromUser <= -1)
            throw IllegalArgumentException("Bitte wählen Sie einen Zeitungstitel.")
        db.daoRegions().getRegionById(regionIdFromUser)?.let { region ->
            region.permissions.get(0)
            val productShortcutFromRegion = region.permissions
            val permissionsJson = JSONArray( productShortcutFromRegion )
            // The region's first permission becomes the product shortcut. An empty permission
            // array gives "".
            val productShortcut = if ( permissionsJson.length() > 0)  permissionsJson.getString(0) else ""
                postParamPayload["productshortcut"] = productShortcut

            // When the selected region exists, the register URL is rebuilt from its scheme, host
            // and register path, replacing the url passed in.
            url = buildNetworkUri(region.currSchemeAndHost, region.authRegisterUrl).toString()
        }

        val htAccessMap = setHtAccess(url)
        // The Basic auth value is Base64 of "username:password" from the ht-access map. NO_WRAP
        // keeps it on one line, as a header value requires.
        val toEncode = "${htAccessMap["HT_ACCESS_USERNAME"]}:${htAccessMap["HT_ACCESS_PASSWORD"]}"
        val loginCredentials: ByteArray = toEncode.toByteArray(Charset.forName("UTF-8"))
        headers["Authorization"] =
            "Basic " + Base64.encodeToString(loginCredentials, Base64.NO_WRAP)

        val htAccessHeader = setHtAccess(url)
        headers.putAll(htAccessHeader)

         //Get verification URL from DB
        val verificationUrl = db.daoUrlTable().getUrlWithKey("verification")?.value ?: ""

        if (verificationUrl != "")
            postParamPayload["verificationurl"] = verificationUrl

        if (headers["authtoken"] != "")
            postParamPayload["authtoken"] = headers["authtoken"]!!

        val payload = buildJsonRequestString(false, postParamPayload)
        var response: Response<String>? = null
        // Any failure of the call is swallowed here. A missing response is then reported as
        // ConnectionErrorException(-1) with a generic message.
        try {
            response = webService.getJsonFromUrl(
                url,
                headers,
                payload
            ).execute()
        } catch (e: Throwable) { }
        if(null == response) {
            val connErr = ConnectionErrorException(-1)
            connErr.setMessage("Ein unbekannter Fehler ist aufgetreten, bitte versuchen Sie es später noch einmal.")
            throw connErr
        }
        var error: ConnectionErrorException? = null
        val registrationResponse: JSONObject = try {
            // The body used for parsing is the success body or, when absent, the error body. A
            // missing or unparseable body becomes an empty object.
            var errorBody = response.body()
            if(null == errorBody)
                errorBody = response.errorBody()?.string()

            val mutableErrString: String = errorBody ?: "{}"
            JSONObject(mutableErrString)
        } catch (e: JSONException) {
            JSONObject("{}")
        }

        // A successful status without a "success" field returns true and leaves the stored user
        // untouched.
        if(response.isSuccessful) {
            if(registrationResponse.has("success")) {
                val currSuccess = registrationResponse.optBoolean("success", false)
                if(!currSuccess) {
                    val message = registrationResponse.optString("message", "")
                    error = ConnectionErrorException(response.code())
                    error.setMessage(message)

                    throw error
                }
                val currSingleUser = this.getUserPlain()

                // A token in the response replaces the stored one. Without a token, the stored
                // token is cleared.
                val singleUser: EntityUser  = if (registrationResponse.has("token")) {
                    val token = registrationResponse.getString("token")

                    if (null == currSingleUser) {
                        EntityUser("", "", "", "", null, token)
                    } else {
                        currSingleUser.token = token
                        currSingleUser
                    }
                } else {
                    if (null == currSingleUser) {
                        EntityUser("", "", "", "", null, null)
                    } else {
                        currSingleUser.token = null
                        currSingleUser
                    }
                }
                // The user is always written under id 1.
                singleUser._id = 1
                db.daoUser().insertUser(singleUser)
            }
            return true
        } else {
            error = ConnectionErrorException(response.code())
        }
        // For unsuccessful statuses, the server's "message", if present, becomes the exception
        // text.
        if(registrationResponse.has("message")) {
            val jsonErrString = registrationResponse.getString("message")
            error!!.setMessage(jsonErrString)
        }
        throw error
    }


}
