/*
 * Loads the json stored for a url without using the network and reports it to a Handler. The
 * companion holds the steps both load tasks share: resultBundle starts the reply, resolveUrl turns
 * a relative url into the store key, storedJson reads it, putResult adds it and sendResult
 * delivers it.
 */
package elnevo.zennebex.de.apppublishing.tasks

import android.content.ContentResolver
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message

import elnevo.zennebex.de.apppublishing.dagger.DaggerWrapper
import elnevo.zennebex.de.apppublishing.utils.contracts.ConfigContract

import pridano.zennebex.de.datalibrary.parser.JSONParser

/**
 * Reads the json stored for a url and posts it to the handler: "json" (by returnType), "URL",
 * "download_type" 0 (local) and "load_id".
 */
@Suppress("DEPRECATION")
class AsyncLoadJsonLocallyTask(
    private val handler: Handler,
    private val url: String,
    private val contentResolver: ContentResolver?,
    private val returnType: Int,
    private val id: Int
) : AsyncTask<Void, Void, Unit>() {

    override fun doInBackground(vararg params: Void?) {
        val bundle = resultBundle(url, 0, id)
        putResult(bundle, storedJson(resolveUrl(url, contentResolver)), returnType)
        sendResult(handler, bundle)
    }

    companion object {

        internal fun resultBundle(url: String, downloadType: Int, id: Int): Bundle {
            val bundle = Bundle()
            // The url is kept unresolved, so the receiver can match the reply to its request.
            bundle.putString("URL", url)
            bundle.putInt("download_type", downloadType)
            bundle.putInt("load_id", id)
            return bundle
        }

        /**
         * A relative url is joined to the stored "base" url.
         */
        internal fun resolveUrl(url: String, contentResolver: ContentResolver?): String {
            // This also matches https urls, which are used as they are.
            if (url.startsWith("http")) {
                return url
            }
            var base = ""
            // Without a resolver or a "base" row, the base stays empty.
            contentResolver?.query(ConfigContract.UrlEntry.CONTENT_URI, arrayOf("VALUE"), "KEY = ?", arrayOf("base"), null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    base = cursor.getString(cursor.getColumnIndex("VALUE")) ?: ""
                }
            }
            // One leading slash is removed before the join, and appendEncodedPath keeps the url's
            // existing escapes.
            return Uri.parse(base).buildUpon().appendEncodedPath(url.removePrefix("/")).build().toString()
        }

        internal fun storedJson(requestUrl: String): String? =
            DaggerWrapper.getBuiltComponent()?.database()?.daoContentTable()?.getOneEntityContentWithRequestUrl(requestUrl)?.json

        /**
         * returnType 0 puts the parsed data object, 1 the json text.
         */
        internal fun putResult(bundle: Bundle, json: String?, returnType: Int) {
            // A missing json leaves the "json" key out entirely.
            if (json == null) {
                return
            }
            if (returnType == 0) {
                // If parsing fails, the key holds null.
                bundle.putSerializable("json", JSONParser.transformJsonToDataObject(json)?.dataObject)
            } else {
                bundle.putString("json", json)
            }
        }

        internal fun sendResult(handler: Handler, bundle: Bundle) {
            val message = Message.obtain(handler)
            message.data = bundle
            // Message.obtain(handler) makes the handler the target, so the bundle is handled on
            // that handler's thread.
            handler.sendMessage(message)
        }
    }
}
