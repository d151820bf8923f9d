package elnevo.zennebex.de.apppublishing

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import elnevo.zennebex.de.apppublishing.utils.viewModel.ViewModelLoadJson
import elnevo.zennebex.de.apppublishing.utils.viewModel.activityViewModel.BaseActivityViewModel

/**
 * Base of the app's activities: loads JSON for its subclass (handleFetchedJson), sets the toolbar
 * title and refreshes the user's permissions on creation.
 */
abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val baseActivityViewModel = ViewModelProvider(this).get(BaseActivityViewModel::class.java)
        baseActivityViewModel.checkPermissions()
    }

    /**
     * Fetches json from the server or from local storage; the result arrives in handleFetchedJson.
     *
     * @param url the url of the json, absolute or relative to the stored base url
     * @param id marks the load; handed back as the id of handleFetchedJson
     * @param loadType 0 = local, 1 = remote, 2 = remote and local
     * @param returnType 0 = the parsed data object, 1 = the json text
     */
    protected fun fetchJson(url: String, id: Int, loadType: Int, returnType: Int, doChecksumCheckIfRemoteFetch: Boolean) {
        val viewModelLoadJson = ViewModelProviders.of(this).get(ViewModelLoadJson::class.java)
        if (!viewModelLoadJson.data.hasObservers()) {
            viewModelLoadJson.data.observe(this, object : Observer<Bundle> {
                override fun onChanged(taskResult: Bundle?) {
                    val result = taskResult!!.get("json")
                    val fetchedUrl = taskResult.getString("URL", null)
                    val downloadType = taskResult.getInt("download_type", -1)
                    val fetchId = taskResult.getInt("load_id", -1)

                    handleFetchedJson(fetchedUrl, fetchId, downloadType, result)
                }
            })
        }
        when (loadType) {
            0 -> viewModelLoadJson.loadJsonLocally(url, returnType, id)
            1 -> viewModelLoadJson.loadJsonFromRemote(url, returnType, doChecksumCheckIfRemoteFetch, id)
            2 -> viewModelLoadJson.loadJsonFromRemoteAndLocally(url, returnType, doChecksumCheckIfRemoteFetch, id)
        }
    }

    /**
     * Base implementation left empty.
     */
    protected open fun handleFetchedJson(url: String?, id: Int, loadType: Int, result: Any?) {
    }

    protected fun setToolbarTitle(title: String) {
        supportActionBar?.title = title
    }
}
