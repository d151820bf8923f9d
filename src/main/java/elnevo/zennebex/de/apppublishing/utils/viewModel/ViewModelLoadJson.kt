package elnevo.zennebex.de.apppublishing.utils.viewModel

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import elnevo.zennebex.de.apppublishing.dagger.DaggerWrapper
import elnevo.zennebex.de.apppublishing.utils.liveData.LiveDataLoadJson

/**
 * Holds the LiveDataLoadJson of one screen; remote loads go out without extra payload.
 */
class ViewModelLoadJson(application: Application) : AndroidViewModel(application) {

    val data: LiveDataLoadJson = LiveDataLoadJson(application.applicationContext)

    init {
        // The load tasks store and read json through the app component, so it is built here.
        DaggerWrapper.getComponent(application)
    }

    fun loadJsonLocally(url: String, returnType: Int, id: Int) {
        data.loadJsonLocally(url, returnType, id)
    }

    fun loadJsonFromRemote(url: String, returnType: Int, doChecksumCheck: Boolean, id: Int) {
        data.loadJsonFromRemote(url, returnType, doChecksumCheck, id, HashMap())
    }

    fun loadJsonFromRemoteAndLocally(url: String, returnType: Int, doChecksumCheck: Boolean, id: Int) {
        data.loadJsonFromRemoteAndLocally(url, returnType, doChecksumCheck, id, HashMap())
    }
}
