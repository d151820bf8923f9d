/*
 * Hands registration and login requests on to the data instance of LiveDataRegisterLogin. Each
 * call adds the app's own package info, its app_name string and the application context, so
 * callers pass only form values, URLs and the error text.
 */
package elnevo.zennebex.de.apppublishing.utils.viewModel

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import elnevo.zennebex.de.apppublishing.R
import elnevo.zennebex.de.apppublishing.utils.liveData.LiveDataRegisterLogin

class ViewModelRegisterLogin(private val mApplication: Application) : AndroidViewModel(mApplication){
    val data: LiveDataRegisterLogin = LiveDataRegisterLogin()

    fun register(username: String, salutation: String, firstname: String, lastname: String, productshortcut: String, optinPrivacy: String, optinNewsletter: String, registerUrl: String, technicalError: String){
        // Looks up package info for this app's own package name with no flags. Neither method
        // catches a lookup failure.
        val pInfo = mApplication.packageManager.getPackageInfo(mApplication.packageName, 0)
        val appName = mApplication.getString(R.string.app_name) ?: ""
        data.register(username, salutation, firstname, lastname, productshortcut, optinPrivacy, optinNewsletter, pInfo, appName, registerUrl, technicalError, mApplication.applicationContext)
    }

    fun login(url: String, username: String, password: String){
        val pInfo = mApplication.packageManager.getPackageInfo(mApplication.packageName, 0)
        val appName = mApplication.getString(R.string.app_name) ?: ""
        data.login(url, username, password, pInfo, appName, mApplication.applicationContext)
    }
}
