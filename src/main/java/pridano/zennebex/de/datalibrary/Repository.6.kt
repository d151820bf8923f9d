package pridano.zennebex.de.datalibrary

import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.lifecycle.LiveData
import pridano.zennebex.de.datalibrary.data.ResponseObject
import pridano.zennebex.de.datalibrary.database.standard.DatabaseStandard
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityContent
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUrl
import pridano.zennebex.de.datalibrary.exceptions.ConnectionErrorException
import pridano.zennebex.de.datalibrary.parser.JSONParser
import pridano.zennebex.de.datalibrary.webservice.WebService
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import javax.inject.Singleton
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.Response

// Loading the static and registration layouts, the checksum check, the JSON request body,
// the network URI builder and the random temp file helper.
// Members used here but declared elsewhere in this class:
//   private fun setHtAccess(mUrl: String): HashMap<String, String>
//   private fun convertToReadableString(input: ByteArray): String
@Singleton
class Repository(): CoroutineScope{
    private var staticLayouts: LiveData<EntityContent>? = null
    private val job = Job()
    /**
     * Coroutines launched on this scope run on the main thread and can be cancelled through job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    internal lateinit var webService: WebService
    private var HT_ACCESS_USEHTACCESS = "HT_ACCESS_USEHTACCESS"
    internal lateinit var db: DatabaseStandard
    private val DEFAULT_REGISTRATION_LAYOUT_URL = "https://app.newsapp.example/dev/registration_layout.json"
    private val DEFAULT_STATIC_LAYOUTS_URL = "https://app.newsapp.example/dev/registration_layout.json"

    /**
     * Resolves the URL for key "registration_layout". A value starting with "http" is used as is,
     * a relative value is joined to the "base" entry, and a relative value with no base is sent
     * raw.
     */
    suspend fun getStaticLayoutLayout(){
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

        shouldDoFullFetch(requestUrl)

        val htAccess = setHtAccess(requestUrl)
        val headers = HashMap<String, String>()
        if (htAccess.size > 0) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                val auth = htAccess["HT_ACCESS_USERNAME"] + ":" + htAccess["HT_ACCESS_PASSWORD"]
                // NO_WRAP keeps a trailing newline out of the Basic header value.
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

        // Any failure, including a thrown error, is folded into an empty ResponseObject below.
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
        // Only a successful reply with a non-null body is written to the content table.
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
     * Returns true when nothing is cached for this URL. A failed or thrown checksum request
     * returns false, so the cached copy is kept. If the checksum reply can't be parsed, the result
     * is true only when the cached JSON can't be parsed either.
     */
    private fun shouldDoFullFetch(url: String): Boolean {
        val dbLayoutObject = db.daoContentTable()
            .getOneEntityContentWithRequestUrl(url)
        var needsUpdate = false
        if(dbLayoutObject != null) {
            val dbLO = JSONParser.transformJsonToDataObject(dbLayoutObject.json)
            var checksumFetch: Response<String>? = null
            val dbLayoutMissing = dbLO == null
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
                    // Compares the head checksums. Two missing checksums count as equal.
                    needsUpdate = (dbLO?.headObject?.checksum != dataObject.headObject?.checksum)
                } else {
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
     * Blocking call that runs execute() on the calling thread, so it must run off the main thread.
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
        // Assigned before the request, so it points at the cached row for this URL even when the
        // request below throws.
        staticLayouts = db.daoContentTable().getOneEntityContentWithRequestUrlLiveData(requestUrl)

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
        if (requestResult.isSuccessful) {
            // A null body is stored as an empty string, replacing nothing with content.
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
     * Builds
     * {"header":{"device":{...},"os":{...},"app_version":"102"},"data":{"response_type":"checksum"|"data"}}.
     */
    internal fun buildJsonRequestString(isChecksumRequest: Boolean, theOtherPayload: HashMap<String, String>): String {
        val jsonRoot = JSONObject()

        val jsonHead = JSONObject()
        val jsonDevice = JSONObject()
        val jsonOS = JSONObject()
        val jsonData = JSONObject()


        val type = Build.MODEL
        // Epoch milliseconds, sent as a string.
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
        jsonHead.put("app_version", "102")

        jsonRoot.put("header", jsonHead)
        jsonRoot.put("data", jsonData)

        // Extra entries go on the root after "header" and "data", so a key named "header" or
        // "data" replaces that object.
        for(entry in theOtherPayload.entries.iterator()){
            jsonRoot.put(entry.key, entry.value)
        }

        return jsonRoot.toString()
    }

    suspend fun getLoginLayout(){
    }

    internal fun buildNetworkUri(base: String, vararg mPathSegments: String?): Uri {

        var paths = mPathSegments.toMutableList()
        if (paths.size > 0 && paths[0] != null) {
            val check = paths[0]
            if (check != null && check.startsWith("/")) {
                paths[0] = check.substring(1)
            }
        }
        var uri = Uri.parse(base)
        for (pathSegment in paths) {
            uri = uri.buildUpon().appendEncodedPath(pathSegment).build()
        }
        var uriParamsString = uri.toString()
        // A "?" arriving inside a path segment ends up in the path, so the query is split off and
        // rebuilt. Only parts with exactly one key and one value survive: "flag", "k=" and "k=v=w"
        // are dropped.
        if(uriParamsString.contains("?")) {
            uriParamsString = uriParamsString.substring(uriParamsString.indexOf('?') + 1)
            val uriParams = uriParamsString.split("&".toRegex()).dropLastWhile { it.isEmpty() }
            uriParamsString = uri.toString().substring(0, uri.toString().indexOf("?"))

            // rebuild the query so that only key=value pairs are kept
            uri = Uri.parse(uriParamsString)
            val finalUri = uri.buildUpon()
            for (uriParam in uriParams) {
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
     * The name is a SHA-1 of the filename, so the same filename maps to the same path inside
     * cacheDir.
     */
    fun getRandomTempFile(filename: String, cacheDir: String): String {
        val fileSuffix: String

        if (filename.indexOf('.') > -1) {
            // The suffix includes the dot and is taken from the last dot, so "a.tar.gz" gives
            // ".gz".
            fileSuffix = filename.substring(filename.lastIndexOf('.'), filename.length)
        } else {
            fileSuffix = "dat"
        }
        val md = MessageDigest.getInstance("SHA-1")

        val cDir = File(cacheDir)

        if(!cDir.exists()) {
            // mkdir creates only the last level, so a missing parent directory leads to the
            // exception.
            if(!cDir.mkdir()) {
                throw IllegalArgumentException("Could not create Cache dir!")
            }
        }

        var fileString = ""
        var file: File
        var isNew: Boolean

        do {
            if (fileString.isNotEmpty()) {
                md.update((filename + fileString).toByteArray())
            } else {
                md.update(filename.toByteArray())
            }

            // digest() resets md, so each pass hashes only the bytes given in that pass.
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
}
