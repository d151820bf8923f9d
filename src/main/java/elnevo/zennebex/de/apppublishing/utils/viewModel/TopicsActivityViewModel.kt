package elnevo.zennebex.de.apppublishing.utils.viewModel

import android.app.Application

import elnevo.zennebex.de.apppublishing.dagger.DaggerWrapper
import elnevo.zennebex.de.apppublishing.utils.viewModel.activityViewModel.BaseViewModel

import pridano.zennebex.de.datalibrary.Repository

import javax.inject.Inject

/**
 * Reads and writes the topics screen's entries of the user configuration; a missing key reads "".
 */
class TopicsActivityViewModel(application: Application) : BaseViewModel(application) {

    @Inject
    lateinit var repo: Repository

    init {
        DaggerWrapper.getComponent(application).inject(this)
    }

    fun getUserConfigItem(key: String): String = repo.getUserConfigData(key)

    fun addUserConfigItem(key: String, value: String) {
        repo.setUserConfigData(key, value)
    }
}
