package elnevo.zennebex.de.apppublishing.utils.viewModel

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import elnevo.zennebex.de.apppublishing.dagger.DaggerWrapper

import pridano.zennebex.de.datalibrary.Repository
import pridano.zennebex.de.datalibrary.data.DataObjectContentRefactored
import pridano.zennebex.de.datalibrary.data.DataObjectRefactored
import pridano.zennebex.de.datalibrary.data.ResponseObject

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Requests the media json of each image and publishes them together: one child per image,
 * whose content holds the image's url and whose type is the image's media row _id (which
 * SplashActivity hands on as the view id that its icon handler writes the path back to).
 */
class ViewModelRemoteMediaJson(application: Application) : AndroidViewModel(application) {

    @Inject
    lateinit var repo: Repository

    private val internalData = MutableLiveData<ResponseObject>()
    private val mScope = CoroutineScope(Dispatchers.IO + Job())

    val data: LiveData<ResponseObject>
        get() = internalData

    init {
        DaggerWrapper.getComponent(application).inject(this)
    }

    /**
     * @param images (media row _id, name, url of the media json) for each image
     */
    fun loadRemoteMediaJson(httpMethod: String, images: ArrayList<Triple<Int, String, String>>) {
        mScope.launch {
            val children = ArrayList<DataObjectRefactored>()
            for ((mediaId, name, url) in images) {
                try {
                    // A media json names the image's url in its content; an answer without one
                    // is the image itself, found at the requested url.
                    val media = repo.getContentJson(url, HashMap(), "").dataObject
                        ?.takeIf { it.content?.url != null }
                        ?: DataObjectRefactored().apply { content = DataObjectContentRefactored(name, url) }
                    media.type = mediaId
                    children.add(media)
                } catch (e: Exception) {
                    Log.e("ViewModelRemoteMediaJson", "no media json for $name", e)
                }
            }
            val root = DataObjectRefactored()
            root.children = children
            internalData.postValue(ResponseObject(dataObject = root))
        }
    }
}
