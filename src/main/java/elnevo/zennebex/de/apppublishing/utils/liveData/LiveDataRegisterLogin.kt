/*
 * Runs a register or login call from the Repository on an IO coroutine and posts one Bundle per
 * call to observers. register and login each fetch the Repository from the app component and build
 * the request headers and form fields, then hand the call to publish. publish turns the boolean
 * result or the exception into the Bundle. Each call launches its own coroutine, so overlapping
 * calls are not ordered and the last to finish leaves its Bundle as the value.
 */
package elnevo.zennebex.de.apppublishing.utils.liveData

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Bundle

import androidx.lifecycle.MutableLiveData

import elnevo.zennebex.de.apppublishing.R
import elnevo.zennebex.de.apppublishing.dagger.DaggerWrapper

import pridano.zennebex.de.datalibrary.Repository
import pridano.zennebex.de.datalibrary.exceptions.ConnectionErrorException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Registers or logs in through the Repository and publishes the outcome as a Bundle:
 * "success" (boolean) and, on failure, "message" (the server's message, else the given
 * technical error text).
 */
class LiveDataRegisterLogin : MutableLiveData<Bundle>() {

    /**
     * The IO dispatcher keeps network calls off the main thread; the Job is the parent of every
     * coroutine launched here.
     */
    private val mScope = CoroutineScope(Dispatchers.IO + Job())

    fun register(username: String, salutation: String, firstname: String, lastname: String, productshortcut: String,
                 optinPrivacy: String, optinNewsletter: String, pInfo: PackageInfo, appName: String, registerUrl: String,
                 technicalError: String, context: Context) {
        val repo = repository(context)
        val headers = requestHeaders(context, pInfo, appName)
        // These are the keys the register request sends; the opt-in keys are lower-cased, unlike
        // the parameter names.
        val payload = hashMapOf(
            "username" to username,
            "salutation" to salutation,
            "firstname" to firstname,
            "lastname" to lastname,
            "productshortcut" to productshortcut,
            "optinprivacy" to optinPrivacy,
            "optinnewsletter" to optinNewsletter
        )
        mScope.launch {
            publish(technicalError) { repo.register(registerUrl, headers, payload) }
        }
    }

    fun login(url: String, username: String, password: String, pInfo: PackageInfo, appName: String, context: Context) {
        val repo = repository(context)
        val headers = requestHeaders(context, pInfo, appName)
        val params = hashMapOf("username" to username, "password" to password)
        mScope.launch {
            // Login takes no fallback text from its caller, so a fixed German message is shown for
            // failures whose text is not passed through.
            publish("Ein unbekannter Fehler ist aufgetreten, bitte versuchen Sie es später noch einmal.") { repo.login(url, headers, params) }
        }
    }

    /**
     * call suspends on the IO thread, so the result goes out with postValue rather than setValue.
     * For example, a ConnectionErrorException with an empty message still yields success=false
     * with technicalError as the message.
     */
    private suspend fun publish(technicalError: String, call: suspend () -> Boolean) {
        val result = Bundle()
        try {
            result.putBoolean("success", call())
        } catch (e: Exception) {
            // The server's message (ConnectionErrorException) and the missing-region message
            // (IllegalArgumentException) are shown as they are; anything else is technical.
            val message = if (e is ConnectionErrorException || e is IllegalArgumentException) e.message else null
            result.putBoolean("success", false)
            result.putString("message", if (message.isNullOrEmpty()) technicalError else message)
        }
        postValue(result)
    }

    private fun repository(context: Context): Repository =
        DaggerWrapper.getComponent(context.applicationContext as Application).repository()

    /**
     * Each request carries the authtoken, joined from two string resources, and a User-Agent such
     * as "MyApp/2.3.1", built from the app name and versionName.
     */
    private fun requestHeaders(context: Context, pInfo: PackageInfo, appName: String): HashMap<String, String> = hashMapOf(
        "authtoken" to context.getString(R.string.error_message_string) + context.getString(R.string.error_message_string_the_second),
        "User-Agent" to "$appName/${pInfo.versionName}"
    )
}
