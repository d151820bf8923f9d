/*
 * Fetches a json document and posts the outcome to a Handler, skipping the download when a
 * checksum request shows that the stored copy is current. doInBackground looks up the stored json,
 * chooses between reusing it and a full request, and hands the result to the shared helpers of
 * AsyncLoadJsonLocallyTask. request sends one HTTP call and returns its status and body. The
 * repository from DaggerWrapper supplies the request body and also stores newly fetched json.
 */
package elnevo.zennebex.de.apppublishing.tasks

import android.content.ContentResolver
import android.os.AsyncTask
import android.os.Handler

import elnevo.zennebex.de.apppublishing.dagger.DaggerWrapper
import elnevo.zennebex.de.apppublishing.tasks.AsyncLoadJsonLocallyTask.Companion.putResult
import elnevo.zennebex.de.apppublishing.tasks.AsyncLoadJsonLocallyTask.Companion.resolveUrl
import elnevo.zennebex.de.apppublishing.tasks.AsyncLoadJsonLocallyTask.Companion.resultBundle
import elnevo.zennebex.de.apppublishing.tasks.AsyncLoadJsonLocallyTask.Companion.sendResult
import elnevo.zennebex.de.apppublishing.tasks.AsyncLoadJsonLocallyTask.Companion.storedJson

import pridano.zennebex.de.datalibrary.parser.JSONParser

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches json from the server with the app's json request, stores it under its url and posts
 * it to the handler: "json" (by returnType), "URL", "download_type" 1 (remote), "load_id", and
 * on an http error its code as "meesage_connection_error". With the checksum check, a stored
 * json whose checksum the server still reports is posted without fetching it again.
 */
@Suppress("DEPRECATION")
class AsyncLoadJsonFromRemoteTask(
    private val handler: Handler,
    private val url: String,
    private val contentResolver: ContentResolver?,
    private val returnType: Int,
    private val doChecksumCheck: Boolean,
    private val httpMethod: String,
    private val target: String,
    private val id: Int,
    private val appName: String,
    private val payload: HashMap<String, String>,
    private val header: HashMap<String, String>
) : AsyncTask<Void, Void, Unit>() {

    override fun doInBackground(vararg params: Void?) {
        val bundle = resultBundle(url, 1, id)
        // Relative urls are resolved before the lookup, so stored json is keyed by the full
        // request url, the same key storeJsonContent writes below.
        val requestUrl = resolveUrl(url, contentResolver)
        val stored = storedJson(requestUrl)
        try {
            var json: String? = null
            if (doChecksumCheck && stored != null) {
                // A non-2xx checksum reply falls through to the full fetch. Two null checksums, as
                // when neither json parses to a head object, also count as a match.
                val (code, body) = request(requestUrl, true)
                if (code in 200..299 && checksumOf(body) == checksumOf(stored)) {
                    json = stored
                }
            }
            // json is still null when the check is off, nothing is stored, or the checksums
            // differ.
            if (json == null) {
                val (code, body) = request(requestUrl, false)
                if (code in 200..299) {
                    json = body
                    DaggerWrapper.getBuiltComponent()?.repository()?.storeJsonContent(requestUrl, body)
                } else {
                    // On an error status no json is put, so the result carries only this code.
                    bundle.putInt("meesage_connection_error", code)
                }
            }
            putResult(bundle, json, returnType)
        } catch (e: IOException) {
            // no connection: the result carries no json
        }
        // This also runs after an IOException, which skips any remaining request, so the handler
        // gets a message either way, then without "json".
        sendResult(handler, bundle)
    }

    private fun checksumOf(json: String): Any? = JSONParser.transformJsonToDataObject(json)?.headObject?.checksum

    private fun request(requestUrl: String, isChecksumRequest: Boolean): Pair<Int, String> {
        // The body is empty while no component has been built.
        val body = DaggerWrapper.getBuiltComponent()?.repository()?.buildJsonRequestString(isChecksumRequest, payload) ?: ""
        val connection = URL(requestUrl).openConnection() as HttpURLConnection
        try {
            // An empty httpMethod means POST, and only POST writes a body.
            connection.requestMethod = if (httpMethod == "") "POST" else httpMethod
            connection.setRequestProperty("Accept", "*/*")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("x-client", "wrapper-app")
            connection.setRequestProperty("HTTP-X-CLIENT", "wrapper-app")
            connection.setRequestProperty("source-type", "grid")
            connection.setRequestProperty("x-edition", target)
            if (appName != "") {
                connection.setRequestProperty("User-Agent", appName)
            }
            // Extra headers are set last, so one that shares a default's name replaces it.
            for ((key, value) in header) {
                connection.setRequestProperty(key, value)
            }
            if (connection.requestMethod == "POST") {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // Status 400 and above reads the error stream, which may be null and then gives an
            // empty body.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            return Pair(code, stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally {
            // The connection is closed even when writing or reading throws.
            connection.disconnect()
        }
    }
}
