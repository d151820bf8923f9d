/*
 * Loads JSON for the app's screens on a shared thread pool and publishes each result Bundle to
 * observers. loadJsonLocally runs the local task. loadJsonFromRemote first builds request headers
 * from resources, the feature table, the stored user configuration, the push token and topic
 * preferences, then starts the remote task. Both tasks report back through MyLoadHandler, which
 * sets the value and sends a local broadcast when the result carries an error code above 200. The
 * handler binds to the looper of the thread that calls the load methods, so those calls belong on
 * a thread with a looper, usually the main one.
 */
package elnevo.zennebex.de.apppublishing.utils.liveData

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log

import androidx.annotation.MainThread
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import elnevo.zennebex.de.apppublishing.R
import elnevo.zennebex.de.apppublishing.tasks.AsyncLoadJsonFromRemoteTask
import elnevo.zennebex.de.apppublishing.tasks.AsyncLoadJsonLocallyTask
import elnevo.zennebex.de.apppublishing.utils.AppUtils
import elnevo.zennebex.de.apppublishing.utils.UserConfigurationManager

import pridano.zennebex.de.datalibrary.database.standard.DatabaseStandard

import com.google.firebase.messaging.FirebaseMessaging

import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

@SuppressLint("StaticFieldLeak")
class LiveDataLoadJson(private val applicationContext: Context?) :
    MutableLiveData<Bundle>() {
    private val numberOfCores = Runtime.getRuntime().availableProcessors()
    private val keepAliveTimeUnit = TimeUnit.SECONDS
    private val keepAliveTime = 30
    private val mLocalTaskQueue: LinkedBlockingQueue<Runnable> = LinkedBlockingQueue()
    /**
     * The pool keeps half the cores as core threads, so 8 cores give 4 core threads and a maximum
     * of 8, and one core gives 0 core threads. The local and remote tasks share this pool and its
     * unbounded queue.
     */
    private val mJsonLocalLoadExecutor = ThreadPoolExecutor(numberOfCores shr 1,
            numberOfCores, keepAliveTime.toLong(), keepAliveTimeUnit, mLocalTaskQueue)
    fun loadJsonFromRemote(remoteUrl: String, returnType: Int, doChecksumCheck: Boolean, id: Int, payload: HashMap<String, String>) {

        val applicationInfo = applicationContext?.getApplicationInfo()
        val stringId = applicationInfo?.labelRes
        // A labelRes of 0 means the label has no string resource, so the plain label text is used.
        // With a null context the safe call skips getString, so `stringId!!` is never evaluated
        // and appName ends up as "".
        val appName = if (stringId == 0)
            applicationContext?.getApplicationInfo()?.nonLocalizedLabel?.toString()
        else
            applicationContext?.getString(stringId!!)

        // add dict for appending request headers
        val header = HashMap<String, String>()

        // spawn header based on applicationContext
        if (applicationContext?.resources?.getBoolean(R.bool.enable_force_preview) == true) {
            header["IR-X-FORCE-PREVIEW"] = "1"
        }

        // The consent headers are added only when the cmp_wall feature is enabled and the stored
        // config has a status. A missing or malformed config becomes an empty object, and a status
        // other than the three listed adds no header.
        val cmpWallAvailable: Boolean = DatabaseStandard.getInstance(applicationContext)?.daoFeatureTable()?.getFeatureWithLabel("cmp_wall")?.enabled ?: false
        val userConfig: JSONObject = try {
            JSONObject(DatabaseStandard.getInstance(applicationContext)?.daoAppInfo()?.userConfigPlain ?: "{}")
        } catch (e: JSONException) {
            JSONObject("{}")
        }
        if (cmpWallAvailable && userConfig.has("cmp_wall_status")) {
            when (userConfig.getString("cmp_wall_status")) {
                "accepted" -> header["IR-X-ACCEPT"] = "0"
                "declined" -> header["IR-X-DECLINE"] = "0"
                "exit" -> header["IR-X-EXIT"] = "0"
            }
        }


        // check feature push_header
        val pushHeaderAvailable: Boolean = DatabaseStandard.getInstance(applicationContext)?.daoFeatureTable()?.getFeatureWithLabel("push_header")?.enabled ?: false
        if (pushHeaderAvailable) {

            // set token
            val token: String = try {
                // getToken returns a Task, and reading result before that task completes throws.
                // The catch then sends an empty token header instead.
                FirebaseMessaging.getInstance().getToken().result
            } catch (e: java.lang.Exception) {
                ""
            }
            header["IR-X-PUSHTOKEN"] = token

            // set topics as header once the topic defaults have been set in the user configuration
            if (userConfig.has("topics_defaults_has_been_set")) {

                // get a list of active topics to write as header
                val appSettings: SharedPreferences? = applicationContext?.getSharedPreferences("topicsPreferences", Context.MODE_PRIVATE)

                // build a list of all active topics
                val activeTopics: Set<String>? = appSettings
                        ?.getStringSet("savedActiveManualTopics", HashSet<String>())

                // piggyback the status (enabled/disabled) of topic push as header
                header["IR-X-PUSHTOPICS-ENABLED"] = when (activeTopics?.size ?: 0 > 0) {
                    // This reads as (size ?: 0) > 0, so two saved topics give "1", while an empty
                    // set or missing preferences give "0".
                    true -> "1"
                    else -> "0"
                }
            }
        }

        // log headers for debugging, without exposing the push token
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The push token value is masked as *** so it never reaches the log.
            for ((key, value) in header) {
                Log.d("JOJO", "key $key -> value ${if (key == "IR-X-PUSHTOKEN") "***" else value}")
            }
        }

        // When offline, no request is made and no error broadcast is sent.
        if (AppUtils.isNetworkOnline(applicationContext)) {
            AsyncLoadJsonFromRemoteTask(MyLoadHandler(this),
                    remoteUrl, applicationContext?.contentResolver,
                    returnType, doChecksumCheck,
                    applicationContext?.getString(R.string.server_preferred_request_method)
                            ?: "",
                    UserConfigurationManager.getTarget(applicationContext), id,
                    appName ?: "", payload, header).executeOnExecutor(mJsonLocalLoadExecutor)
        }
    }

    fun loadJsonLocally(remoteUrl: String, returnType: Int, id: Int) {
        AsyncLoadJsonLocallyTask(MyLoadHandler(this),
                remoteUrl, applicationContext?.contentResolver, returnType, id).executeOnExecutor(mJsonLocalLoadExecutor)
    }

    fun loadJsonFromRemoteAndLocally(remoteUrl: String, returnType: Int, doChecksumCheck: Boolean, id: Int, payload: HashMap<String, String>) {
        // The local load is queued before the remote one. Both post to the same LiveData, so
        // observers can receive two bundles for one call.
        loadJsonLocally(remoteUrl, returnType, id)
        loadJsonFromRemote(remoteUrl, returnType, doChecksumCheck, id, payload)
    }

    class MyLoadHandler(parent: LiveDataLoadJson) : Handler() {
        /**
         * The weak reference keeps queued messages from holding the LiveData. Once it has been
         * collected, get() returns null and the message is dropped.
         */
        val parent: WeakReference<LiveDataLoadJson> = WeakReference(parent)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.data != null) {
                parent.get()?.setTheValue(msg.data)
                // The value is set before the error check, so observers get the Bundle even on
                // failure. A missing key reads as 0 and sends no broadcast, while, for example, a
                // 404 sends one.
                if (msg.data.getInt("meesage_connection_error") > HttpURLConnection.HTTP_OK) {
                    parent.get()?.onConfigLoadingError(msg.data.getInt("meesage_connection_error"))
                }
            }
        }

    }

    @MainThread
    fun setTheValue(data: Bundle) {
        value = data
    }

    private fun onConfigLoadingError(errorCode: Int) {
        val broadcastIntent = Intent()
        broadcastIntent.action = "CONFIG_DOWNLOAD_INTENT"
        val bundle = Bundle()
        bundle.putString("CONFIG_DOWNLOAD_STATUS", "CONFIG_ERROR")
        bundle.putInt("CONFIG_ERROR", errorCode)
        broadcastIntent.putExtras(bundle)
        // With a null context nothing is broadcast.
        applicationContext?.let { LocalBroadcastManager.getInstance(it).sendBroadcast(broadcastIntent) }
    }
}
