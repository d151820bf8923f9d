/*
 * Central data layer of the app: one injected singleton that works on the DAOs of DatabaseStandard
 * and calls WebService, whose requests carry a JSON body from buildJsonRequestString. Most flows
 * resolve a url from the url table (absolute, or joined to a stored base or region host by
 * buildNetworkUri), add Basic auth from setHtAccess, execute the call synchronously and store the
 * answer as an EntityContent row keyed by its request url, which the UI observes as LiveData.
 * Login, magic link and permission refresh all end in applyPermissions, which may move the user's
 * selected region. Issue downloads (autoDownload and the downloadIssue queue) fetch kiosk,
 * geometry and PDF JSON, then page files named by SHA-1 hashes of their urls. DAO and network
 * calls run on the caller's thread unless a method switches to Dispatchers.IO itself, and LiveData
 * values are set after switching to Dispatchers.Main.
 */
package pridano.zennebex.de.datalibrary

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.util.Base64
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import elnevo.zennebex.de.apppublishing.utils.database.regions.DatabaseRegions
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.nio.channels.FileChannel
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import pridano.zennebex.de.datalibrary.data.DataObjectContentRefactored
import pridano.zennebex.de.datalibrary.data.DataObjectRefactored
import pridano.zennebex.de.datalibrary.data.RegionData
import pridano.zennebex.de.datalibrary.data.ResponseObject
import pridano.zennebex.de.datalibrary.data.UserConfig
import pridano.zennebex.de.datalibrary.data.old.Purchase
import pridano.zennebex.de.datalibrary.database.standard.DatabaseStandard
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityAppInfo
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityContent
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityFeature
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityFeatureConfig
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityKillScreen
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityMedia
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityOfflineCache
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityPermission
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityPublicationPages
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityRegion
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityRessort
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUrl
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUser
import pridano.zennebex.de.datalibrary.exceptions.ConnectionErrorException
import pridano.zennebex.de.datalibrary.exceptions.DataMigrationException
import pridano.zennebex.de.datalibrary.parser.JSONParser
import pridano.zennebex.de.datalibrary.webservice.WebService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The Repository class is the central data access point for the application.
 * It acts as a mediator between the local database (DatabaseStandard) and the remote web service (WebService).
 * It also holds LiveData objects for permissions, user, and regions.
 *
 * This class is annotated with @Singleton so that only one instance is created throughout the lifetime of the application.
 * It implements CoroutineScope to support asynchronous operations using Kotlin Coroutines.
 *
 * This class coordinates the user's region data, downloads from WebService and storage in
 * DatabaseStandard.
 *
 * repository operations run in a delegated coroutine scope
 * Adding Job() replaces MainScope's supervisor job, so one failing child coroutine cancels the
 * whole scope. Launched work defaults to the main dispatcher.
 *
 * @property db The local database instance.
 * @property webService The remote web service interface.
 * @property permissions LiveData list of EntityPermission objects.
 * @property user LiveData EntityUser object.
 * @property regions LiveData list of EntityRegion objects.
 */
@Singleton
class Repository @Inject constructor(
                private val db: DatabaseStandard,
                private val webService : WebService,
                regionsDB : DatabaseRegions) : CoroutineScope by MainScope() + Job() {

    /**
     * BYTE_WINDOW_SIZE is the read buffer, in bytes, of writeFromRemoteToFile and writeToDisk;
     * VERSION_CODE goes out as the "version" header of most requests and as header.app_version in
     * every JSON body that buildJsonRequestString builds.
     */
    companion object {
        const val BYTE_WINDOW_SIZE = 4096
        const val VERSION_CODE = "102"
    }

    val TAG = Repository::class.java.simpleName

    // PRIVATE
    private lateinit var staticLayouts : LiveData<EntityContent>

    // Table: permissions
    val permissions = db.daoPermissions().getPermissions()

    // Table: purchasesOLD
    val inAppPurchases = db.daoPurchaseTable().getAllPurchases()

    // Table: user, regions
    val user = db.daoUser().getUser()
    /**
     * The user row's selected_region holds the _id of one of these rows; applyPermissions,
     * setUserSelectedRegioId and mergeAndInsertRegions are the methods that change that link.
     */
    val regions = db.daoRegions().getRegionsLiveData()

    // Table: regions Old
    val regionsOld = regionsDB.regionsDao().getAllEntityRegionsLiveData()

    val staticLayout : MutableLiveData<ResponseObject> = MutableLiveData()

    // Purchase access groups
    val accessGroups = db.daoPurchaseTable().getAllAccessGroups()

    // VALUE CHANGERS
    var _navigationJson : MutableLiveData<EntityContent> = MutableLiveData()

    /**
     * Text of one flat JSON object with string values; the userConfig getter, getUserConfigData
     * and setUserConfigData all read or rewrite this same stored string.
     */
    private val _userConfig : LiveData<String> = db.daoAppInfo().getUserConfig()

    // magic link
    var magicLinkStart : MutableLiveData<Boolean> = MutableLiveData()
    /**
     * magicLinkStart, magicLinkSuccess and magicLinkError are written only on the main thread by
     * the onMagicLink helpers that executeMagicLink calls; every failure writes a message to
     * magicLinkError rather than false to magicLinkSuccess.
     */
    var magicLinkSuccess : MutableLiveData<Boolean> = MutableLiveData()
    var magicLinkError : MutableLiveData<String> = MutableLiveData()



    // MEDIA  ENTITIES
    private val badgesAndIcons = synchronized(HashMap::class.java) {
        // Filled only by loadBadgeOrIcon while holding the map's own monitor; entries are never
        // removed, so each media name costs one DAO query.
        HashMap<String, LiveData<EntityMedia>>()
    }
    /**
     * Names of media whose download is in flight: downloadBadgeOrIcon adds a name before launching
     * the fetch and fetchBadgeOrIcon removes it in its finally block, so a request for a name
     * already listed starts nothing.
     */
    val currentMediaDownloads = ArrayList<String>()

    /**
     * Each read of this property builds a fresh MutableLiveData holding one snapshot; it is not
     * updated when the stored config changes later, so callers must read the property again to see
     * new values. Every JSON value is taken as text, so {"ab_test_value":42} gives the item "42".
     */
    val userConfig : LiveData<UserConfig>
        get() {
            val config = UserConfig()
            val liveDataWrapper = MutableLiveData<UserConfig>()
            try {
                // This reads the current value without observing it. If the LiveData has not loaded
                // yet, the stored config is read directly.
                val jsonData = JSONObject(_userConfig.value ?: db.daoAppInfo().getUserConfigPlain() ?: "{}")
                val keys = jsonData.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = jsonData.optString(key, "")
                    config.addConfigurationItem(key, value)
                }
            } catch (e: JSONException) {
                // malformed JSON leaves the configuration empty
            }
            liveDataWrapper.value = config
            return liveDataWrapper
        }

    // Table: adconfig
    val adConfig = db.daoAdConfig().getAllAdEntitiesLiveData()

    // UI
    val _userSelectedRegionAutoChangeText = MutableLiveData<String>()

    /**
     * Time in milliseconds of the last permission refresh started by
     * updateUserPermissionFromRemote; -1 means none was started yet in this process.
     */
    private var lastPermissionsCall : Long = -1L

    /**
     * Uses setValue, so it must be called on the main thread; applyPermissions switches there
     * before calling it.
     */
    fun resetUserAutoChangeText() {
        _userSelectedRegionAutoChangeText.setValue("")
    }

    // REGION SELECTOR
    // Stores the new permissions and switches the user's region when the selected one is not covered by them
    suspend fun applyPermissions(list : List<EntityPermission>) {
        // The text is reset before any decision, so observers see "" unless this call goes on to
        // switch the region.
        withContext(Dispatchers.Main) {
            resetUserAutoChangeText()
        }

        // The copy is what gets inserted at the very end, after the region check.
        val newPermissions = ArrayList(list)
        val dbPermissions = db.daoPermissions().getPermissionsPlain()
        // Every stored permission is removed, whatever its source, and only the new list is
        // written back at the end; an empty list therefore leaves the table empty.
        db.daoPermissions().delete(dbPermissions)
        val currentUser: EntityUser? = db.daoUser().getUserPlain()
        // Without a user row, or with a null selection, only the permission table is replaced.
        if (currentUser != null && currentUser.selected_region != null) {
            val selectedRegionId = currentUser.selected_region ?: -1
            // A selected id above -1 is checked against that region's permission list; -1 or lower
            // takes the else branch, which only picks a region.
            if (selectedRegionId > -1) {
                val regionCorrespondingInDb = db.daoRegions().getRegionById(selectedRegionId)
                // A missing region reads as an empty list, so no new key can match and the search
                // for another region below runs.
                val allowedPermissions: String = regionCorrespondingInDb?.permissions ?: "[]"
                val allowedArray = JSONArray(allowedPermissions)

                val sendPermissions = ArrayList<String>()
                val userPermissions = ArrayList<String>()
                for (userPermission in newPermissions) {
                    sendPermissions.add(userPermission.permission_key)
                }

                for (i in 0 until allowedArray.length()) {
                    userPermissions.add(allowedArray.getString(i))
                }
                var regionAllowedByPermissions = false
                // The region stays if any single new permission key appears in its list. Example:
                // new keys [A, B] against region list [B] keep the region; new keys [A] against
                // [B] start the search for another region.
                for (hasPermission in sendPermissions) {
                    if (userPermissions.contains(hasPermission)) {
                        regionAllowedByPermissions = true
                    }
                }

                // Regions are scanned in the order the DAO returns them and the first one whose
                // list holds any new key wins; with no match, or with an empty new list, the user
                // keeps the current region.
                if (!regionAllowedByPermissions) {
                    val dbRegions = db.daoRegions().getRegions()
                    var correctRegion: EntityRegion? = null
                    for (dbRegion in dbRegions) {
                        val jsonList = JSONArray(dbRegion.permissions)
                        for (i in 0 until jsonList.length()) {
                            if (sendPermissions.contains(jsonList.getString(i))) {
                                correctRegion = dbRegion
                                break
                            }
                        }
                        if (correctRegion != null) {
                            break
                        }
                    }

                    if (correctRegion != null) {
                        // The new selection is stored on the user row, the region's scheme and
                        // host replace "currSchemeAndHost" in the url table, and the UI text
                        // becomes that same currSchemeAndHost, in this order.
                        currentUser.selected_region = correctRegion._id
                        db.daoUser().insertUser(currentUser)
                        val entityUrl = EntityUrl(null, "currSchemeAndHost" , correctRegion.currSchemeAndHost)
                        db.daoUrlTable().insertEntityUrl(arrayListOf(entityUrl))
                        withContext(Dispatchers.Main) {
                            _userSelectedRegionAutoChangeText.value = correctRegion?.currSchemeAndHost
                        }
                    }
                }
            } else {
                // Same first-match search as above for a user whose selected id is -1 or lower;
                // this branch writes the user row and the UI text but not the url table.
                val dbRegions = db.daoRegions().getRegions()
                var correctRegion: EntityRegion? = null
                val sendPermissions = ArrayList<String>()
                for (userPermission in newPermissions) {
                    sendPermissions.add(userPermission.permission_key)
                }
                for (dbRegion in dbRegions) {
                    val jsonList = JSONArray(dbRegion.permissions)
                    for (i in 0 until jsonList.length()) {
                        if (sendPermissions.contains(jsonList.getString(i))) {
                            correctRegion = dbRegion
                            break
                        }
                    }
                    if (correctRegion != null) {
                        break
                    }
                }
                if (correctRegion != null) {
                    currentUser.selected_region = correctRegion._id
                    db.daoUser().insertUser(currentUser)
                    withContext(Dispatchers.Main) {
                        _userSelectedRegionAutoChangeText.value = correctRegion?.currSchemeAndHost
                    }
                }
            }
        }

        // Written last, so while the region check runs the permission table is empty.
        db.daoPermissions().insert(newPermissions)
    }

    /**
     * Deletes exactly the given rows and leaves the user's region as it is, unlike
     * applyPermissions.
     */
    fun removePermissions(list: List<EntityPermission>) {
        db.daoPermissions().delete(list)
    }

    fun applyPermissionsByPurchases(list: List<Purchase>) {
        TODO("NOT IMPLEMENTED YET")
    }

    //##############################################################################################
    //##############################################################################################
    // FUNCTIONALITIES
    //##############################################################################################
    //##############################################################################################

    private val issueDownloadQueue = LinkedBlockingQueue<EntityContent>()

    // UI: Region
    fun setUser(user: EntityUser) {
        // Stores the user row as given, with no region or permission checks.
        db.daoUser().insertUser(user)
    }

    /**
     * Observes the content row whose request url equals url. downloadGeometry and autoDownload
     * store geometry under the article base url plus "_geometry", so that key is what must be
     * passed here to see their data.
     */
    fun getGeometryOfPdf(url: String) : LiveData<EntityContent>{
        return db.daoContentTable().getOneEntityContentWithRequestUrlLiveData(url)
    }

    // GEOMETRY

    suspend fun downloadGeometry(url: String , downloadError : (lastError : String) -> Unit, progress : (progress : String) -> Unit) {
        // The last path segment is dropped: for a url ending in "/issue/7/pdf" the request goes to
        // the same url ending in "/issue/7", and the row key ends in "/issue/7_geometry".
        val index = url.lastIndexOf('/')
        val articleBaseUrl = url.substring(0,index)
        val headersMap : HashMap<String,String> = HashMap()

        withContext(Dispatchers.Main) {
            // The progress callback runs on the main thread before the request starts.
            progress("Hole georeferenzierte Inhalte...")
        }
        // This header is the only one sent; the body is a plain data request (response_type
        // "data") with no extra keys.
        headersMap["app-article-geometry"] = "1"

        var response : Response<String>? = null

        try {
            // The call runs synchronously on the caller's thread; a thrown error leaves response
            // null, reports once through downloadError and stores nothing.
            response = webService.getJsonFromUrl(articleBaseUrl,headersMap, buildJsonRequestString(false, HashMap())).execute()
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                downloadError("Known error")
            }
        } catch (t : Throwable) {
            withContext(Dispatchers.Main) {
                downloadError("Throwable appeared in downloadGeometry article")
            }
        }
        // A non-successful response stores nothing and triggers downloadError.
        if (response != null && response.isSuccessful) {
            val jsonBody = response.body() ?: ""

            // A missing body is stored as an empty string, so a successful but empty answer still
            // writes a geometry row.
            val geometryOfPdf = EntityContent(null,"${articleBaseUrl}_geometry",jsonBody,null)

            db.daoContentTable().insertEntityContent(arrayListOf(geometryOfPdf))
        } else if (response != null) {
            withContext(Dispatchers.Main) {
                downloadError("Known error")
            }
        }
    }

    private val logTag: String = Repository::class.java.simpleName

    /**
     * Downloads files and writes them to a file
     * @param url the url to load the content from
     * @param outputFile the file on which the content is written to
     */
    @Throws(IOException::class, ServerErrorException::class)
    fun writeFromRemoteToFile(url: String, outputFile: File, progressPublisher: ProgressPublisher?) {
        // The connection goes through Firebase Performance instrumentation, so the transfer is
        // measured; a plain http url still downloads, with only a warning logged.
        val remoteUrl = URL(url)
        val openConnection = FirebasePerfUrlConnection.instrument(remoteUrl.openConnection()) as HttpURLConnection

        if(openConnection !is HttpsURLConnection) {
            Log.w(logTag, "Connection is not secure!")
        }

        // An existing file is reused and overwritten from the start; a file that cannot be created
        // ends the call with ServerErrorException(-100) before any network read.
        if(!outputFile.exists()) {
            if(!outputFile.createNewFile()) {
                throw ServerErrorException(-100)
            }
        }

        openConnection.setRequestProperty("Accept", "*/*")
        openConnection.setRequestProperty("version", VERSION_CODE)
        openConnection.setRequestProperty("os", "android")
        openConnection.instanceFollowRedirects = true

        // Reading the input stream sends the request; redirects are followed because
        // instanceFollowRedirects was set before this point.
        val currentdata = openConnection.inputStream
        val outputStream = DataOutputStream(FileOutputStream(outputFile))
        val readBuffer = ByteArray(BYTE_WINDOW_SIZE)
        var count: Int
        var progress: Long = 0
        // contentLengthLong exists only from API 24, hence the version check; both report -1 when
        // the server sends no length.
        val filesize: Long = if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            openConnection.contentLengthLong
        } else {
            openConnection.contentLength.toLong()
        }
        var hasPublishedSubtitle = false
        var abortDownload = false

        count = currentdata.read(readBuffer, 0, BYTE_WINDOW_SIZE)
        // Cancellation is polled once per chunk before writing, so the chunk already read is still
        // written and the loop ends after it; the file then holds a partial download.
        while (count > -1 && !abortDownload) {
            if (progressPublisher != null) {
                abortDownload = progressPublisher.hasBeenCancelled()
            }
            outputStream.write(readBuffer, 0, count)
            outputStream.flush()
            progress += count
            if (progressPublisher != null && !abortDownload) {
                // Percentage with two decimals in German format: 4096 of 8192 bytes gives "50,00
                // %". The second argument of publishProgress is true only on the first publish of
                // this download.
                val string = String.format(Locale.GERMAN, "%.2f", (100F * progress / filesize))
                progressPublisher.publishProgress("$string %", !hasPublishedSubtitle)
                if (!hasPublishedSubtitle)
                    hasPublishedSubtitle = true
            }
            count = currentdata.read(readBuffer, 0, BYTE_WINDOW_SIZE)
        }

        currentdata.close()
        outputStream.close()
    }

    /**
     * Runs the map lookup on Dispatchers.IO and returns the cached or newly created LiveData; its
     * row may still lack a local path while downloadBadgeOrIcon is running.
     */
    suspend fun getBadgeOrIcon(mediaName: String): LiveData<EntityMedia> = withContext(Dispatchers.IO) {
        loadBadgeOrIcon(mediaName)
    }


    /**
     * Returns at once; the fetch runs on Dispatchers.IO in the repository scope. A call for a name
     * already in currentMediaDownloads returns without starting anything.
     */
    fun downloadBadgeOrIcon(entityMedia: EntityMedia, cacheDirAbsolutePath: String) {
        if(currentMediaDownloads.contains(entityMedia.name))
            return
        currentMediaDownloads.add(entityMedia.name)
        launch(Dispatchers.IO) {
            fetchBadgeOrIcon(entityMedia, cacheDirAbsolutePath)
        }
    }

    // One LiveData per media name, kept for the lifetime of this singleton.
    private fun loadBadgeOrIcon(mediaName: String): LiveData<EntityMedia> = synchronized(badgesAndIcons) {
        badgesAndIcons.getOrPut(mediaName) { db.daoMedia().getMediaByNameLiveData(mediaName) }
    }

    // Downloads the media file into the given folder and stores its path on the media row. A
    // relative url is joined to the stored "base" url. The name is released in any case, so a
    // failed download can be tried again.
    private fun fetchBadgeOrIcon(entityMedia: EntityMedia, cacheDirAbsolutePath: String) {
        var localFile: File? = null
        try {
            // A media row without url ends here; the finally block still releases the name so a
            // later row with a url can be fetched.
            val mediaUrl = entityMedia.url ?: ""
            if (mediaUrl == "") return
            // An absolute url is used as is; otherwise it is joined to the stored "base" url, or
            // to "" when none is stored.
            val remoteUrl = if (mediaUrl.startsWith("http")) mediaUrl else buildNetworkUri(db.daoUrlTable().getUrlWithKey("base")?.value ?: "", mediaUrl).toString()
            // The local name is the SHA-1 of the remote url inside the given folder, so the same
            // url always maps to the same file and a new download overwrites it.
            localFile = File(getRandomTempFileWithoutCreating(remoteUrl, cacheDirAbsolutePath))
            writeFromRemoteToFile(remoteUrl, localFile, null)
            // Only a finished download records the path on the media row.
            db.daoMedia().updateMediaPath(entityMedia.name, localFile.absolutePath)
        } catch (e: Exception) {
            Log.e(logTag, "Cannot download media ${entityMedia.name}", e)
            // A partial file is removed so that no half-written image keeps the hashed name.
            localFile?.delete()
        } finally {
            synchronized(currentMediaDownloads) {
                currentMediaDownloads.remove(entityMedia.name)
            }
        }
    }

    /**
     * Loads every feature with its config list and keeps the configs of all features labelled
     * featureLabel, in DAO order; no match gives an empty list.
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

    /**
     * Decides a feature flag in three steps: look the feature up by exact label, falling back to
     * the label plus "_android"; turn it off when its Android minimum version is above 12;
     * otherwise, when enabled, admit the user by the A/B border. Example: border "30" admits
     * stored values 1 to 29 and rejects 30 to 100; a missing feature or one with enabled false
     * gives false.
     */
    fun isFeatureEnabled(featureLabel: String): Boolean {
        // no *_android match had a higher priority
        var feature = db.daoFeatureTable().getFeatureWithLabel(featureLabel)
        if (feature == null)
            feature = db.daoFeatureTable().getFeatureWithLabel("${featureLabel}_android")

        // Null, empty or non-numeric minimum versions count as 0, so they never block the feature.
        val featureMinVersionAndroid: Int = try {
            feature?.minAppVersionAndroid?.toInt() ?: 0
        } catch (ex: NumberFormatException) {
            0
        }

        // The limit 12 is a fixed number in this check; a feature whose minimum is 13 or more is
        // off whatever its enabled flag says.
        if (featureMinVersionAndroid > 12)
            return false

        // The user's A/B value lives in the user config as text; when it is missing ("" fails
        // toInt) or not a number, a new one is drawn and stored, so later calls reuse that value.
        var abTestValue: Int = try {
            getUserConfigData("ab_test_value").toInt()
        } catch (ex: NumberFormatException) {
            createAbTestingUserConfigNumber()
        }

        val desiredValue = false
        return feature?.let {
            if (it.enabled)
                checkForAbTestingEnabled(abTestValue, it)
            else
                desiredValue
        } ?: desiredValue
    }


    /**
     * Draws a value from 1 to 100 inclusive and persists it under "ab_test_value" before returning
     * it.
     */
    private fun createAbTestingUserConfigNumber(): Int {
        val percentage = (1..100).random()
        setUserConfigData("ab_test_value", "" + percentage)
        return percentage
    }

    /**
     * A null, empty or non-numeric abtestingnumber falls back to 100; the user passes only when
     * the stored value is strictly below the border.
     */
    private fun checkForAbTestingEnabled(abTestValue: Int, feature: EntityFeature): Boolean {
        val abTestingBorder = if (feature.abtestingnumber != "") feature.abtestingnumber ?: "100" else "100"
        val abTestingNumberInt = try {
            abTestingBorder.toInt()
        } catch (ex: NumberFormatException) {
            100
        }
        return abTestValue < abTestingNumberInt
    }


    /**
     * Read-modify-write of the whole config string: the stored object is parsed, one key is set or
     * replaced, and the whole text is written back. An unreadable stored string starts a fresh
     * object. Every value is stored as a JSON string.
     */
    fun setUserConfigData(key: String, value: String) {
        //get JSON string if any exists
        val temp = db.daoAppInfo().getUserConfigPlain()
        // A null stored string is not "" and goes on to the JSONObject constructor; the
        // NullPointerException branch covers that case with an empty object.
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
        db.daoAppInfo().setUserConfig(tempUserConfigJsonObject.toString())
    }

    /**
     * Returns "" for a missing key, a missing or empty config and unparsable JSON; numbers and
     * booleans come back as their text.
     */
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
        return userConfigJsonObject.optString(key, "")
    }

    /**
     * Removes the downloaded PDF file of every page listed in the stored issue JSON for sourceUrl;
     * the JSON row itself and other files stay. Nothing happens when no row is stored or the JSON
     * has no first child with children.
     */
    fun deleteIssue(sourceUrl: String, cacheDir: String) {
        val entityObject = db.daoContentTable().getOneEntityContentWithRequestUrl(sourceUrl)
        if(null != entityObject) {
            val issueDataObjectWrapper = JSONParser.transformJsonToDataObject(entityObject.json)
            issueDataObjectWrapper?.run {
                if(this.dataObject != null && this.dataObject.children != null
                    && this.dataObject.children?.size ?: 0 > 0) {
                    // Only the first child of the root is read, the same index autoDownload passes
                    // to downloadPublicationPages as childIndex.
                    this.dataObject.children?.get(0)?.run {
                        if(this.children?.size ?: 0 > 0) {
                            for (item in this.children ?: ArrayList<DataObjectRefactored?>()) {
                                // only the pdf file of each item is deleted
                                item?.let {
                                    // The file name is derived from the content url of the page's
                                    // "pdf" descendant exactly as it appears in the JSON, hashed
                                    // into cacheDir like getRandomTempFile does.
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

    /**
     * Writes one content row with the given url as key; no request is made.
     */
    fun storeJsonContent(url: String, json: String) {
        val cont = EntityContent(null, url, json)
        val conts = ArrayList<EntityContent>().apply { add(cont) }
        db.daoContentTable().insertEntityContent(conts)
    }


    /**
     * Generic wrapper that moves the blocking request to Dispatchers.IO; T must be String,
     * JSONObject, JSONArray or ResponseObject, any other class ends in IllegalArgumentException.
     */
    suspend fun <T : Any?> getContentJsonGeneric(
        url: String,
        header: HashMap<String, String>,
        postParamPayload: String,
        returnClass: Class<T>
    ): T = withContext(Dispatchers.IO) {
        loadContentJsonGeneric(url, header, returnClass, postParamPayload)
    }

    /**
     * Same as getContentJsonGeneric with ResponseObject as result; an unparsable body gives an
     * empty ResponseObject rather than an error.
     */
    suspend fun getContentJson(
        url: String,
        header: HashMap<String, String>,
        postParamPayload: String
    ): ResponseObject = withContext(Dispatchers.IO) {
        loadContentJson(url, header, postParamPayload)
    }

    // POSTs the payload with the given headers and hands the body back as returnClass: String,
    // JSONObject, JSONArray or ResponseObject. A failed call is ConnectionErrorException(-1), a
    // non-2xx answer carries its code.
    @Throws(ConnectionErrorException::class, JSONException::class)
    private fun <T> loadContentJsonGeneric(url: String, header: HashMap<String, String>, returnClass: Class<T>, postParamPayload: String): T {
        // The Throwable branch only sees errors that are not Exceptions, since the Exception
        // branch is matched first.
        val response: Response<String> = try {
            webService.getJsonFromUrl(url, header, postParamPayload).execute()
        } catch (e: Exception) {
            throw ConnectionErrorException(-1).apply { setMessage(e.message ?: "") }
        } catch (t: Throwable) {
            throw ConnectionErrorException(-1).apply { setMessage("Ein unbekannter Fehler ist aufgetreten, bitte versuchen Sie es später noch einmal.") }
        }
        if (!response.isSuccessful) {
            throw ConnectionErrorException(response.code()).apply { setMessage(response.errorBody()?.string() ?: "") }
        }
        // A successful empty body becomes "", which the JSONObject and JSONArray cases reject with
        // JSONException.
        val body = response.body() ?: ""
        val result: Any = when (returnClass) {
            String::class.java -> body
            JSONObject::class.java -> JSONObject(body)
            JSONArray::class.java -> JSONArray(body)
            ResponseObject::class.java -> JSONParser.transformJsonToDataObject(body) ?: ResponseObject()
            else -> throw IllegalArgumentException("Unsupported return class ${returnClass.name}")
        }
        // cast checks the result against returnClass at runtime; each when branch above already
        // yields an instance of that class.
        return returnClass.cast(result)
    }

    @Throws(ConnectionErrorException::class, JSONException::class)
    private fun loadContentJson(url: String, header: HashMap<String, String>, postParamPayload: String): ResponseObject {
        return loadContentJsonGeneric(url, header, ResponseObject::class.java, postParamPayload)
    }


    /**
     * Registers a user against the selected region's register url and stores the returned token on
     * user row 1. The caller's headers and payload maps are changed in place. Throws
     * IllegalArgumentException when no user row or no selected region exists,
     * ConnectionErrorException(-1) when the call fails, and ConnectionErrorException with the HTTP
     * code and the server's message otherwise; returns true only for a 2xx answer.
     */
    @Throws(JSONException::class, ConnectionErrorException::class)
    fun register(
        url: String,
        headers: HashMap<String, String>,
        postParamPayload: HashMap<String, String>
    ): Boolean {
        var url = url
        postParamPayload.putAll(setHtAccess(url))
        headers["Accept"] = "*/*"
        headers["Content-Type"] = "application/json"
        headers["x-client"] = "wrapper-app"
        headers["HTTP-X-CLIENT"] = "wrapper-app"
        headers["source-type"] = "grid"
        headers["version"] = VERSION_CODE
        headers["os"] = "android"

        // AUth Post, header & body
        val user =
            db.daoUser().getUserPlain() ?: throw IllegalArgumentException("Bitte wählen Sie einen Zeitungstitel.")
        // A null selected region reads as -1 and is rejected like an unselected one.
        val regionIdFromUser = user.selected_region ?: -1
        if(regionIdFromUser <= -1)
            throw IllegalArgumentException("Bitte wählen Sie einen Zeitungstitel.")
        db.daoRegions().getRegionById(regionIdFromUser)?.let { region ->
            region.permissions.get(0)
            // The product shortcut is the first entry of the region's permission array, "" for an
            // empty array.
            val productShortcutFromRegion = region.permissions
            val permissionsJson = JSONArray( productShortcutFromRegion )
            val productShortcut = if ( permissionsJson.length() > 0)  permissionsJson.getString(0) else ""
                postParamPayload["productshortcut"] = productShortcut

            // When the region row is found, its scheme and host plus authRegisterUrl replace the
            // url passed in; otherwise the passed url is used.
            url = buildNetworkUri(region.currSchemeAndHost, region.authRegisterUrl).toString()
        }

        val htAccessMap = setHtAccess(url)
        // Basic auth uses the credentials stored for this url's scheme and host, joined as
        // "user:password", UTF-8 encoded and Base64 without line breaks.
        val toEncode = "${htAccessMap["HT_ACCESS_USERNAME"]}:${htAccessMap["HT_ACCESS_PASSWORD"]}"
        val loginCredentials: ByteArray = toEncode.toByteArray(Charset.forName("UTF-8"))
        headers["Authorization"] =
            "Basic " + Base64.encodeToString(loginCredentials, Base64.NO_WRAP)

        val htAccessHeader = setHtAccess(url)
        headers.putAll(htAccessHeader)

         //Get verification URL from DB
        val verificationUrl = db.daoUrlTable().getUrlWithKey("verification")?.value ?: ""

        // The verification url is only sent when one is stored.
        if (verificationUrl != "")
            postParamPayload["verificationurl"] = verificationUrl

        // An authtoken header given by the caller is copied into the body as well.
        if ((headers["authtoken"] ?: "") != "")
            postParamPayload["authtoken"] = headers["authtoken"]!!

        val payload = buildJsonRequestString(false, postParamPayload)
        var response: Response<String>? = null
        // Any failure of the call is swallowed here and turned below into
        // ConnectionErrorException(-1) with the general message.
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
        // The JSON comes from the body on 2xx and from the error body otherwise; an unparsable
        // text becomes {}, so a plain-text error leaves only the HTTP code.
        val registrationResponse: JSONObject = try {
            var errorBody = response.body()
            if(null == errorBody)
                errorBody = response.errorBody()?.string()

            JSONObject(errorBody ?: "{}")
        } catch (e: JSONException) {
            JSONObject("{}")
        }

        if(response.isSuccessful) {
            // A 2xx answer without a "success" key returns true without touching the user row.
            if(registrationResponse.has("success")) {
                val currSuccess = registrationResponse.optBoolean("success", false)
                if(!currSuccess) {
                    val message = registrationResponse.optString("message", "")
                    error = ConnectionErrorException(response.code())
                    error.setMessage(message)

                    throw error
                }
                val currSingleUser = this.getUserPlain()

                // The user row always ends up with _id 1: an existing row keeps its data and gets
                // the new token, or null when the answer has none; without a row an empty user
                // carrying only the token is created.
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
                singleUser._id = 1
                db.daoUser().insertUser(singleUser)
            }
            return true
        } else {
            // For a non-2xx answer the server's "message", if present, replaces the exception's
            // text before it is thrown.
            error = ConnectionErrorException(response.code())
        }
        if(registrationResponse.has("message")) {
            val jsonErrString = registrationResponse.getString("message")
            error!!.setMessage(jsonErrString)
        }
        throw error
    }

    //region USER
    suspend fun login(mUrl: String, mHeaderMap: HashMap<String, String>, mUrlParameters: HashMap<String, String>): Boolean {

        // Logs in against the given url, or when it is "" against the first stored region's
        // authLoginUrl (absolute, or joined to its scheme and host), and stores the answer as user
        // row 1. The header map passed in is changed in place. A failed call throws
        // ConnectionErrorException(-1), a non-2xx answer the exception with its code; a 2xx answer
        // returns true, also when it has no "success" key.
        var mCalledUrl = mUrl
        //Set the necessary Headers
        mHeaderMap["Accept"] = "*/*"
        mHeaderMap["Content-Type"] = "application/json"
        mHeaderMap["x-client"] = "wrapper-app"
        mHeaderMap["HTTP-X-CLIENT"] = "wrapper-app"
        mHeaderMap["source-type"] = "grid"
        mHeaderMap["version"] = VERSION_CODE
        mHeaderMap["os"] = "android"

        if (mCalledUrl == "") {

            val mRegions = db.daoRegions().getRegions()

            if (mRegions.isNotEmpty()) {

                val mRegion = mRegions[0]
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
        mHeaderMap["Authorization"] = basicAuth


        var call: Response<String>?
        var callHasFailed = false

        try {
            call = webService.getJsonFromUrl(mCalledUrl, mHeaderMap, buildJsonRequestString(false, mUrlParameters)).execute()
        } catch (t: Throwable) {
            call = null
            callHasFailed = true
        }

        when {
            // callHasFailed and call == null cover the same situation; both end in code -1 without
            // a message.
            callHasFailed -> {
                throw ConnectionErrorException(-1)
            }
            call == null -> {
                throw ConnectionErrorException(-1)
            }
            call.isSuccessful -> {
                val response = call.body()

                // A 2xx body that is not JSON makes the JSONObject constructor throw JSONException
                // out of this method.
                val json = JSONObject(response ?: "{}")

                if (json.has("success")) {

                    // getString reads a boolean as its text, so both "false" and false end the
                    // login with an exception below; any other value passes.
                    val success = json.getString("success")

                    val message: String = if (json.has("message")) {
                        json.getString("message")
                    } else {
                        ""
                    }

                    if (success == "false") {
                        val error = ConnectionErrorException(-1)
                        error.setMessage(message)
                        throw error
                    }

                    val username: String = if (json.has("username")) {
                        json.getString("username")
                    } else {
                        ""
                    }

                    val sessionId: String = if (json.has("sessionid")) {
                        json.optString("sessionid", "")
                    } else {
                        ""
                    }

                    val hashId: String = if (json.has("plenigoid")) {
                        json.getString("plenigoid")
                    } else {
                        ""
                    }

                    // A hash id of exactly "500" is reported to Firebase Analytics as event
                    // "hash_id"; the login goes on either way.
                    if (hashId == "500") {
                        Log.e(logTag, "HASH ID IS 500 AT PERMISSIONS ENDPOINT")
                        Firebase.analytics.logEvent("hash_id") {
                            param("id", "500")
                            param("call", "permissions")
                        }
                    } else {
                        Log.i(logTag, "Hash ID correct: $hashId")
                    }

                    val firstname: String = if (json.has("firstname")) {
                        json.getString("firstname")
                    } else {
                        ""
                    }

                    val lastname: String = if (json.has("lastname")) {
                        json.getString("lastname")
                    } else {
                        ""
                    }

                    // The previously selected region is carried over to the new row, while the
                    // token becomes null.
                    val selectedRegion = db.daoUser().getUserPlain()?.selected_region


                    val user = EntityUser(username, hashId, firstname, lastname, selectedRegion, null)
                    user._id = 1
                    db.daoUser().insertUser(user)

                    // The session id is kept in the user config; logout reads it back to end the
                    // server session.
                    if (sessionId != "") {
                        setUserConfigData("sessionid", sessionId)
                    }

                    // Permissions from the answer are tagged with source "login", the source
                    // logout removes later; without a "permissions" key the stored permissions
                    // stay as they are.
                    if (json.has("permissions")) {
                        val permissionList = ArrayList<EntityPermission>()

                        val permissions = json.getJSONArray("permissions")

                        for (i in 0 until permissions.length()) {

                            val permission = permissions.getString(i)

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

    /**
     * Ends the server session when possible, then deletes the user row and every permission whose
     * source is "login" in any letter case; permissions from other sources stay. Without a user
     * row nothing happens at all.
     */
    suspend fun logout(authToken: String) {

        val user = db.daoUser().getUserPlain()
        val session = getUserConfigData("sessionid")

        if (user != null) {

            // The logout request is sent only when a session id is stored and the stored "logout"
            // url is absolute; its errors are ignored, so the local logout below goes on for every
            // stored user.
            if (session != "") {

                val url = db.daoUrlTable().getUrlWithKey("logout")?.value
                if (url != null) {

                    if (url != "") {

                        if (url.startsWith("http")) {

                            val callHeader = hashMapOf<String, String>()

                            callHeader["Accept"] = "*/*"
                            callHeader["Content-Type"] = "application/json"
                            callHeader["x-client"] = "wrapper-app"
                            callHeader["HTTP-X-CLIENT"] = "wrapper-app"
                            callHeader["source-type"] = "grid"
                            callHeader["authtoken"] = authToken
                            callHeader["version"] = VERSION_CODE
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

            db.daoUser().deleteUser(user)

            val permissionsFromLogin = db.daoPermissions().getPermissionsPlain().map {

                // The source is uppercased with German locale before comparing, so "Login" and
                // "login" match "LOGIN" too.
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
     * Two modes: with a list, true as soon as one given permission equals a stored one; with null,
     * true when any stored permission key appears in the selected region's permission list. An
     * empty list, no stored permissions or no matching region give false.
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
            // No user or no selection reads as id -1; when no region row is found the region list
            // stays empty and the result is false.
            val region = db.daoRegions().getRegionById(user?.selected_region ?: -1)


            val regionPermissions: MutableList<String> = emptyList<String>().toMutableList()

            region?.let {
                val array = JSONArray(region.permissions)
                for (i in 0 until array.length()) {
                    regionPermissions.add(
                        array.getString(i)
                    )
                }
            }

            givenPermissionList.forEach {
                if (regionPermissions.contains(it.permission_key)) {
                    return true
                }
            }

        }

        return false

    }

    /**
     * Refreshes the user's permissions from the server only when no refresh was started in the
     * last five minutes (1000 * 60 * 5 = 300000 ms), then hands the answer to applyPermissions.
     * Errors of the call become ConnectionErrorException(-1); a 400 answer becomes
     * ServerErrorException(400), and other failed codes return quietly.
     */
    suspend fun updateUserPermissionFromRemote(authToken: String) {

        val user = db.daoUser().getUserPlain()
        val mRegion = db.daoRegions().getRegionById(user?.selected_region ?: -1)

        if (lastPermissionsCall == -1L || (System.currentTimeMillis() - lastPermissionsCall) > 1000 * 60 * 5) {

            // The timestamp is taken before the user check, so a call without a user also blocks
            // refreshes for the next five minutes.
            lastPermissionsCall = System.currentTimeMillis()

            if (user != null) {

                // The region's permission url wins over the stored "permissions" url; a relative
                // one is joined to the region's scheme and host, else to the stored base.
                var url = mRegion?.authPermissionUrl ?: db.daoUrlTable().getUrlWithKey("permissions")?.value ?: ""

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
                    callHeader["version"] = VERSION_CODE
                    callHeader["appid"] = "4711"
                    callHeader["authtoken"] = authToken
                    callHeader["os"] = "android"


                    // The user's hash id is sent as an id parameter; the special value "500" is
                    // only reported below, the request is still made.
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
                    // The auth token goes into the body twice, under "authtoken" and "source", and
                    // once as header.
                    callParams["source"] = authToken


                    // setHtAccess always returns both keys, so Authorization is always set here.
                    if (htAccess.isNotEmpty()) {
                        val mApiAuthString = htAccess["HT_ACCESS_USERNAME"] + ":" + htAccess["HT_ACCESS_PASSWORD"]

                        val data: ByteArray = mApiAuthString.toByteArray(StandardCharsets.UTF_8)
                        val base64: String = Base64.encodeToString(data, Base64.NO_WRAP)
                        val basicAuth = "Basic $base64"
                        callHeader["Authorization"] = basicAuth
                    }

                    val requestBody = buildJsonRequestString(false, callParams)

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

                            // Only an answer with success true reaches applyPermissions; a true
                            // answer without "permissions" applies an empty list, which empties
                            // the permission table.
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

                                applyPermissions(permissionList)
                            }
                        }
                    } else {

                        val errorBody = call?.errorBody()

                        val errorMsg = errorBody?.string()


                        // Only code 400 raises an error; it is first logged to Firebase Analytics
                        // with the user's hash id.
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

    /**
     * True when the stored autoDownloadLastlyRan falls on today's calendar day. Both dates are
     * turned into the same year-month-day text with the same formatter and compared as parsed
     * milliseconds, so the time of day does not matter; no app info row gives false.
     */
    fun autodownloadAllreadyRan(): Boolean {

        val appInfo = db.daoAppInfo().getAppInfoPlain()

        if (appInfo.isNotEmpty()) {

            val date = appInfo[0].autoDownloadLastlyRan
            val cal = GregorianCalendar.getInstance()
            cal.time = date
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN)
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

    // Automatic download routine: reads the user's region, fetches its kiosk data, article geometry
    // and PDF pages, and stores what it receives.
    @Throws(ConnectionErrorException::class, ServerErrorException::class, JSONException::class)
    suspend fun autoDownload(
        context: Context,
        downloadSuccess: (String) -> Unit,
        downloadError: (String) -> Unit,
        progress: (String) -> Unit
    ): Boolean {

        // get user region
        val userRegionId = db.daoUser().getUserRegionId()
        // No stored region id reads as -1; the method then returns true right away and the
        // last-run date is not updated.
        val userRegionIdInt = userRegionId ?: -1

        if(userRegionIdInt > -1) {
            // user region id could be received.....

            // get region
            val userRegion = db.daoRegions().getRegionById(userRegionIdInt)
            // A region id without a region row skips every download but still updates the last-run
            // date below.
            if(userRegion != null) {

                // url to network resource for daily data information...
                val url = buildNetworkUri(userRegion.currSchemeAndHost, userRegion.kioskUrl).toString()

                // ---------------------------------------------------------------
                // load region data ---------------------

                // send progress
                withContext(Dispatchers.Main){progress("Herunterladen der Regionsdaten")}

                // regionId is the region's text id; it and editionType, which stays "regular"
                // here, go into the content row written after all pages arrive.
                val regionId = userRegion.idString ?: ""
                var editionType = "regular"
                var transferHeader: String? = null
                var kioskUrlResponse: Response<String>? = null

                // build request
                try{
                    // The kiosk request is built as a checksum request (response_type "checksum").
                    transferHeader = buildJsonRequestString(true, HashMap<String, String>())
                    kioskUrlResponse = webService.getJsonFromUrl(url, HashMap<String, String>(), transferHeader).execute()
                }catch (e: Exception){
                    withContext(Dispatchers.Main){downloadError("connection error")}
                }catch (e: Throwable){
                    withContext(Dispatchers.Main){downloadError("unknown error")}
                }

                var dateReferences: Date? = null

                // lets try....
                if(kioskUrlResponse != null && kioskUrlResponse.isSuccessful){

                    val bodyRegionKioskUrl = kioskUrlResponse.body()

                    // Parsed whether or not the body is null; a null body parses "{}" and the
                    // storage step below is skipped.
                    val dataObjectKioskUrl = JSONParser.transformJsonToDataObject(kioskUrlResponse.body() ?: "{}")

                    if(bodyRegionKioskUrl != null){
                        // store kiosk url json object.....
                        val storageEntity = EntityContent(null, url, bodyRegionKioskUrl)
                        db.daoContentTable().insertEntityContent(arrayListOf(storageEntity))
                    }

                    // -1 for a missing tree and 0 for an empty one both skip the download without
                    // any callback.
                    val childCount = dataObjectKioskUrl?.dataObject?.children?.size ?: -1

                    if(childCount > 0){

                        val firstChildIndex = 0

                        if(dataObjectKioskUrl?.dataObject?.children?.get(firstChildIndex)?.children?.size ?: -1 > 0){

                            // check available publication.....
                            val currentDate = GregorianCalendar.getInstance()
                            val currentDay = currentDate.get(Calendar.DATE)
                            val currentMonth = currentDate.get(Calendar.MONTH) + 1
                            val currentYear = currentDate.get(Calendar.YEAR)

                            // Today as zero-padded year-month-day text: month 3 and day 5 become
                            // "03" and "05". Calendar.MONTH counts from 0, hence the + 1 above.
                            val currentDateString = currentYear.toString() + "-" + (if(currentMonth < 10) "0$currentMonth" else "$currentMonth") + "-" + (if(currentDay < 10) "0$currentDay" else "$currentDay")

                            val childrens = dataObjectKioskUrl?.dataObject?.children?.get(0)?.children
                            var publicationToDownload: DataObjectRefactored? = null

                            if(childrens != null && childrens.size > 0){
                                for(publication in childrens){
                                    val meta = publication.meta ?: continue
                                    // Only the part before "T" is compared, so a timestamp on
                                    // today's day matches whatever its time; publications without
                                    // meta are skipped and the first match wins.
                                    val currentPublicationDate = meta.publication_date?.split("T") ?: emptyList<String>()
                                    if(currentPublicationDate.isNotEmpty() && currentPublicationDate[0] == currentDateString){
                                        publicationToDownload = publication
                                        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN)

                                        // store the extracted date of publication for further usage in content table
                                        dateReferences = sdf.parse(currentDateString) ?: Date()
                                        break
                                    }
                                }
                            }

                            if(publicationToDownload != null){
                                // publication could be identified.....

                                val pdfUrlRelative = publicationToDownload.meta?.offline_pdf
                                // A relative offline PDF url is joined to the region's scheme and
                                // host. The section url follows the same choice, decided by the
                                // PDF url: an absolute PDF url means the section url is used as
                                // stored.
                                val pdfUrl = if(pdfUrlRelative != null && pdfUrlRelative.startsWith("http")) pdfUrlRelative else buildNetworkUri(userRegion.currSchemeAndHost, pdfUrlRelative ?: "").toString()
                                val section_url = if(pdfUrlRelative != null && pdfUrlRelative.startsWith("http")) publicationToDownload.meta?.url ?: "" else buildNetworkUri(userRegion.currSchemeAndHost, publicationToDownload.meta?.url ?: "").toString()
                                // Thumbnail url, name and text are the contents of the first
                                // descendants of the given content types; a missing one gives "".
                                val thumb = findContentObjectByType(publicationToDownload, 11)?.url ?: ""
                                val name = findContentObjectByType(publicationToDownload, 6)?.text ?: ""
                                val text = findContentObjectByType(publicationToDownload, 5)?.text ?: ""
                                // The geometry url is the PDF url without its last segment, the
                                // same derivation downloadGeometry uses, and its row is keyed with
                                // "_geometry" appended.
                                val geometryUrl = pdfUrl.substring(0, pdfUrl.lastIndexOf('/'))

                                // ---------------------------------------------------------------
                                // load geometry data ---------------------

                                // send progress
                                withContext(Dispatchers.Main){progress("Herunterladen der Geometriedaten")}

                                var regionPageGeometryResponse: Response<String>? = null

                                // build request
                                try{

                                    val geometryRequest = HashMap<String, String>()
                                    geometryRequest["app-article-geometry"] = "1"

                                    // The geometry request is a data request with the geometry
                                    // header; its failure is reported but does not stop the PDF
                                    // download that follows.
                                    transferHeader = buildJsonRequestString(false, HashMap<String, String>())
                                    regionPageGeometryResponse = webService.getJsonFromUrl(geometryUrl, geometryRequest, transferHeader).execute()
                                }catch (e: Exception){
                                    withContext(Dispatchers.Main){downloadError("connection error")}
                                }catch (e: Throwable){
                                    withContext(Dispatchers.Main){downloadError("unknown error")}
                                }

                                // lets try....
                                if(regionPageGeometryResponse != null && regionPageGeometryResponse.isSuccessful){

                                    val bodyRegionPageGeometry = regionPageGeometryResponse.body() ?: ""

                                    // store publication geometry json object.....
                                    val storageEntity = EntityContent(null, geometryUrl + "_geometry", bodyRegionPageGeometry, null)
                                    db.daoContentTable().insertEntityContent(arrayListOf(storageEntity))
                                }

                                // ---------------------------------------------------------------
                                // load pdf data ---------------------

                                downloadPublicationPages(pdfUrl, userRegion, context.filesDir.absolutePath, firstChildIndex, thumb, section_url, name, text, dateReferences, regionId, editionType, downloadSuccess, downloadError, progress)
                            }
                        }
                    }
                }else{

                    // kiosk url request failed.......

                    // send error response...
                    withContext(Dispatchers.Main){downloadError("kiosk url request failed")}
                }
            }
        } else {
            // no user region, nothing to do
            return true
        }

        // handling of last time ran.......
        // get application info object
        val appInfoList = db.daoAppInfo().getAppInfoPlain()
        // The last-run date is written once the page requests are started; the page files arrive
        // later through enqueued callbacks, and the date is also written after a failed kiosk
        // request or when no publication matched today.
        if(appInfoList.isNotEmpty()){
            val info = appInfoList[0]
            info.autoDownloadLastlyRan = Date()
            db.daoAppInfo().insertAppInfo(info)
        }

        // Returns true on every path that does not throw; outcomes are reported through the
        // callbacks.
        return true
    }

    // Loads the PDF data of one publication, downloads its page files into filesDir, writes the
    // page rows and, once every page arrived, the content row. autoDownload uses it for today's
    // issue and startNextDownload for each queued issue.
    private suspend fun downloadPublicationPages(
        pdfUrl: String,
        userRegion: EntityRegion,
        filesDir: String,
        childIndex: Int,
        thumb: String,
        section_url: String,
        name: String,
        text: String,
        dateReferences: Date?,
        regionId: String,
        editionType: String,
        downloadSuccess: (String) -> Unit,
        downloadError: (String) -> Unit,
        progress: (String) -> Unit
    ) {
        // The PDF data request is a checksum request, like the kiosk request.
        var publicationPdfResponse: Response<String>? = null

        // build request
        try{

            val transferHeader = buildJsonRequestString(true, HashMap<String, String>())
            publicationPdfResponse = webService.getJsonFromUrl(pdfUrl, HashMap<String, String>(), transferHeader).execute()
        }catch (e: Exception){
            withContext(Dispatchers.Main){downloadError("connection error")}
        }catch (e: Throwable){
            withContext(Dispatchers.Main){downloadError("unknown error")}
        }

        if(publicationPdfResponse != null && publicationPdfResponse.isSuccessful){

            val bodyPublicationPdf = publicationPdfResponse.body()

            val dataObjectPublicationPdf = JSONParser.transformJsonToDataObject(publicationPdfResponse.body() ?: "{}")

            if(bodyPublicationPdf != null){
                // store publication pdf json object.....
                val storageEntity = EntityContent(null, pdfUrl, bodyPublicationPdf, null)
                db.daoContentTable().insertEntityContent(arrayListOf(storageEntity))
            }

            // check pdf page count......
            val pdfPageCount = dataObjectPublicationPdf?.dataObject?.children?.size ?: -1

            // The count checked is that of the root's children, while pages are read from the
            // child at childIndex; both callers pass 0.
            if(pdfPageCount > 0){

                // fetch publication pages
                val pdfPagesOfPublication = dataObjectPublicationPdf?.dataObject?.children?.get(childIndex)?.children

                if(pdfPagesOfPublication != null && pdfPagesOfPublication.size > 0){

                    var pdfPageDownloadCount = 0

                    // lets download the pages.....
                    for(pdfPage in pdfPagesOfPublication){
                        // Pages without a "pdf" descendant are skipped.
                        val currentFileUrl = findChildrenByType(pdfPage, "pdf") ?: continue

                        // A relative page url is joined to the region's scheme and host.
                        val url = if(currentFileUrl?.content?.url?.startsWith("http") ?: false) Uri.parse(currentFileUrl?.content?.url ?: "") else buildNetworkUri(userRegion.currSchemeAndHost, currentFileUrl?.content?.url ?: "")

                        val randomPdfFileNameData = url.toString()
                        // The target file is created empty right away, named by the SHA-1 of the
                        // absolute page url inside filesDir, so it exists before its bytes arrive.
                        val randomPdfTempFileData = getRandomTempFile(randomPdfFileNameData, filesDir)

                        // enqueue returns at once; the page requests run asynchronously and this
                        // method returns before any page is written.
                        webService.downloadFileWithDynamicUrlSync(url.toString()).enqueue(object: Callback<ResponseBody> {
                            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                                if (response.isSuccessful) {

                                    // send progress
                                    progress("Herunterladen der PDF Dateien " + (pdfPageDownloadCount + 1) + " von " + pdfPagesOfPublication.size)

                                    // response to server request succeeded. store response to file.....
                                    Log.d(Repository::class.java.simpleName, "Response succeeded.")
                                    val file = File(randomPdfTempFileData)

                                    val source = response.body()?.byteStream()

                                    try {

                                        // read pdf data
                                        source?.let { file.writeBytes(it.readBytes()) }

                                    } catch (e: Exception) {
                                        Log.e(Repository::class.java.simpleName, "Cannot write pdf to cache dir.")

                                    } finally {
                                        source?.close()
                                    }

                                    val pdfPages = EntityPublicationPages()
                                    pdfPages.png = thumb
                                    pdfPages.pdf = randomPdfTempFileData
                                    // The index is the position of the page in
                                    // pdfPagesOfPublication, whatever order the
                                    // responses arrive in.
                                    pdfPages.index = pdfPagesOfPublication.indexOf(pdfPage)

                                    db.daoPublicationPages().insertEntityPublicationPages(arrayListOf(pdfPages))

                                    // check if all files are downloaded
                                    if(pdfPageDownloadCount >= (pdfPagesOfPublication.size - 1)){

                                        // download finished.....

                                        // check if content entry is already existing
                                        if(!db.daoCheckupTable().isContentExisting(pdfUrl)){

                                            // content is not existing. so store information.....
                                            val contentTableElement = EntityContent().apply {
                                                // The content row carries the page count and the
                                                // publication's section, name, text, thumbnail,
                                                // date, region id and edition type.
                                                this.url = pdfUrl
                                                this.section = section_url
                                                this.name = name
                                                this.text = text
                                                this.thumb_image = thumb
                                                this.pdf_pages = pdfPagesOfPublication.size
                                                this.date = dateReferences
                                                this.region_id = regionId
                                                this.type = editionType
                                            }

                                            db.daoContentTable().insertEntityContent(arrayListOf(contentTableElement))

                                            // ---------------------------------------------------------------
                                            // job is done ---------------------

                                            // send success response...
                                            downloadSuccess.invoke("success")

                                        }else{
                                            // content is already existing. so nothing else to do...

                                            // send error response...
                                            downloadError("content is already existing.")
                                        }

                                    }
                                    // Incremented after the completion check, which is why that
                                    // check compares with size - 1.
                                    pdfPageDownloadCount++

                                } else {
                                    // cannot handle error response code
                                    Log.e(Repository::class.java.simpleName, "Cannot handle your request.")

                                    // send error response...
                                    downloadError(response.errorBody()?.string() ?: "unknown error")
                                }

                            }

                            // A network failure of one page is reported with the exception's
                            // message; the other page requests go on.
                            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                                // an exception occurred while handling your request
                                Log.e(Repository::class.java.simpleName, t.message, t)

                                // send error response...
                                downloadError(t.message ?: "unknown error")

                            }
                        })
                    }

                }else{

                    // content is missing.......

                    // send error response...
                    withContext(Dispatchers.Main){downloadError("content is missing")}
                }
            }else{

                // page count is invalid.......

                // send error response...
                withContext(Dispatchers.Main){downloadError("page count is invalid")}
            }
        }else{

            // pdf request failed.......

            // send error response...
            withContext(Dispatchers.Main){downloadError("pdf request failed")}
        }
    }

    /**
     * Writes the response body from a ResponseBody to a file on disk.
     *
     * @param fileName The path to the file where the content should be written.
     * @param responseBody The ResponseBody containing the file content.
     * @return True if the file was written successfully, false otherwise.
     */
    internal fun writeToDisk(fileName: String, responseBody: ResponseBody): Boolean {
        // An IOException while closing the streams in the inner finally reaches the outer catch,
        // so the result is false even after all bytes were written.
        try {
            val file = File(fileName)
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null
            try {
                val buffer = ByteArray(BYTE_WINDOW_SIZE)

                inputStream = responseBody.byteStream()
                outputStream = FileOutputStream(file)

                // Copies in BYTE_WINDOW_SIZE chunks until read returns -1.
                while (true) {
                    val read = inputStream.read(buffer)
                    if (read == -1) break
                    outputStream.write(buffer, 0, read)
                }
                outputStream.flush()
                return true
            } catch (e: IOException) {
            } finally {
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
    private fun setHtAccess(url: String?): HashMap<String, String> {
        // url must not be null; the !! throws NullPointerException otherwise.
        var baseUrl = url!!
        if (url.startsWith("http")) {
            // scheme and host only: cut at the first '/' after "https://"
            val pathStart = url.indexOf('/', 8)
            if (pathStart >= 0) baseUrl = url.substring(0, pathStart)
        }
        val headers = HashMap<String, String>()
        val htAccess = db.daoHtAccessTable().getHtAccessByBaseUrl(baseUrl)
        // Both branches fill the same two keys, so the returned map always has size 2 and every
        // isNotEmpty or size > 0 check on it passes.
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
        // The fallback url is used only when no "regions" url is stored.
        var requestUrl = fallbackUrl
        val urlRegions = db.daoUrlTable().getUrlWithKey("regions")
        if (urlRegions != null) {
            requestUrl = urlRegions.value!!
            if (!requestUrl.startsWith("http")) {
                val mainUrl = db.daoUrlTable().getUrlWithKey("base")
                requestUrl = mainUrl?.value ?: fallbackBaseUrl
            }
        }
        val htAccess = setHtAccess(requestUrl)
        val headers = HashMap<String, String?>()
        val payload = HashMap<String, String>()
        if (htAccess.isNotEmpty()) {
            val header = htAccess["HT_ACCESS_USERNAME"] + ":" + htAccess["HT_ACCESS_PASSWORD"]
            val authHeader = "Basic " + Base64.encodeToString(header.toByteArray(charset("UTF-8")), Base64.NO_WRAP)
            headers["Authorization"] = authHeader
        }
        var response: Response<String>? = null
        try {
            response = webService.getJsonFromUrl(requestUrl, headers, buildJsonRequestString(false, payload)).execute()
        } catch (e: Exception) {
            throw ConnectionErrorException(-1).apply { message = e.message ?: "" }
        } catch (t: Throwable) {
            throw ConnectionErrorException(-1).apply { message = "Ein unbekannter Fehler ist aufgetreten, bitte versuchen Sie es später noch einmal." }
        }
        // A failed answer has no body and parses as "{}", so the list stays empty and
        // mergeAndInsertRegions then removes every stored region.
        val body = response?.body() ?: "{}"
        val root = JSONObject(body)
        // A missing or non-array "regions" gives an empty array instead of an error; only a body
        // that is not JSON throws JSONException.
        val regionsArray = try { root.getJSONArray("regions") } catch (e: JSONException) { JSONArray() }
        val regionsList = ArrayList<EntityRegion>()

        for (i in 0 until regionsArray.length()) {
            val regionObj = try { regionsArray.getJSONObject(i) } catch (e: JSONException) { null }
            if (regionObj != null) {
                // Each array element is an object whose keys are region ids:
                // {"regions":[{"r1":{...},"r2":{...}}]} yields two regions with idString "r1" and
                // "r2". Values that are not objects are skipped.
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
                        // No default is given here; optString then returns "" for a missing key,
                        // like the other fields.
                        val aboOrderUrl = regionData.optString("aboOrderUrl")
                        val epaperNewsUrl = regionData.optString("epaperNewsUrl", "")
                        // Permissions are stored as the JSON array text received, "[]" when
                        // absent; every reader in this class parses them back with JSONArray.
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

        // Both arguments must be non-null, otherwise nothing is written.
        if (null != database && null != regionDataOfSelectedView) {

            val urlEntries: MutableList<EntityUrl> = ArrayList<EntityUrl>()
            // Each url row is written only when its value is not "", under the keys
            // "currSchemeAndHost", "regionBaseUrl", "live", "kioskUrl", "searchUrl" and
            // "authProductBuyUrl".
            if ("" != regionDataOfSelectedView.currSchemeAndHost) {
                urlEntries.add(EntityUrl(null, "currSchemeAndHost", regionDataOfSelectedView.currSchemeAndHost))
            }
            if ("" != regionDataOfSelectedView.baseUrl) {
                urlEntries.add(EntityUrl(null, "regionBaseUrl", regionDataOfSelectedView.baseUrl))

            }
            // "live" is the plain concatenation of scheme and host with the base url, so a base of
            // "/epaper" gives scheme and host followed by "/epaper"; it is skipped only when both
            // parts are "".
            val liveFromServer = regionDataOfSelectedView.currSchemeAndHost + regionDataOfSelectedView.baseUrl
            if ("" != liveFromServer) {
                urlEntries.add(EntityUrl(null, "live", liveFromServer))

            }
            if ("" != regionDataOfSelectedView.url) {
                // The region data's url field is what goes under the "kioskUrl" key.
                urlEntries.add(EntityUrl(null, "kioskUrl", regionDataOfSelectedView.url))
            }
            if ("" != regionDataOfSelectedView.searchUrl) {
                urlEntries.add(EntityUrl(null, "searchUrl", regionDataOfSelectedView.searchUrl))
            }
            if ("" != regionDataOfSelectedView.authProductBuyUrl) {
                urlEntries.add(EntityUrl(null, "authProductBuyUrl", regionDataOfSelectedView.authProductBuyUrl))
            }

            database.daoUrlTable().insertEntityUrl(urlEntries)

        }

    }

    /**
     * Sets the user's selected region by its ID and updates the local database.
     * If the user does not exist, a new user entity is created.
     *
     * @param regioId The ID of the region to select.
     */
    fun setUserSelectedRegioId(regioId: Int) {
        // Updates the single user row, or creates user 1 carrying only the region id, then copies
        // the region's urls into the url table.
        val entityUser: EntityUser?
        val userPlain = db.daoUser().getUserPlain()
        if (userPlain != null) {
            entityUser = userPlain
            entityUser.selected_region = regioId
        } else {
            entityUser = EntityUser("", "", "", "", regioId, null)
            entityUser._id = 1
        }
        db.daoUser().insertUser(entityUser)

        val permissions = ArrayList<String>()

        val entityRegion = db.daoRegions().getRegionById(regioId)
        // A permission text that fails to parse keeps the entries read before the error.
        try {
            val permissionsJson = entityRegion?.permissions ?: "[]"
            val jsonArray = JSONArray(permissionsJson)
            for (i in 0..<jsonArray.length()) {
                permissions.add(jsonArray.getString(i))
            }
        } catch (e: JSONException) {
        }

        // Without a region row the user's selection is still stored, but the url table is not
        // touched.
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
        // Comparison uses the regions' equals: a stored row is kept only when an equal row
        // arrives, so a region whose data changed is deleted and inserted again.
        val oldRegions = db.daoRegions().getRegions()
        val toDelete = ArrayList<EntityRegion>()
        val toInsert = ArrayList<EntityRegion>()
        var terminated:EntityRegion?=null
        val regionId = db.daoUser().getUserRegionId()
        for (oldRegion in oldRegions) {
            if (!newRegions.contains(oldRegion)) {
                // When the user's selected region is among the removed rows it is remembered, so
                // the selection can follow a new row with the same idString.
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
        db.daoRegions().deleteRegions(toDelete)
        db.daoRegions().addRegions(toInsert)
        var region: EntityRegion? = null
        terminated?.let {
            // Looked up after the insert, so it can find the newly inserted row; if no region with
            // that idString arrived, the selection becomes null.
            region = db.daoRegions().getRegionByIdString(it.idString)
            if(userEntity != null)
                userEntity.selected_region = region?._id
        }
        userEntity?.let {
            db.daoUser().insertUser(it)
        }

        userEntity?.let {
            db.daoUser().insertUser(it)
        }

        // Only a moved selection rewrites "currSchemeAndHost" in the url table.
        val entityRegion = region
        if(null != entityRegion) {
            val url = EntityUrl(null, "currSchemeAndHost", entityRegion.currSchemeAndHost)
            db.daoUrlTable().insertEntityUrl(arrayListOf(url))
        }

    }

    private var HT_ACCESS_USEHTACCESS = "HT_ACCESS_USEHTACCESS"
    private val DEFAULT_REGISTRATION_LAYOUT_URL = "https://app.newsapp.example/dev/registration_layout.json"
    private val DEFAULT_STATIC_LAYOUTS_URL = "https://app.newsapp.example/dev/registration_layout.json"

    suspend fun getStaticLayoutLayout(){
        // Resolves the "registration_layout" url (an absolute value as is, a relative one joined
        // to the stored base or left as is without base, the default constant when no row exists),
        // refreshes it only when shouldDoFullFetch says so, and stores the answer as a content row
        // under that url.
        val urlEntity: EntityUrl? = db.daoUrlTable().getUrlWithKey("registration_layout")
        val requestUrl: String
        requestUrl = if (urlEntity != null) {
            if(urlEntity.value.startsWith("http")){
                urlEntity.value
            }
            else {
                val baseUrl = db.daoUrlTable().getUrlWithKey("base")
                if(baseUrl != null){
                    buildNetworkUri(baseUrl.value, urlEntity.value).toString()
                }
                else {
                    urlEntity.value
                }
            }
        } else {
            DEFAULT_REGISTRATION_LAYOUT_URL
        }

        // An unchanged checksum keeps the cached copy.
        if (!shouldDoFullFetch(requestUrl)) return

        val htAccess = setHtAccess(requestUrl)
        val headers = HashMap<String, String>()
        if (htAccess.size > 0) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                val auth = htAccess["HT_ACCESS_USERNAME"] + ":" + htAccess["HT_ACCESS_PASSWORD"]
                headers["Authorization"] = "Basic " + android.util.Base64.encodeToString(
                    auth.toByteArray(StandardCharsets.UTF_8),
                    android.util.Base64.NO_WRAP
                )
            } else {
                val auth = htAccess["HT_ACCESS_USERNAME"] + ":" + htAccess["HT_ACCESS_PASSWORD"]
                headers["Authorization"] = "Basic " + android.util.Base64.encodeToString(
                    auth.toByteArray(Charset.forName("UTF-8")),
                    android.util.Base64.NO_WRAP
                )

            }
        }

        // The request runs on Dispatchers.IO; any error gives null and an empty layout, and
        // nothing is stored.
        val registerRequest: Response<String>? = try {
            withContext(Dispatchers.IO) {
                webService.getJsonFromUrl(
                    requestUrl,
                    headers,
                    buildJsonRequestString(
                        false,
                        HashMap()
                    )
                ).execute()
            }
        } catch (t: Throwable) {
            null
        }
        val layoutObject: ResponseObject
        if(registerRequest != null && registerRequest.isSuccessful) {
            val jsonResult = registerRequest.body()

            if(jsonResult != null) {
                val contentEntity = EntityContent(
                    null,
                    requestUrl,
                    jsonResult,
                    null
                )
                val contents = ArrayList<EntityContent>()
                contents.add(contentEntity)
                db.daoContentTable().insertEntityContent(contents)
                // A body that does not parse is still stored; only the parsed object falls back to
                // an empty ResponseObject.
                layoutObject = JSONParser.transformJsonToDataObject(jsonResult) ?: ResponseObject()
            } else {
                layoutObject = ResponseObject()
            }


        } else {
            layoutObject = ResponseObject()
        }
        withContext(Dispatchers.Main) {
            layoutObject
        }
        return
    }

    /**
     * Decides whether the layout at url must be downloaded again. Without a cached row: true.
     * Otherwise a checksum request (response_type "checksum") is sent; a failed or throwing
     * request gives false, so the cached copy is kept.
     */
    private fun shouldDoFullFetch(url: String): Boolean {
        val dbLayoutObject = db.daoContentTable()
            .getOneEntityContentWithRequestUrl(url)
        var needsUpdate = false
        if(dbLayoutObject != null) {
            val cachedLayout = JSONParser.transformJsonToDataObject(dbLayoutObject.json)
            var checksumFetch: Response<String>? = null
            val dbLayoutMissing = cachedLayout == null
            try {
                val checksumRequest = webService.getJsonFromUrl(
                    url,
                    HashMap(),
                    buildJsonRequestString(true, HashMap())
                )
                checksumFetch = checksumRequest.execute()
            } catch (t: Throwable) {

            }

            if(checksumFetch != null && checksumFetch.isSuccessful) {
                val jsonResult = checksumFetch.body() ?: ""
                val dataObject = JSONParser.transformJsonToDataObject(jsonResult)
                if(dataObject != null){
                    // Refresh when the checksums in the head objects differ; a cached row that
                    // does not parse has a null checksum, so any non-null server checksum triggers
                    // the refresh.
                    needsUpdate = (cachedLayout?.headObject?.checksum != dataObject.headObject?.checksum)
                } else {
                    // An unparsable checksum answer refreshes only when the cached layout does not
                    // parse either.
                    needsUpdate = dbLayoutMissing
                }
            }
        }
        else{
            needsUpdate = true
        }
        return needsUpdate
    }

    /**
     * Same url resolution as getStaticLayoutLayout with key "static_layouts", but always
     * downloads, blocks the caller's thread and throws on errors.
     */
    fun getStaticLayouts(){
        val urlEntity: EntityUrl? = db.daoUrlTable().getUrlWithKey("static_layouts")
        val requestUrl: String = if (urlEntity != null) {
            if(urlEntity.value.startsWith("http")){
                urlEntity.value
            }
            else {
                val baseUrl = db.daoUrlTable().getUrlWithKey("base")
                if(baseUrl != null){
                    buildNetworkUri(baseUrl.value, urlEntity.value).toString()
                }
                else {
                    urlEntity.value
                }
            }
        } else {
            DEFAULT_STATIC_LAYOUTS_URL
        }
        // staticLayouts is pointed at the stored row for this url before the request is made.
        staticLayouts = db.daoContentTable().getOneEntityContentWithRequestUrlLiveData(requestUrl)

        val htAccess = setHtAccess(requestUrl)
        val headers = HashMap<String, String>()
        if (htAccess.size > 0) {
            // Both branches build the same header; the version check only picks between two ways
            // of naming UTF-8.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                val auth = htAccess["HT_ACCESS_USERNAME"] + ":" + htAccess["HT_ACCESS_PASSWORD"]
                headers["Authorization"] = "Basic " + android.util.Base64.encodeToString(
                    auth.toByteArray(StandardCharsets.UTF_8),
                    android.util.Base64.NO_WRAP
                )
            } else {
                val auth = htAccess["HT_ACCESS_USERNAME"] + ":" + htAccess["HT_ACCESS_PASSWORD"]
                headers["Authorization"] = "Basic " + android.util.Base64.encodeToString(
                    auth.toByteArray(Charset.forName("UTF-8")),
                    android.util.Base64.NO_WRAP
                )

            }
        }

        var requestResult: Response<String>? = null
        try {
            requestResult = webService.getJsonFromUrl(
                requestUrl,
                headers,
                buildJsonRequestString(false, HashMap())
            ).execute()
        } catch (e: SocketTimeoutException) {
            // a timeout ends up as "No Response found." below
        } catch (e: UnknownHostException) {
            throw ConnectionErrorException(-1).apply { setMessage(e.message ?: "") }
        } catch (t: Throwable){
            throw ConnectionErrorException(-1).apply { setMessage("Ein unbekannter Fehler ist aufgetreten, bitte versuchen Sie es später noch einmal.") }
        }

        if (requestResult == null) {
            throw ConnectionErrorException(-1).apply { setMessage("No Response found.") }
        }
        // A successful empty body is stored as "".
        if (requestResult.isSuccessful) {
            val body: String = requestResult.body() ?: ""
            val contentEntity = EntityContent(
                null,
                requestUrl,
                body,
                null
            )
            val contents = ArrayList<EntityContent>()
            contents.add(contentEntity)
            db.daoContentTable().insertEntityContent(contents)
        } else {
            throw ConnectionErrorException(requestResult.code())
        }

        return
    }

    suspend fun parseRegisterLayout(json: String): ResponseObject {
        return ResponseObject()
    }

    /**
     * Builds the JSON body every request of this class sends: a "header" object with device
     * (model, app_time), os (release, "android", sdk_version) and app_version, a "data" object
     * whose response_type is "checksum" or "data", and each extra entry as a top-level string
     * field. An extra key named "header" or "data" replaces that part.
     */
    internal fun buildJsonRequestString(isChecksumRequest: Boolean, extraPayload: HashMap<String, String>): String {
        val jsonRoot = JSONObject()

        val jsonHead = JSONObject()
        val jsonDevice = JSONObject()
        val jsonOS = JSONObject()
        val jsonData = JSONObject()


        val type = Build.MODEL
        // app_time is the current epoch time in milliseconds, sent as text.
        val app_time = "" + System.currentTimeMillis()
        val osVersion = Build.VERSION.RELEASE

        if(isChecksumRequest){
            jsonData.put("response_type", "checksum")
        }
        else {
            jsonData.put("response_type", "data")
        }

        jsonOS.put("version", osVersion)
        jsonOS.put("type", "android")
        jsonOS.put("sdk_version", Build.VERSION.SDK_INT)

        jsonDevice.put("type", type)
        jsonDevice.put("app_time", app_time)

        jsonHead.put("device", jsonDevice)
        jsonHead.put("os", jsonOS)
        jsonHead.put("app_version", VERSION_CODE)

        jsonRoot.put("header", jsonHead)
        jsonRoot.put("data", jsonData)

        for(entry in extraPayload.entries.iterator()){
            jsonRoot.put(entry.key, entry.value)
        }

        return jsonRoot.toString()
    }

    suspend fun getLoginLayout(){
    }

    /**
     * Joins encoded path segments to base and rebuilds the query. A leading "/" is removed from
     * the first segment only: base B with "/api/x" gives B followed by "/api/x". After joining,
     * each query part must split into exactly a key and a value or it is dropped: "x?a=1&b" keeps
     * a=1 and loses b.
     */
    internal fun buildNetworkUri(base: String, vararg mPathSegments: String?): Uri {

        var paths = mPathSegments.toMutableList()
        if (paths.size > 0 && paths[0] != null) {
            val firstSegment = paths[0]
            if (firstSegment != null && firstSegment.startsWith("/")) {
                paths[0] = firstSegment.substring(1)
            }
        }
        var uri = Uri.parse(base)
        for (pathSegment in paths) {
            uri = uri.buildUpon().appendEncodedPath(pathSegment).build()
        }
        var uriParamsString = uri.toString()
        if(uriParamsString.contains("?")) {
            uriParamsString = uriParamsString.substring(uriParamsString.indexOf('?') + 1)
            val uriParams = uriParamsString.split("&".toRegex()).dropLastWhile { it.isEmpty() }
            uriParamsString = uri.toString().substring(0, uri.toString().indexOf("?"))

            // rebuild the query so that only key=value pairs are kept
            uri = Uri.parse(uriParamsString)
            val finalUri = uri.buildUpon()
            for (uriParam in uriParams) {
                // A part holding two "=" splits into three pieces and is dropped as well; kept
                // values are encoded again by appendQueryParameter.
                val params = uriParam.split("=".toRegex()).dropLastWhile { it.isEmpty() }
                if (params.size == 2) {
                    finalUri.appendQueryParameter(params[0], params[1])
                }
            }
            uri = finalUri.build()
        }
        return uri
    }

    /**
     * Returns the path of a file in cacheDir named by the uppercase hex SHA-1 of filename plus its
     * suffix, and creates the empty file. For "page.pdf" the name is 40 hex characters followed by
     * ".pdf". getRandomTempFileWithoutCreating returns the same path for the same arguments
     * without creating the file.
     */
    fun getRandomTempFile(filename: String, cacheDir: String): String {
        val fileSuffix: String

        if (filename.indexOf('.') > -1) {
            // The suffix starts at the last '.', dot included; without any '.' it is "dat" with no
            // dot.
            fileSuffix = filename.substring(filename.lastIndexOf('.'), filename.length)
        } else {
            fileSuffix = "dat"
        }
        val md = MessageDigest.getInstance("SHA-1")

        val cDir = File(cacheDir)

        if(!cDir.exists()) {
            // Only one folder level is created; a missing parent folder ends in
            // IllegalArgumentException.
            if(!cDir.mkdir()) {
                throw IllegalArgumentException("Could not create Cache dir!")
            }
        }

        var fileString = ""
        var file: File
        var isNew: Boolean

        // The first pass hashes filename alone. The loop ends after that pass whenever
        // createNewFile creates the file, finds it already present, or fails with IOException.
        do {
            if (fileString.isNotEmpty()) {
                md.update((filename + fileString).toByteArray())
            } else {
                md.update(filename.toByteArray())
            }

            fileString = convertToReadableString(md.digest())

            if(fileString == "") {
                Log.e("getRandomTempFile", "FileStringEmpty")
            }
            file = File(cacheDir + "/" + fileString + fileSuffix)

            isNew = try {
                file.createNewFile()
            } catch (e: IOException) {
                false
            }
        } while (!file.exists() && isNew)


        return file.absolutePath

    }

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
        // Requests baseUrl joined with appEntryPoint with an empty body instead of
        // buildJsonRequestString. A timeout throws ConnectionErrorException(-1) without a message,
        // an unknown host with its message, other errors with the general message, and a non-2xx
        // answer with code and status message.
        val connectionUrl = buildNetworkUri(
            baseUrl,
            appEntryPoint
        ).toString()
        val response: Response<String>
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
     * @return String || ""
     */
    private fun convertToReadableString(input: ByteArray?): String {
        // Turns bytes into uppercase hex, two characters per byte; null or empty input gives "".
        if (input != null && input.isNotEmpty())
            run {
                val hexDigits = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F")
                val buffer = StringBuffer(input.size * 2)
                for (i in input.indices) {
                    // The byte is masked to 0..255 before shifting so negative bytes map
                    // correctly: -84 (0xAC) gives 172, shifted right by 4 gives 10, "A", and its
                    // low four bits, 12, give "C".
                    buffer.append(hexDigits[0xF and (0xFF and input[i].toInt() shr 4)])
                    buffer.append(hexDigits[0xF and input[i].toInt()])
                }
                return buffer.toString()
            }
        return ""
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
        // Wraps getRandomTempFile and returns "" when SHA-1 is not available; other errors still
        // propagate.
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
        // Same suffix rule as getRandomTempFile: from the last '.' with the dot, else "dat".
        val extension = if (filename.indexOf('.') > -1)
            filename.substring(filename.lastIndexOf('.'), filename.length)
        else
            "dat"
        val md = MessageDigest.getInstance("SHA-1")
        val dir = File(cacheDir)
        // The folder is created, one level only, but the file itself is not.
        if (!dir.exists()) {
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
            // Only filename goes into the digest, so the result equals the path getRandomTempFile
            // returns for the same filename and cacheDir.
            md.update(filename.toByteArray())
        }
        val digest = md.digest()
        val outFile = File(cacheDir + "/" + convertToReadableString(digest) + extension)
        return outFile.absolutePath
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
        // Resolves the "navigation" url: an absolute stored value as is, a relative or missing one
        // joined to a non-empty stored base; with neither, the url stays "" and no request is
        // made.
        val mEntityUrl = db.daoUrlTable().getUrlWithKey("navigation")
        val mEntityBaseUrl = db.daoUrlTable().getUrlWithKey("base")
        var navigationUrl: String = ""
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
        // The observer is switched before the blocking request, which getJsonPlainFromRemote runs
        // on the caller's thread.
        withContext(Dispatchers.Main) {
            getNavigationJsonRequest(navigationUrl)
        }

        if (navigationUrl != "") {
            val json = getJsonPlainFromRemote(
                navigationUrl,
                mHeaders, payload
            )
            // Only JSON that JSONParser can turn into a data object is stored.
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

    /**
     * The source currently observed; kept so the next call can detach it before attaching a new
     * one.
     */
    private var navigationJsonSource: LiveData<EntityContent>? = null
    /**
     * Forwards each emitted row into _navigationJson; observeForever keeps it attached until
     * removeObserver is called.
     */
    private val navigationJsonObserver = Observer<EntityContent> { _navigationJson.value = it }

    // Runs on the main thread: _navigationJson follows the stored navigation row of this url, so
    // it shows the stored row now and the one the following fetch stores.
    private fun getNavigationJsonRequest(navigationUrl: String) {
        navigationJsonSource?.removeObserver(navigationJsonObserver)
        val source = db.daoContentTable().getOneEntityContentWithRequestUrlLiveData(navigationUrl)
        source.observeForever(navigationJsonObserver)
        navigationJsonSource = source
    }

    @Throws(ConnectionErrorException::class, JSONException::class)
    fun getJsonPlainFromRemote(
        url: String,
        mHeaders: HashMap<String, String>,
        payload: HashMap<String, String>
    ): String {
        // Caller headers are copied first and the fixed client headers then overwrite any key they
        // share: a caller "version" is replaced by VERSION_CODE.
        val headers = HashMap<String, String>()
        headers.putAll(mHeaders)
        headers.put("Accept", "*/*")
        headers.put("Content-Type", "application/json")
        headers.put("x-client", "wrapper-app")
        headers.put("HTTP-X-CLIENT", "wrapper-app")
        headers.put("source-type", "grid")
        headers.put("version", VERSION_CODE)
        headers.put("os", "android")
        headers.put("appid", "4711")
        val postPayload = HashMap<String, String>()
        postPayload.putAll(payload)
        // The given url is requested; only an empty one falls back to the "constraint_layouts" URL.
        val mEntityBaseUrl = if (url != "") EntityUrl(null, "url", url) else db.daoUrlTable().getUrlWithKey("constraint_layouts")
        var data: Response<String>? = null
        var json = ""
        // Without a URL, no request is made and the result is an empty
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
            try {
                val mCall = webService.getJsonFromUrl(
                    mUrlString,
                    headers, buildJsonRequestString(false, postPayload)
                )
                // Any error of the call is swallowed, so the method returns "" on network failures
                // and throws only for a non-2xx answer.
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
                    // The exception text is the response's toString, not its body.
                    throw ConnectionErrorException(message)
                }
            }
        }
        return json
    }

    /**
     * Sends the stored "constraint_layouts" request with the same headers as
     * getJsonPlainFromRemote on the caller's thread and discards errors of the call.
     */
    fun getLayoutJson(mHeaders: HashMap<String, String>, payload: HashMap<String, String>) {
        val headers = HashMap<String, String>()
        headers.putAll(mHeaders)
        headers.put("Accept", "*/*")
        headers.put("Content-Type", "application/json")
        headers.put("x-client", "wrapper-app")
        headers.put("HTTP-X-CLIENT", "wrapper-app")
        headers.put("source-type", "grid")
        headers.put("version", VERSION_CODE)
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

        // Depth-first search that keeps the last match: a child's match replaces the parent's and
        // later children replace earlier ones, so for a "pdf" node with two "pdf" children the
        // second child is returned.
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
        // Returns the content of the first node of the given type in depth-first order; a matching
        // child with null content counts as no match in its parent's loop, which goes on with the
        // next child.
        var result: DataObjectContentRefactored? = null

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
        context: Context
    ): Boolean {
        // Creates the app info row on first run and moves cached files for it; every run stores
        // the version and the user agent. Returns true or throws.
        val all_app_info: List<EntityAppInfo> = db.daoAppInfo().getAppInfoPlain()
        val appInfo: EntityAppInfo
        val newInstall = all_app_info.isEmpty()
        if (!newInstall) appInfo = all_app_info[0]
        else {
            val date = Date()
            appInfo = EntityAppInfo(hardCodedAppVersion, "myNewUserAgent", date)
        }
        // appVersion and hardCodedAppVersion must be numeric text; toInt throws
        // NumberFormatException otherwise. Example: stored "101" with "102" counts as an upgrade.
        val currentCacheVersion: Int = appInfo.appVersion.toInt()

        val needsMigration = currentCacheVersion < hardCodedAppVersion.toInt() || newInstall

        if (needsMigration) {
            // Only a new install moves files: each plain file of cacheDir is moved to filesDir
            // under the same name, subfolders stay.
            if (newInstall) {
                val all_files = context.cacheDir.listFiles() ?: arrayOf()
                for (file in all_files) {
                    if (!file.isDirectory) {
                        val destFile = File(context.filesDir.absolutePath + "/" + file.name)
                        try {
                            moveFile(file, destFile)
                        } catch (e: IOException) {
                        }
                    }
                }
                // Offline cache paths are rewritten by replacing "/cache/" with "/files/",
                // matching the move above.
                var persistentCache = db.daoOfflineCacheTable().getAllEntityOfflineCache()
                persistentCache.forEach { offlineCache : EntityOfflineCache ->
                    if (offlineCache.localPath != null) {
                        if (offlineCache.localPath?.contains("/cache/") == true) {
                            offlineCache.localPath = offlineCache.localPath?.replace("/cache/", "/files/")
                        }
                    }
                }
                db.daoOfflineCacheTable().insertEntitiesOfflineCache(persistentCache)
            }
            // An upgrade stores the new version too, so checkIfMigrationIsNeeded turns false.
            appInfo.appVersion = hardCodedAppVersion
        }
        // The user agent is rewritten on every call, also when no migration ran.
        appInfo.userAgent = buildUserAgentString(versionCode, versionName)
        db.daoAppInfo().insertAppInfo(appInfo)
        return true

    }


    /**
     * Copies src to dst through file channels, with dst created or overwritten, and deletes src in
     * the finally block. A missing src returns without doing anything.
     */
    private fun moveFile(src: File, dst: File) {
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

    /**
     * Same version test as applyMigrationPolicies: true without an app info row or when the stored
     * version number is lower.
     */
    fun checkIfMigrationIsNeeded(hardCodedAppVersion: String): Boolean {
        val currentAppVersion = db.daoAppInfo().appInfoPlain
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
        // Without a selected region (id -1) no request is made and an empty object comes back.
        val currUserRegionId: Int = db.daoUser().userRegionId ?: -1
        if (currUserRegionId > -1) {
            val regionInfo: EntityRegion? = db.daoRegions().getRegionById(currUserRegionId)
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
            header["version"] = VERSION_CODE
            header["appid"] = "4711"
            header["authtoken"] = secret
            header["os"] = "android"
            if (hashMapHtAccess.size > 0) {
                val basicAuth = hashMapHtAccess["HT_ACCESS_USERNAME"] + ":" + hashMapHtAccess["HT_ACCESS_PASSWORD"]
                header["Authorization"] = "Basic " + Base64.encodeToString(basicAuth.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            }

            val userPlain: EntityUser? = db.daoUser().userPlain
            payload["authtoken"] = secret
            var preFilter: String? = null
            var wsResponse: Response<String>? = null
            // Runs on the caller's thread. An Exception from the call becomes
            // ServerErrorException, any other Throwable ConnectionErrorException; a non-2xx answer
            // gives an empty object.
            try {
                wsResponse = webService.getJsonFromUrl(downloadUrl, header, buildJsonRequestString(false, payload)).execute()
            } catch (e: Exception) {
                //CANNOT RETRIEVE DATA FROM SERVER
                throw ServerErrorException()
            } catch (e: Throwable) {
                throw ConnectionErrorException()
            }

            if (wsResponse?.isSuccessful == true) {
                preFilter = wsResponse.body()
            } else {
                return DataObjectRefactored()
            }
            // The root data object of the parsed answer is returned; an unparsable body gives an
            // empty object.
            val response = JSONParser.transformJsonToDataObject(preFilter ?: "[]")
            return response?.dataObject ?: DataObjectRefactored()
        }
        return DataObjectRefactored()
    }

    /**
     * Runs on the main thread before the magic link login starts.
     */
    private fun onMagicLinkStart(parent: Repository) {
        parent.magicLinkStart.value = true
    }

    /**
     * Runs on the main thread after a successful magic link login.
     */
    private fun onMagicLinkSuccess(parent: Repository) {
        parent.magicLinkSuccess.value = true
    }

    /**
     * Runs on the main thread when the server rejected the magic link login with a message.
     */
    private fun onMagicLinkRejected(parent: Repository, message: String) {
        // An empty message would not show, so it is replaced by the general one.
        parent.magicLinkError.value = message.ifEmpty { "Ein unbekannter Fehler ist aufgetreten, bitte versuchen Sie es später noch einmal." }
    }

    /**
     * Runs on the main thread when the magic link request failed with an exception.
     */
    private fun onMagicLinkException(parent: Repository, e: Exception) {
        // The exception's own message wins; a null message falls back to the general text.
        parent.magicLinkError.value = e.message ?: "Ein unbekannter Fehler ist aufgetreten, bitte versuchen Sie es später noch einmal."
    }

    /**
     * Runs on the main thread when the magic link request failed with a throwable that is no exception.
     */
    private fun onMagicLinkThrowable(parent: Repository, e: Throwable) {
        parent.magicLinkError.value = "Ein unbekannter Fehler ist aufgetreten, bitte versuchen Sie es später noch einmal."
    }

    @Throws(ServerErrorException::class, ConnectionErrorException::class)
    suspend fun executeMagicLink(uri: Uri, secret: String): Boolean {
        // Logs the user in from a link: the "sessionid" query parameter of uri is sent with the
        // auth token to the stored "personalDataBySession" url. Every handled outcome sets one of
        // the magicLink LiveData on the main thread; success also returns true, each failure also
        // throws, except a missing url, which returns false.
        withContext(Dispatchers.Main) { onMagicLinkStart(this@Repository) }
        // A link without "sessionid" sends an empty one.
        val secretToken = uri.getQueryParameter("sessionid")?:""

        //read out the webservice url from the url table
        var url: String = db.daoUrlTable().getUrlWithKey("personalDataBySession")?.value ?: ""
        // Without the URL no request is sent; the link ends as a rejected one.
        if (url == "") {
            withContext(Dispatchers.Main) { onMagicLinkRejected(this@Repository, "") }
            return false
        }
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
        header["version"] = VERSION_CODE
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
        // The token header is copied into the body unless it is "".
        if (!"".equals(header["authtoken"])) {
            payload["authtoken"] = header["authtoken"]!!
        }
        try {
            // Only the call moves to Dispatchers.IO; the DAO writes below run on the caller's
            // dispatcher.
            withContext(Dispatchers.IO) {
                wsResponse = webService.getJsonFromUrl(url, header, buildJsonRequestString(false, payload)).execute()
            }
        } catch (e: Exception) {
            //CANNOT RETRIEVE DATA FROM SERVER
            withContext(Dispatchers.Main) { onMagicLinkException(this@Repository, e) }
            throw ServerErrorException()
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) { onMagicLinkThrowable(this@Repository, e) }
            throw ConnectionErrorException()
        }

        if (wsResponse?.isSuccessful == true) {
            json = wsResponse?.body() ?: "{}"
            jObject = JSONObject(json)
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
                // An existing user keeps its id, region and token and gets the new names and hash
                // id; otherwise a user without region or token is built.
                var user: EntityUser? = db.daoUser().userPlain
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
                db.daoUser().insertUser(user)
                // Permissions are applied after the user row is stored, so the region check in
                // applyPermissions sees the user's selection.
                applyPermissions(permissionsArray)
                withContext(Dispatchers.Main) { onMagicLinkSuccess(this@Repository) }
                return wsResponse?.isSuccessful == true

            }
            //have to read out the error message
            val errorMessage = jObject.optString("message", "")
            // A success false answer reports the server's message; an empty one shows the general
            // text through onMagicLinkRejected.
            val connectionErrorException = ConnectionErrorException()
            connectionErrorException.setMessage(errorMessage)
            withContext(Dispatchers.Main) { onMagicLinkRejected(this@Repository, errorMessage) }
            throw connectionErrorException
        }
        // Reached only for a non-2xx answer; the exception carries its HTTP code.
        val cErrorException = ConnectionErrorException(wsResponse?.code() ?: 0)
        withContext(Dispatchers.Main) { onMagicLinkFailedResponse(this@Repository) }
        throw cErrorException
    }

    /**
     * Runs on the main thread when the magic link request returned an unsuccessful response.
     */
    private fun onMagicLinkFailedResponse(parent: Repository) {
        parent.magicLinkError.value = "Ein unbekannter Fehler ist aufgetreten, bitte versuchen Sie es später noch einmal."
    }

    /**
     * LiveData per key derived in getJsonLiveDataResult; entries are never removed.
     */
    private val _requestedJson = hashMapOf<String, LiveData<EntityContent>>()
    /**
     * Error LiveData per url; getJsonFromRemoteResult only writes to entries that
     * getRequestErrorLiveData created before.
     */
    private val _requestError = hashMapOf<String, MutableLiveData<String>>()


    /*
    * handle registration elements
    * */

    suspend fun resendVerificationEmail(secret: String): Boolean {
        /*
        * this function resends the e-mail verification for the token of the stored user
        * */

        val userDetails = db.daoUser().getUserPlain()
        // The stored user's token is both the condition for looking up the "registrationResend"
        // url and the "token" field of the body.
        val token = userDetails?.token ?: ""

        /*
        * get details from database. There we store all URLs, which are needed to perform requests.
        * Without a token the url stays empty.
        * */
        val newsRestBaseUrl = if (token != "") {
            db.daoUrlTable().getUrlWithKey("registrationResend")?.value ?: ""
        } else {
            ""
        }

        /*
        * some users will have to use a HTACCESS to access the API/Content
        * */
        val htAccess = setHtAccess(newsRestBaseUrl)

        /*
        * payload of the request
        * */
        val postPayload = hashMapOf<String, String>()

        /*
        * we need special headers for performing the request
        * */
        val headers = hashMapOf<String, String>()
        var response: Response<String>
        postPayload["token"] = token

        /*
        * building the headers
        * */
        headers["Accept"] = "*/*"
        headers["Content-Type"] = "application/json"
        headers["x-client"] = "wrapper-app"
        headers["HTTP-X-CLIENT"] = "wrapper-app"
        headers["source-type"] = "grid"
        headers["version"] = VERSION_CODE
        headers["authtoken"] = secret
        headers["appid"] = "4711"
        headers["os"] = "android"

        /*
        * adding htaccess to our header string.
        * */
        if (htAccess.size > 0) {
            val htaccess_authorization = "${htAccess["HT_ACCESS_USERNAME"]}:${htAccess["HT_ACCESS_PASSWORD"]}"
            headers.put(
                "Authorization",
                "Basic " + Base64.encodeToString(htaccess_authorization.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            )
        }

        if (headers["authtoken"] != "") {
            postPayload["authtoken"] = headers["authtoken"]!!
        }


        /*
        * Now we call the server
        * */
        try {
            response = webService.getJsonFromUrl(
                newsRestBaseUrl,
                headers,
                buildJsonRequestString(false, postPayload)
            ).execute()
        } catch (e: Exception) {
            throw ServerErrorException()
        } catch (t: Throwable) {
            throw ConnectionErrorException()
        }

        // true only for a 2xx answer; the body is not read. An Exception from the call becomes
        // ServerErrorException, another Throwable ConnectionErrorException.
        return response.isSuccessful
    }

    /*
    * get settings elements
    * */
    suspend fun getSettings(secret: String) {
        // Does nothing without a stored, non-empty "settings" url. A relative url is joined to the
        // stored base; the answer is stored as a content row under the absolute url when its body
        // is not empty, and a non-2xx answer throws with its code.
        val settingsUrl = db.daoUrlTable().getUrlWithKey("settings")
        if (settingsUrl != null) {
            if (settingsUrl.value != "") {
                var settingsAbs: String = ""
                if (!settingsUrl.value.startsWith("http")) {
                    val baseUrl = db.daoUrlTable().getUrlWithKey("base")
                    if (baseUrl != null && baseUrl.value != "") {
                        settingsAbs = this.buildNetworkUri(baseUrl.value, settingsUrl.value).toString()
                    }
                } else {
                    settingsAbs = settingsUrl.value
                }

                /*
                * some users will have to use a HTACCESS to access the API/Content
                * */
                val htAccess = setHtAccess(settingsAbs)

                /*
                * payload of the request
                * */
                val postPayload = hashMapOf<String, String>()

                /*
                * we need special headers for performing the request
                * */
                val headers = hashMapOf<String, String>()
                var response: Response<String>
                var body: String?

                /*
                * building the headers
                * */
                headers["Accept"] = "*/*"
                headers["Content-Type"] = "application/json"
                headers["x-client"] = "wrapper-app"
                headers["HTTP-X-CLIENT"] = "wrapper-app"
                headers["source-type"] = "grid"
                headers["version"] = VERSION_CODE
                headers["authtoken"] = secret
                headers["appid"] = "4711"
                headers["os"] = "android"

                /*
                * adding htaccess to our header string.
                * */
                if (htAccess.size > 0) {
                    val htaccess_authorization = "${htAccess["HT_ACCESS_USERNAME"]}:${htAccess["HT_ACCESS_PASSWORD"]}"
                    headers.put(
                        "Authorization",
                        "Basic " + Base64.encodeToString(htaccess_authorization.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                    )
                }

                if (headers["authtoken"] != "") {
                    postPayload["authtoken"] = headers["authtoken"]!!
                }

                /*
                * Now we call the server
                * */
                try {
                    response = webService.getJsonFromUrl(
                        settingsAbs,
                        headers,
                        buildJsonRequestString(false, postPayload)
                    ).execute()
                } catch (e: Exception) {
                    // An Exception becomes ConnectionErrorException with its default code and the
                    // exception's message, another Throwable one with code -1.
                    throw ConnectionErrorException().apply { setMessage(e.message ?: "") }
                } catch (t: Throwable) {
                    throw ConnectionErrorException(-1).apply { setMessage(t.message ?: "") }
                }

                if (response.isSuccessful) {
                    body = response.body()
                    if (body.isNullOrEmpty().not()) {
                        val contentContainer = mutableListOf<EntityContent>()
                        contentContainer.add(
                            EntityContent(
                                requestUrl = settingsAbs,
                                jsonData = body!!
                            )
                        )
                        db.daoContentTable().insertEntityContent(content = contentContainer)
                    }

                } else {
                    throw ConnectionErrorException(response.code()).apply { setMessage(response.errorBody().toString()) }
                }
            }
        }
    }

    /*
    * KILL SCREEN
    * */
    fun getKillScreenById(id: Int): EntityKillScreen? {
        return db.daoKillScreen().getKillScreenById(id)
    }


    fun getAllRessortEntities(): List<EntityRessort> {
        return db.daoPushRessort().getAllPushRessorts()
    }

    /*
    * returns the cached live data of the content stored for the given url
    * */
    fun getJsonLiveDataResult(url: String) : LiveData<EntityContent>? {
        /*
        * the cache key is the url. A full qualified url loses the scheme and host of the
        * region the user selected, if there is one. The content itself is looked up with the
        * given url.
        * */
        var requestUrl = url
        if(url.startsWith("http")){
            /*
            * case of region settings
            * check, if url is part of a region.
            * */
            val regionId: Int = db.daoUser().getUserPlain()?.selected_region ?: -1
            if(regionId > -1){
                val region: EntityRegion? = db.daoRegions().getRegionById(regionId)
                if(region != null){
                    // Example: region scheme and host S and a url made of S plus "/a.json" give
                    // the key "/a.json"; the DAO query below still uses the full url.
                    requestUrl = requestUrl.removePrefix(region.currSchemeAndHost)
                }
            }
        }

        // The first call for a key fixes its LiveData, so a later full url with the same key gets
        // the LiveData made for the first one.
        if(!_requestedJson.containsKey(requestUrl)){
            _requestedJson[requestUrl] = db.daoContentTable().getOneEntityContentWithRequestUrlLiveData(url)
        }

        return _requestedJson[requestUrl]
    }

    /*
    * the error state of a specific http call
    * */
    fun getRequestErrorLiveData(url: String): LiveData<String>?{
        if(url.startsWith("http")){
            /*
            * case of region settings
            * the stripped url is not used, errors are kept by the given url
            * */
            val regionId: Int = db.daoUser().getUserPlain()?.selected_region ?: -1
            if(regionId > -1){
                val region: EntityRegion? = db.daoRegions().getRegionById(regionId)
                if(region != null){
                    url.removePrefix(region.currSchemeAndHost)
                }
            }
        }
        // Created on the first request for a url and reused afterwards; getJsonFromRemote reports
        // errors under the url it was given, so both must be called with the same text.
        if(_requestError[url] == null){
            _requestError[url] = MutableLiveData<String>()
        }
        return _requestError[url]
    }

    /*
    * fetches json from the remote url and stores it in the content table
    * */
    suspend fun getJsonFromRemote(url: String, baseUrl: String?, secret: String, additionalHeaders: HashMap<String, String>, postPayload: HashMap<String, String>) {

        // Fetches url and stores a JSON answer as a content row under the absolute request url.
        // Caller headers may override the fixed ones, but Authorization is set afterwards and
        // always wins. The caller's postPayload gets "authtoken" added in place.
        val headers = hashMapOf<String, String>()
        var response: Response<String>?
        var body: String?

        /*
        * building the headers
        * */
        headers["Accept"] = "*/*"
        headers["Content-Type"] = "application/json"
        headers["x-client"] = "wrapper-app"
        headers["HTTP-X-CLIENT"] = "wrapper-app"
        headers["source-type"] = "grid"
        headers["version"] = VERSION_CODE
        headers["authtoken"] = secret
        headers["appid"] = "4711"
        headers["os"] = "android"
        headers.putAll(additionalHeaders)

        var requestUrl = url
        // A relative url is joined to the stored "base" url, or to "" when none is stored.
        if(!url.startsWith("http")){
            if(baseUrl != null) {
                this.buildNetworkUri(baseUrl, url).toString()
            }
            val mConfigBaseUrl = db.daoUrlTable().getUrlWithKey("base")?.value ?: ""
            requestUrl = this.buildNetworkUri(mConfigBaseUrl, url).toString()
        }
        /*
        * some users will have to use a HTACCESS to access the API/Content
        * */
        val htAccess = setHtAccess(requestUrl)

        /*
        * adding htaccess to our header string.
        * */
        val htaccess_authorization = "${htAccess["HT_ACCESS_USERNAME"]}:${htAccess["HT_ACCESS_PASSWORD"]}"
        headers.put(
            "Authorization",
            "Basic " + Base64.encodeToString(htaccess_authorization.toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP)
        )
        // headers["authtoken"] is present because it is set above; a caller header with that key
        // changes what goes into the body.
        postPayload["authtoken"] = headers["authtoken"]!!

        /*
        * Now we call the server
        * */
        try {
            response = webService.getJsonFromUrl(
                requestUrl,
                headers,
                buildJsonRequestString(false, postPayload)
            ).execute()

        } catch (e: Exception) {
            /*
            * the error is reported on the main thread
            * */
            withContext(Dispatchers.Main) {
                // Only Exceptions are reported; they are keyed by the url as passed in, not by the
                // absolute one.
                getJsonFromRemoteResult(url, e)
            }
            response = null
        }

        // Stored only when the Content-Type header equals "application/json" exactly; a value with
        // a charset parameter, a failed call or an empty body stores nothing.
        if( response != null && response.isSuccessful && response.headers()["Content-Type"] == "application/json") {
            body = response.body() ?: ""
            if(body.isNullOrEmpty().not()) {
                db.daoContentTable().insertEntityContent(content = arrayListOf(EntityContent(requestUrl = requestUrl, jsonData = body)))
            }
        }
    }

    private fun getJsonFromRemoteResult(url: String, error: Exception?){
        /*
        * backthread send message
        * */
        if(error != null){
            // Sets the value directly, so this must run on the main thread, which
            // getJsonFromRemote ensures.
            _requestError[url]?.value = error.message ?: ""

            /*
            * delete value after it was delivered
            * */
            Handler().postDelayed({
                // Handler() binds to the current thread's looper, the main one here; after 10
                // seconds (10000 ms) the error is cleared to null so it is not shown again.
                try {
                    _requestError[url]?.postValue(null)
                }catch(se: SecurityException){

                }
            }, TimeUnit.SECONDS.toMillis(10))
        }
    }

    // Takes the queued issues one after another off the main thread. Each issue row names its
    // PDF data by url (absolute, or relative to its region's scheme and host) and its region by
    // idString; its pages are fetched as autoDownload fetches today's issue.
    private fun startNextDownload() {
        // Each call launches its own coroutine; several may drain the queue at the same time, and
        // poll hands each entity to only one of them.
        launch(Dispatchers.IO) {
            var entity = issueDownloadQueue.poll()
            while (entity != null) {
                val issueUrl = entity.url
                try {
                    // The issue's own region is looked up by idString first; the user's selected
                    // region is the fallback.
                    val region = db.daoRegions().getRegionByIdString(entity.region_id) ?: getUserSelectedRegion()
                    if (region == null) {
                        Log.e(logTag, "No region for issue $issueUrl")
                    } else {
                        val pdfUrl = if (issueUrl.startsWith("http")) issueUrl else buildNetworkUri(region.currSchemeAndHost, issueUrl).toString()
                        // downloadPublicationPages returns after enqueueing the page requests, so
                        // the next issue starts while the previous one's pages still arrive. An
                        // empty type falls back to "regular".
                        downloadPublicationPages(pdfUrl, region, filesDirOfDatabase(), 0, entity.thumb_image, entity.section, entity.name, entity.text, entity.date, entity.region_id, entity.type.ifEmpty { "regular" },
                            { Log.i(logTag, "Issue $pdfUrl: $it") }, { Log.e(logTag, "Issue $pdfUrl: $it") }, { Log.d(logTag, it) })
                    }
                } catch (e: Exception) {
                    // The scope's Job would be cancelled by an escaping exception.
                    Log.e(logTag, "Cannot download issue $issueUrl", e)
                }
                entity = issueDownloadQueue.poll()
            }
        }
    }

    // Repository holds no Context: the app's files folder is the sibling of the database folder.
    private fun filesDirOfDatabase(): String {
        // Example: a database at "<app>/databases/main.db" gives "<app>/files".
        val databaseFile = File(db.openHelper.readableDatabase.path ?: "")
        return File(databaseFile.parentFile?.parentFile, "files").absolutePath
    }

    fun downloadIssue(entity: EntityContent) {
        // The queue is unbounded, so add never blocks the caller.
        issueDownloadQueue.add(entity)
        startNextDownload()
    }

    fun getUserSelectedRegion(): EntityRegion? {
        val regionId: Int = db.daoUser().getUserPlain()?.selected_region ?: -1
        // Only ids above 0 are looked up, unlike the -1 checks elsewhere; id 0 gives null.
        return if(regionId > 0) db.daoRegions().getRegionById(regionId) else null
    }

    private fun buildUserAgentString(versionCode: Long, versionName: String): String {
        return ""
    }

    fun initDownloadForIssue(mUrl: String) {

    }

}
