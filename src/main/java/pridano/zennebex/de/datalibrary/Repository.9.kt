package pridano.zennebex.de.datalibrary

import android.os.Handler
import android.util.Base64
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import pridano.zennebex.de.datalibrary.database.standard.DatabaseStandard
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityContent
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityKillScreen
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityRegion
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityRessort
import pridano.zennebex.de.datalibrary.exceptions.ConnectionErrorException
import pridano.zennebex.de.datalibrary.webservice.WebService
import java.nio.charset.Charset
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import retrofit2.Response

/*
* repository operations run in a delegated coroutine scope
* */
@Singleton
class Repository @Inject constructor(
    internal val db: DatabaseStandard,
    internal val user: ZennebexUser,
    internal val dataStoreKeys: DataStoreKeys,
    private val webService: WebService,
    private val dataStore: DataStore<Preferences>
) : CoroutineScope by CoroutineScope(Dispatchers.IO + SupervisorJob()) {
    /**
     * Each map holds one LiveData per key for the lifetime of this singleton; entries are never
     * removed.
     */
    private val _requestedJson = hashMapOf<String, LiveData<EntityContent>>()
    private val _requestError = hashMapOf<String, MutableLiveData<String>>()


    /*
    * handle registration elements
    * */

    suspend fun resendVerificationEmail(secret: String): Boolean {
        /*
        * this function resends the e-mail verification for the token of the stored user
        * */

        val userDetails = db.daoUser().getUserPlain()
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
        var r: Response<String>
        postPayload["token"] = token

        /*
        * building the headers
        * */
        headers["Accept"] = "*/*"
        headers["Content-Type"] = "application/json"
        headers["x-client"] = "wrapper-app"
        headers["HTTP-X-CLIENT"] = "wrapper-app"
        headers["source-type"] = "grid"
        headers["version"] = "102"
        headers["authtoken"] = secret
        headers["appid"] = "4711"
        headers["os"] = "android"

        /*
        * adding htaccess to our header string.
        * */
        if (htAccess.size > 0) {
            // If htAccess has entries but lacks one of these keys, that part of the credentials
            // becomes the text "null".
            val htaccess_authorization = "${htAccess["HT_ACCESS_USERNAME"]}:${htAccess["HT_ACCESS_PASSWORD"]}"
            headers.put(
                "Authorization",
                "Basic " + Base64.encodeToString(htaccess_authorization.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            )
        }

        // The token goes into the body only when the secret is not empty.
        if (headers["authtoken"] != "") {
            postPayload["authtoken"] = headers["authtoken"]!!
        }


        /*
        * Now we call the server
        * */
        try {
            r = webService.getJsonFromUrl(
                newsRestBaseUrl,
                headers,
                buildJsonRequestString(false, postPayload)
            ).execute()
        } catch (e: Exception) {
            // Exception is caught first, so ConnectionErrorException is thrown only for Throwables
            // that are not Exceptions.
            throw ServerErrorException()
        } catch (t: Throwable) {
            throw ConnectionErrorException()
        }

        // A non-2xx response returns false instead of throwing; the body is ignored.
        return r.isSuccessful
    }

    /*
    * get settings elements
    * */
    suspend fun getSettings(secret: String) {
        val settingsUrl = db.daoUrlTable().getUrlWithKey("settings")
        if (settingsUrl != null) {
            if (settingsUrl.value != "") {
                var settingsAbs: String = ""
                // A relative settings url needs a stored "base" entry; without one settingsAbs
                // stays empty and the request is still made.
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
                var r: Response<String>
                var j: String?

                /*
                * building the headers
                * */
                headers["Accept"] = "*/*"
                headers["Content-Type"] = "application/json"
                headers["x-client"] = "wrapper-app"
                headers["HTTP-X-CLIENT"] = "wrapper-app"
                headers["source-type"] = "grid"
                headers["version"] = "102"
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
                    r = webService.getJsonFromUrl(
                        settingsAbs,
                        headers,
                        buildJsonRequestString(false, postPayload)
                    ).execute()
                } catch (e: Exception) {
                    throw ConnectionErrorException().apply { setMessage(e.message ?: "") }
                } catch (t: Throwable) {
                    // Throwables that are not Exceptions are reported with code -1.
                    throw ConnectionErrorException(-1).apply { setMessage(t.message ?: "") }
                }

                if (r.isSuccessful) {
                    j = r.body()
                    // An empty or null body leaves the previously stored settings untouched.
                    if (j.isNullOrEmpty().not()) {
                        val contentContainer = mutableListOf<EntityContent>()
                        contentContainer.add(
                            EntityContent(
                                requestUrl = settingsAbs,
                                jsonData = j!!
                            )
                        )
                        db.daoContentTable().insertEntityContent(content = contentContainer)
                    }

                } else {
                    // Any non-2xx status is thrown with its HTTP code.
                    throw ConnectionErrorException(r.code()).apply { setMessage(r.errorBody().toString()) }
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
            // Here a region id of 0 is looked up; getUserSelectedRegion treats 0 as no region.
            if(regionId > -1){
                val region: EntityRegion? = db.daoRegions().getRegionById(regionId)
                if(region != null){
                    requestUrl = requestUrl.removePrefix(region.currSchemeAndHost)
                }
            }
        }

        if(!_requestedJson.containsKey(requestUrl)){
            // The cache key may be the url with the region's scheme and host removed, but the
            // content is looked up with the full url. Whichever caller first fills a key decides
            // which LiveData all later callers with that key get.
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
        if(_requestError[url] == null){
            _requestError[url] = MutableLiveData<String>()
        }
        return _requestError[url]
    }

    /*
    * fetches json from the remote url and stores it in the content table
    * */
    suspend fun getJsonFromRemote(url: String, baseUrl: String?, secret: String, additionalHeaders: HashMap<String, String>, postPayload: HashMap<String, String>) {

        val headers = hashMapOf<String, String>()
        var r: Response<String>?
        var j: String?

        /*
        * building the headers
        * */
        headers["Accept"] = "*/*"
        headers["Content-Type"] = "application/json"
        headers["x-client"] = "wrapper-app"
        headers["HTTP-X-CLIENT"] = "wrapper-app"
        headers["source-type"] = "grid"
        headers["version"] = "102"
        headers["authtoken"] = secret
        headers["appid"] = "4711"
        headers["os"] = "android"
        // Caller headers are applied after the defaults, so they can replace any of them,
        // including authtoken, which is then copied into the payload below.
        headers.putAll(additionalHeaders)

        var requestUrl = url
        if(!url.startsWith("http")){
            if(baseUrl != null) {
                this.buildNetworkUri(baseUrl, url).toString()
            }
            val mConfigBaseUrl = db.daoUrlTable().getUrlWithKey("base")?.value ?: ""
            // A relative url is resolved against the stored "base" entry; with no entry the base
            // is an empty string.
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
        // Authorization is added after the caller headers and so replaces any Authorization they
        // passed. It is set even when htAccess is empty; a missing key is rendered as "null" in
        // the credentials.
        headers.put(
            "Authorization",
            "Basic " + Base64.encodeToString(htaccess_authorization.toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP)
        )
        // This always copies the token, even an empty one, into the caller's own postPayload map.
        postPayload["authtoken"] = headers["authtoken"]!!

        /*
        * Now we call the server
        * */
        try {
            r = webService.getJsonFromUrl(
                requestUrl,
                headers,
                buildJsonRequestString(false, postPayload)
            ).execute()

        } catch (e: Exception) {
            /*
            * the error is reported on the main thread
            * */
            withContext(Dispatchers.Main) {
                // LiveData.value may only be set on the main thread, and Handler() needs the
                // current thread's Looper, which the main thread has.
                getJsonFromRemoteResult(url, e)
            }
            // On an Exception the error is reported instead of thrown and nothing is stored. A
            // Throwable that is not an Exception still propagates to the caller.
            r = null
        }

        // The body is stored only when Content-Type equals exactly "application/json"; a value
        // with a parameter such as "; charset=utf-8" fails this check and nothing is stored.
        if( r != null && r.isSuccessful && r.headers()["Content-Type"] == "application/json") {
            j = r.body() ?: ""
            if(j.isNullOrEmpty().not()) {
                // Content is stored under the resolved absolute url, not the url the caller
                // passed.
                db.daoContentTable().insertEntityContent(content = arrayListOf(EntityContent(requestUrl = requestUrl, jsonData = j)))
            }
        }
    }

    private fun getJsonFromRemoteResult(url: String, error: Exception?){
        /*
        * backthread send message
        * */
        if(error != null){
            // The error reaches observers only if getRequestErrorLiveData already created the
            // entry for this exact url; otherwise it is dropped.
            _requestError[url]?.value = (error.message ?: "").toString()

            /*
            * delete value after it was delivered
            * */
            Handler().postDelayed({
                // Ten seconds after delivery the error is reset to null, so observers see it once
                // and then see it cleared.
                try {
                    _requestError[url]?.postValue(null)
                }catch(se: SecurityException){

                }
            }, TimeUnit.SECONDS.toMillis(10))
        }
    }

    private fun startNextDownload() {

    }

    fun downloadIssue(entity: EntityContent) {
        // The queue is unbounded, so add never blocks or rejects an entry.
        issueDownloadQueue.add(entity)
        startNextDownload()
    }
    private val issueDownloadQueue = LinkedBlockingQueue<EntityContent>()

    fun getUserSelectedRegion(): EntityRegion? {
        val regionId: Int = db.daoUser().getUserPlain()?.selected_region ?: -1
        // -1 is the fallback when no user is stored; only ids above 0 count as a selected region
        // here.
        return if(regionId > 0) db.daoRegions().getRegionById(regionId) else null
    }

    private fun buildUserAgentString(versionCode: Long, versionName: String): String {
        return ""
    }

    fun initDownloadForIssue(mUrl: String) {

    }

    companion object

}
