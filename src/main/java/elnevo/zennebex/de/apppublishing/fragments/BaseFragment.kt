package elnevo.zennebex.de.apppublishing.fragments

import android.content.ContentValues
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import elnevo.zennebex.de.apppublishing.Constants
import elnevo.zennebex.de.apppublishing.R
import elnevo.zennebex.de.apppublishing.utils.AppUtils
import elnevo.zennebex.de.apppublishing.utils.ImageLoader
import elnevo.zennebex.de.apppublishing.utils.SortChildComparator
import elnevo.zennebex.de.apppublishing.utils.UserConfigurationManager
import elnevo.zennebex.de.apppublishing.utils.contracts.ImageContract
import elnevo.zennebex.de.apppublishing.utils.viewModel.ViewModelLoadJson

import pridano.zennebex.de.datalibrary.data.DataObjectContentRefactored
import pridano.zennebex.de.datalibrary.data.DataObjectRefactored
import pridano.zennebex.de.datalibrary.data.RegionData
import pridano.zennebex.de.datalibrary.database.standard.DatabaseStandard

import com.bumptech.glide.Glide

import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TreeSet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.plus

/**
 * Coroutines launched from this scope run on the main dispatcher and are cancelled in onDestroy.
 */
abstract class BaseFragment : Fragment(), CoroutineScope by MainScope() + Job() {

    protected var data: DataObjectRefactored? = null
    private var errorOccured = false

    private val monthArray =
        arrayOf("Januar", "Februar", "März", "April", "Mai", "Juni", "Juli", "August", "September", "Oktober", "November", "Dezember")

    protected var isTablet: Boolean = false
        private set

    /**
     * Holds image views by view id. Entries are only added or overwritten in this class.
     */
    private var imageViews: SparseArray<ImageView>? = SparseArray()

    /**
     * Produces "dd. Month yyyy". For example, day 5 with month index 2 gives "05. März" followed
     * by the four-digit year.
     */
    protected // month is from 0 to 11
    val date: String
        get() {
            val calendar = GregorianCalendar.getInstance() as GregorianCalendar
            // Calendar.MONTH is zero-based, so it indexes monthArray directly.
            var day = calendar.get(Calendar.DAY_OF_MONTH)
            val dayText = (if (day < 10) "0$day" else day.toString()) + "."
            val month = getMonth(calendar.get(Calendar.MONTH))
            val year = "" + calendar.get(Calendar.YEAR)
            return "$dayText $month $year"
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // A restored fragment keeps the saved tablet flag instead of measuring again. Data is
        // replaced only if the saved value is a DataObjectRefactored.
        if (savedInstanceState != null) {
            // recover the instance state
            val savedData = savedInstanceState.getSerializable("data")
            isTablet = savedInstanceState.getBoolean("is_tablet")
            if (savedData is DataObjectRefactored) {
                data = savedData
            }
        } else {
            if (activity != null) {
                val activity = activity as Context
                isTablet = AppUtils.isTablet(activity)
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        try {
            // Any IllegalStateException from cancelling is ignored, so super.onDestroy always
            // runs.
            cancel()
        } catch (ex: IllegalStateException) {

        }
        super.onDestroy()
    }

    override fun setArguments(args: Bundle?) {
        // Only a DataObjectRefactored under "data" replaces data. Any other or missing value
        // leaves the previous data in place.
        if (args != null) {
            val argumentData = args.getSerializable("data")
            if (argumentData != null) {
                if (argumentData is DataObjectRefactored) {
                    data = argumentData
                }
            }
        }
        super.setArguments(args)
    }

    private fun getMonth(intMonth: Int): String {
        // Indices 12 and above yield an empty month name.
        return if (intMonth < 12) {
            monthArray[intMonth]
        } else {
            ""
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // A null data is stored as null.
        outState.putSerializable("data", data)
        outState.putBoolean("is_tablet", isTablet)
        super.onSaveInstanceState(outState)
    }

    /**
     * Sort the children based on their prio_source, prio_type, prio_desc.
     *
     * @param data the data object which list to sort (may be null)
     * @return the new sorted list
     */
    protected fun sortChildren(data: DataObjectRefactored?): ArrayList<DataObjectRefactored> {

        val sortedList = ArrayList<DataObjectRefactored>()

        if (data != null) {
            val prioSource: String?
            val prioType: String?
            val prioDesc: String?
            var children: MutableList<DataObjectRefactored>

            val meta = data.meta
            if (meta != null) {
                prioSource = meta.prio_source
                prioType = meta.prio_type
                prioDesc = meta.prio_desc

                // A copy of the children (a null list is treated as empty), so the sort and removeAll
                // below leave the data object's own list as it is.
                children = ArrayList(data.children ?: ArrayList())

                /**
                 * We check for the meta data. If there is meta data we sort the list.
                 */
                if (prioSource != null && prioSource != "" && prioType != null && prioType != "" && prioDesc != null && (prioDesc != "")) {

                    /**
                     * Sort children based on the given meta data.
                     */
                    val listSorted = TreeSet<DataObjectRefactored>(SortChildComparator(prioSource, prioType, prioDesc))
                    // The TreeSet keeps one element for each group the comparator ranks as equal.
                    // Elements it drops are left in children and are appended below in their
                    // original order.
                    listSorted.addAll(children)
                    sortedList.clear()
                    sortedList.addAll(listSorted)
                    children.removeAll(sortedList)

                    /**
                     * If there are still elements left in children list we append them at the end of the current sortedList because
                     * they have no meta data.
                     */
                    if (children.size > 0) {
                        sortedList.addAll(children)
                    }
                } else {
                    /**
                     * No meta data found. Set children as sortedList.
                     */
                    sortedList.clear()
                    sortedList.addAll(children)
                }
            }

            // When meta is null, or sorting produced nothing, the children are returned unsorted
            // in their stored order. An empty or null children list gives an empty result.
            if (sortedList.size == 0) {
                val children = data.children
                if (children != null) {
                    sortedList.addAll(children)
                }
            }
        }

        return sortedList

    }

    protected fun findContentObjectInDataObject(dataObject: DataObjectRefactored?, type: Int): DataObjectContentRefactored? {
        if (dataObject != null) {
            val children = dataObject.children
            if (children != null && children.size > 0) {
                // Only direct children are searched. The content of the first child with the given
                // type is returned.
                for (child in children) {
                    if (child.type == type) {
                        return child.content
                    }
                }
            }
        }
        return null
    }

    protected fun getDataObjectByType(data: DataObjectRefactored?, type: Int): DataObjectRefactored? {
        var dataObject: DataObjectRefactored? = null
        if (data != null) {
            if (data.meta != null) {
                // type is an index into Constants.listTypes. The node matches by meta.type first,
                // otherwise by meta.layout, and only when meta is present.
                if (data.meta?.type != null && data.meta?.type == Constants.listTypes[type]) {
                    dataObject = data
                } else if (data.meta?.layout == Constants.listTypes[type]) {
                    dataObject = data
                }
            }

            // Depth-first search: the first matching descendant in child order is returned, and
            // null if none matches.
            if (dataObject == null) {
                val children = data.children
                if (children != null) {
                    for (child in children) {
                        val match = getDataObjectByType(child, type)
                        if (match != null) {
                            dataObject = match
                            break
                        }
                    }
                }
            }
        }

        return dataObject
    }

    /**
     * Helper function which builds from size in Byte that is passed as input a human readable format with size calculated in
     * powers of 1024. Returns the formatted representation of that passed input size as a string.
     */
    protected fun getFormattedDataSize(size: Long): String? {
        var size = size

        val dataUnit = arrayOf("Byte", "kB", "MB", "GB")

        // Note that we operate here on size in bytes and always convert to the next bigger representation if one unit would go above 1024.
        var dataUnitIndex = 0
        // Sizes are divided by 1024 and rounded at each step, and only while above 1024, so
        // exactly 1024 stays "1024 Byte". For example, 1536 gives 1.5, rounded to "2 kB".
        // 5,000,000 gives 4883 and then 4.77, rounded to "5 MB". A result still above 1024 GB
        // would index past "GB" and throw.
        while (size > 1024) {
            if (size > 1024) {
                size = Math.round(size * 1f / 1024).toLong()
            }
            dataUnitIndex++
        }

        return size.toString() + " " + dataUnit[dataUnitIndex]
    }

    protected fun disableSwipeRefresh() {}

    class MyCallbackHandler : Handler {
        /**
         * The fragment is held weakly, so a pending download does not keep a destroyed fragment
         * alive. A collected fragment skips drawing but still forwards the code.
         */
        private val parent: WeakReference<BaseFragment>
        private var imageLoaderCallback: Handler? = null

        constructor(parent: BaseFragment) {
            this.parent = WeakReference<BaseFragment>(parent)
        }

        constructor(parent: BaseFragment, imageLoaderCallback: Handler) {
            this.parent = WeakReference<BaseFragment>(parent)
            this.imageLoaderCallback = imageLoaderCallback
        }

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            // important is the display of the image

            if (parent.get() != null) {
                val baseFragment = parent.get()
                // 200 means the download was stored. The URL to local path pair is inserted first,
                // so later cache misses find it in the database, and then the view is redrawn from
                // the cache.
                if (msg.what == ImageLoader.LOAD_SUCCESS) {
                    // if it was stored correctly in the local database. Extract the path and url and redraw the bitmap
                    val taskArguments = msg.data
                    if (taskArguments != null) {
                        if (baseFragment != null) {
                            val context = baseFragment.context
                            if (context != null) {
                                val resolver = context.contentResolver
                                val imageUrl = taskArguments.getString("URL")
                                val localPath = taskArguments.getString("localpath")
                                val viewId = taskArguments.getInt("view_id")

                                val values = ContentValues()
                                values.put(ImageContract.ImageEntry.IMAGE_URL, imageUrl)
                                values.put(ImageContract.ImageEntry.IMAGE_LOCAL_PATH, localPath)

                                resolver.insert(ImageContract.ImageEntry.CONTENT_URI, values)

                                baseFragment.loadBitmapFromLruCache(imageUrl, viewId)
                            }
                        }
                    }
                } else if (msg.what == ImageLoader.LOAD_FAILED) {
                    // image is invalid. Print the ressource which is set currently.
                    val taskArguments = msg.data
                    if (taskArguments != null) {
                        val imageUrl = taskArguments.getString("URL")
                        val viewId = taskArguments.getInt("view_id")
                        if (baseFragment != null) {
                            baseFragment.loadBitmapFromLruCache(imageUrl, viewId)
                        }
                    }
                }
            }

            // This runs even when the fragment is already gone. Only the what code is forwarded;
            // the data Bundle is not copied into the new Message.
            if (imageLoaderCallback != null) {
                // If there's another Handler. Send it back the message
                val imgLoaderCallBackMsg = Message()
                imgLoaderCallBackMsg.what = msg.what
                if (imageLoaderCallback != null) {
                    imageLoaderCallback!!.sendMessage(imgLoaderCallBackMsg)
                }
            }
        }
    }

    /**
     * Method which is called internally by this fragment after a bitmap was drawn. Base implementation is empty.
     */
    protected open fun onBitmapDrawn(imageUrl: String?, width: Int, height: Int) {

    }

    protected fun downloadBadge(badgeId: String) {

    }

    /**
     * Method which fetches json from server or locally and will the handled in handleFetchedJson.
     *
     * @param url: the url to fetch the json either from temporary data storage in raw json or from local database of in conjunction
     * @param id: is an extra id with which you want to mark the Task. You can supply id as -1 if your not interested in it.
     * @param loadType: 0 = local, 1 = remote, 2 = remote and local
     * @param returnType: the type in which the result is returned
     */
    protected fun fetchJson(url: String, id: Int, loadType: Int, returnType: Int, doChecksumCheckIfRemoteFetch: Boolean) {
        val viewModelLoadJson = ViewModelProviders.of(this).get<ViewModelLoadJson>(ViewModelLoadJson::class.java)
        // One observer per fragment-scoped ViewModel. Repeated calls reuse it, so every fetch
        // result reaches handleFetchedJson through this single observer.
        if (!viewModelLoadJson.data.hasObservers()) {
            viewModelLoadJson.data.observe(this, object : Observer<Bundle> {
                override fun onChanged(taskResult: Bundle?) {
                    // A null result Bundle throws here. Missing download_type or load_id arrive as
                    // -1.
                    var result = taskResult!!.get("json")
                    val fetchedUrl = taskResult.getString("URL", null)
                    val downloadType = taskResult.getInt("download_type", -1)
                    val fetchId = taskResult.getInt("load_id", -1)

                    handleFetchedJson(fetchedUrl, fetchId, downloadType, result)
                }
            })
        }
        // A loadType other than 0, 1 or 2 starts no load. The checksum flag only matters for the
        // two remote variants.
        when (loadType) {
            0 -> {

                // here we load from local database
                viewModelLoadJson.loadJsonLocally(url, returnType, id)
            }
            1 -> viewModelLoadJson.loadJsonFromRemote(url, returnType, doChecksumCheckIfRemoteFetch, id)
            2 -> viewModelLoadJson.loadJsonFromRemoteAndLocally(url, returnType, doChecksumCheckIfRemoteFetch, id)
        }
    }

    /**
     * Base implementation intentially left empty
     */
    protected open fun handleFetchedJson(url: String?, id: Int, loadType: Int, result: Any?) {


    }

    /**
     * Loads the image in its original size, built with the base url of the user selected region, from the cache,
     * the local path stored in the database or remote.
     */
    protected fun loadBitmapWithoutScale(url: String, imageView: ImageView) {

        var baseUrl = ""
        // With no stored region, the base URL is the empty string.
        val propertyRegion = UserConfigurationManager.getPropertySerializable(context, "user_selected_region")
        if (propertyRegion is RegionData) {
            baseUrl = propertyRegion.currSchemeAndHost
        }

        // building url now


        val originalSizeUrl: String?
        val context = context
        if (context != null) {
            //Conversion of url and baseUrl to the finished original image url
            originalSizeUrl = AppUtils.buildUrlForImageWithBaseUrlInOriginalSize(context, url, baseUrl)
            if (imageViews == null) {
                imageViews = SparseArray()
            }

            // Views are keyed by id so the callback handler can find them later. A second view
            // with the same id replaces the first.
            imageViews?.put(imageView.id, imageView)
            val bitmapFromCache = ImageLoader.getCachedBitmap(originalSizeUrl)
            if (bitmapFromCache == null) {
                // image is not cached. The LruCaches image is not present at the moment.
                // Only the local path is needed.

                val projection =
                    arrayOf<String>(ImageContract.ImageEntry.IMAGE_LOCAL_PATH)

                val selection: String = ImageContract.ImageEntry.IMAGE_URL + "= ?"
                val selectionArgs = arrayOf(originalSizeUrl)
                val cursor =
                    context.contentResolver.query(ImageContract.ImageEntry.CONTENT_URI, projection, selection, selectionArgs, null)
                // Check if image local path and url could be found in the database.

                if (cursor != null) {
                    // The cursor is moved to the first row so getString reads the single expected
                    // match.
                    cursor.moveToFirst()

                    if (cursor != null && cursor.count > 0) {
                        // local path found for image is in the database
                        ImageLoader.loadBitmapFromLocalPath(
                            cursor.getString(cursor.getColumnIndex(ImageContract.ImageEntry.IMAGE_LOCAL_PATH)),
                            originalSizeUrl,
                            imageView.id,
                            MyCallbackHandler(this)
                        )
                    } else {
                        // local path for that url could not be found in database. So download the bitmap, store it in cache, persist
                        // the download in database and finally apply it to the imageView
                        val httpMethod = resources.getString(R.string.server_preferred_request_method)
                        ImageLoader.loadBitmapFromRemote(
                            originalSizeUrl,
                            httpMethod,
                            context.filesDir!!.absolutePath,
                            imageView.id,
                            MyCallbackHandler(this)
                        )
                    }

                    cursor.close()
                }
            } else {
                imageView.setImageBitmap(bitmapFromCache)
            }
        }
    }

    /**
     * Loads the bitmap with Glide into the ImageView.
     *
     * @param url
     * @param imageView
     * @param requestedResolution: of the originalSizeImageUrl: 300x200
     */
    protected fun loadBitmap(url: String, imageView: ImageView, requestedResolution: String, onlyScale: Boolean) {

        // Glide ties the request to this fragment's lifecycle.
        val endUrl = AppUtils.buildUrlForImage(context, url, requestedResolution, onlyScale)

        //glide load the bitmap, that can be considering the caching is optimized for memory usage.
        Glide.with(this).load(endUrl).into(imageView)
    }

    protected fun getBitmapURLWithResolutionAndToken(url: String, width: Int, height: Int, onlyScale: Boolean): String? {
        // Width and height are joined as "WxH", e.g. 300 and 200 give "300x200".
        return AppUtils.buildUrlForImage(activity, url, width.toString() + "x" + height, onlyScale)
    }

    protected fun loadBitmap(
        url: String,
        imageView: ImageView,
        requestedResolution: String,
        onlyScale: Boolean,
        imageLoadCallback: Handler
    ): Boolean {

        val endUrl = AppUtils.buildUrlForImage(activity, url, requestedResolution, onlyScale)

        if (imageViews == null) {
            imageViews = SparseArray()
        }

        imageViews?.put(imageView.id, imageView)

        val bitmapFromCache = ImageLoader.getCachedBitmap(endUrl)
        if (bitmapFromCache == null) {

            // image is not cached. The LruCaches image is not present at the moment.

            val projection =
                arrayOf<String>(ImageContract.ImageEntry.IMAGE_LOCAL_PATH)

            // Only the local path is needed.

            val selection: String = ImageContract.ImageEntry.IMAGE_URL + "= ?"
            val selectionArgs = arrayOf(endUrl)
            val context = context
            val cursor =
                context?.contentResolver?.query(ImageContract.ImageEntry.CONTENT_URI, projection, selection, selectionArgs, null)
            // Check if image local path and url could be found in the database.

            if (cursor != null) {
                cursor.moveToFirst()

                if (cursor.count > 0) {
                    // local path found for image is in the database
                    ImageLoader.loadBitmapFromLocalPath(
                        cursor.getString(cursor.getColumnIndex(ImageContract.ImageEntry.IMAGE_LOCAL_PATH)),
                        endUrl,
                        imageView.id,
                        MyCallbackHandler(this, imageLoadCallback)
                    )
                } else {
                    // local path for that url could not be found in database. So download the bitmap, store it in cache, persist
                    // the download in database and finally apply it to the imageView
                    val httpMethod = resources.getString(R.string.server_preferred_request_method)
                    var path: String? = null
                    context?.apply {
                        path = context?.filesDir?.absolutePath
                    }
                    ImageLoader.loadBitmapFromRemote(
                        endUrl,
                        httpMethod,
                        path,
                        imageView.id,
                        MyCallbackHandler(this, imageLoadCallback)
                    )
                }

                cursor.close()
            }
        } else {
            imageView.setImageBitmap(bitmapFromCache)
        }

        // Glide loads the same URL into the view in every case, after the cache, local or remote
        // path has already been started.
        Glide.with(this).load(endUrl).into(imageView)
        // The result is always false.
        return false
    }

    /**
     * Starts loading the bitmap for the given container id if it is not cached. If the bitmap is cached, the local path
     * stored for it in the database is returned, otherwise null.
     */
    protected fun loadBitmapWithoutImageViewForLocalPath(
        url: String,
        imageContainerId: Int,
        requestedResolution: String,
        onlyScale: Boolean,
        imageLoadCallback: Handler
    ): String? {

        val endUrl = AppUtils.buildUrlForImage(context, url, requestedResolution, onlyScale)
        val bitmapFromCache = ImageLoader.getCachedBitmap(endUrl)

        var localPath: String? = null
        val projection =
            arrayOf<String>(ImageContract.ImageEntry.IMAGE_LOCAL_PATH)


        val selection: String = ImageContract.ImageEntry.IMAGE_URL + "= ?"

        // The URL is passed as stored here, without sqlEscapeString.
        val selectionArgs = arrayOf(endUrl)
        val context = context
        if (context != null) {
            val cursor = context.contentResolver.query(ImageContract.ImageEntry.CONTENT_URI, projection, selection, selectionArgs, null)
            // Check if image local path and url could be found in the database.

            if (cursor != null) {
                cursor.moveToFirst()

                // The query runs whether or not the bitmap is cached. A local path is returned
                // only for a cached bitmap with a database row. Otherwise a load is started and
                // null is returned.
                if (bitmapFromCache == null) {
                    // image is not cached. The LruCaches image is not present at the moment.

                    if (cursor.count > 0) {
                        // local path found for image is in the database
                        ImageLoader.loadBitmapFromLocalPath(
                            cursor.getString(cursor.getColumnIndex(ImageContract.ImageEntry.IMAGE_LOCAL_PATH)),
                            endUrl,
                            imageContainerId,
                            imageLoadCallback
                        )
                    } else {

                        //load url from imageUrl
                        var baseUrl = endUrl
                        if (baseUrl.startsWith("http")) {
                            baseUrl = baseUrl.substring(0, baseUrl.indexOf('/', "https://".length))
                        }

                        // Credentials are looked up by that scheme-and-host key. Without a
                        // database or a matching row, the parameter map stays empty and the
                        // download goes out without them.
                        val db = DatabaseStandard.getInstance(context)

                        val htAccessDao = db?.daoHtAccessTable()
                        val htAccessEntity = htAccessDao?.getHtAccessByBaseUrl(baseUrl)

                        val parameters = HashMap<String, String>()

                        if (htAccessEntity != null) {
                            parameters.put("HT_ACCESS_USERNAME", htAccessEntity.username)
                            parameters.put("HT_ACCESS_PASSWORD", htAccessEntity.password)
                        }

                        // local path for that url could not be found in database. So download the bitmap, store it in cache, persist
                        // the download in database and finally apply it to the imageView
                        val httpMethod = resources.getString(R.string.server_preferred_request_method)
                        var path: String? = null

                        context.apply {
                            // filesDir is required here; a null value throws.
                            val filesDir = context.filesDir!!
                            path = filesDir.absolutePath
                        }

                        ImageLoader.loadBitmapFromRemote(
                            endUrl,
                            httpMethod,
                            path,
                            imageContainerId,
                            imageLoadCallback,
                            parameters
                        )
                    }

                    cursor.close()
                } else {
                    if (cursor.count > 0) {
                        localPath = cursor.getString(cursor.getColumnIndex(ImageContract.ImageEntry.IMAGE_LOCAL_PATH))
                    }
                    cursor.close()
                }
            }
        }

        return localPath
    }


    protected fun getImageViewById(viewId: Int): ImageView? {
        return imageViews?.get(viewId)
    }

    protected fun loadBitmapFromLruCache(url: String?, viewId: Int) {
        // at this point I know it's in the cache, unless the load failed: the view then keeps its image
        val bitmap = ImageLoader.getCachedBitmap(url) ?: return
        val imageView = getImageViewById(viewId)
        if (imageView != null) {
            imageView.setImageBitmap(bitmap)
        }

        // onBitmapDrawn is called even when no view is registered for viewId.
        onBitmapDrawn(url, bitmap.width, bitmap.height)
    }

    /**
     * Base implementation intentionally left empty.
     */
    protected fun showErrorDialog(message: Message) {
    }
}
