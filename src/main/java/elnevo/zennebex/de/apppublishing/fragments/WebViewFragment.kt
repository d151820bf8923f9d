/*
 * Shows one article url in a WebView inside a SwipeRefreshLayout and lets the page's JavaScript
 * step through a list of article urls. The arguments or saved state supply the article url, the
 * swipe list and a scroll position. onCreateView then builds a header map (client markers, an
 * optional push token and topic flag, a region token, an edition) and loads the article with it.
 * Links, refreshes and swipes reuse that same map, but links to hosts outside the article and
 * swipe urls load without it. A share menu item sends the article url, without its query, as plain
 * text.
 */
package elnevo.zennebex.de.apppublishing.fragments

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import elnevo.zennebex.de.apppublishing.R
import elnevo.zennebex.de.apppublishing.utils.AppUtils
import elnevo.zennebex.de.apppublishing.utils.JavaScriptWebInterface
import elnevo.zennebex.de.apppublishing.utils.NetworkUtils
import elnevo.zennebex.de.apppublishing.utils.TrackingManager
import elnevo.zennebex.de.apppublishing.utils.UserConfigurationManager
import elnevo.zennebex.de.apppublishing.utils.contracts.ConfigContract

import pridano.zennebex.de.datalibrary.data.RegionData
import pridano.zennebex.de.datalibrary.database.standard.DatabaseStandard

import com.google.firebase.messaging.FirebaseMessaging

import java.lang.ref.WeakReference
import java.lang.reflect.InvocationTargetException
import java.security.NoSuchAlgorithmException

import org.json.JSONException
import org.json.JSONObject

/**
 * A [Fragment] that shows an article in a [WebView] and allows swiping through a list of article urls.
 */
class WebViewFragment : Fragment() {
    /**
     * Set in onCreateView; onResume, onPause, onSaveInstanceState, onDestroyView and the swipes
     * all need that to have run first.
     */
    private lateinit var webView: WebView

    /**
     * Vertical scroll offset to apply when the next page finishes loading; it comes from saved
     * state and is used only once.
     */
    private var scrollPosition = 0

    /**
     * The article shown now; swipes replace it, and refresh, share and saved state use the current
     * value.
     */
    private var url: String? = null
    /**
     * Ordered article urls; the neighbours of url in this list are the swipe targets, and the
     * hosts of these urls together with url's own host decide which hosts get the app's headers
     * and credentials.
     */
    private val urlsForSwipe = ArrayList<String>()

    private var logoContainer: LinearLayout? = null
    /**
     * -1 means the logo container's original right padding hasn't been captured yet; onDestroyView
     * puts the captured value back.
     */
    private var logoPadding = -1

    private var rootLayout: SwipeRefreshLayout? = null

    /**
     * Runs when newInstance sets arguments and again when the fragment is recreated; args must be
     * non-null. List elements that aren't Strings are dropped, and a missing list leaves
     * urlsForSwipe as it was.
     */
    override fun setArguments(args: Bundle?) {
        url = args!!.getString(URL)

        val urls = args.getSerializable(KEY_URLS_LIST)

        if (urls is ArrayList<*>) {
            for (value in urls) {
                if (value is String) {
                    urlsForSwipe.add(value)
                }
            }
        }
        super.setArguments(args)
    }

    /**
     * Sent with every load of the article, the swipe targets and links to app hosts; filled in
     * onCreateView, and the push token may be added later by a listener, so only loads after that
     * carry it.
     */
    private val extraHeaders = HashMap<String, String>()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.webview_fragment, container, false)

        // Saved state takes priority over the arguments, because after swipes the page shown can
        // differ from the original url.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString(URL)
            urlsForSwipe.clear() // setArguments has already added the list again
            val urls = savedInstanceState.getSerializable(KEY_URLS_LIST)
            if (urls is ArrayList<*>) {
                for (value in urls) {
                    if (value is String) {
                        urlsForSwipe.add(value)
                    }
                }
            }
            scrollPosition = savedInstanceState.getInt(KEY_RECYCLER_STATE, 0)
        }

        setHasOptionsMenu(true)
        if (this.logoContainer == null && activity != null) {
            this.logoContainer = activity!!.findViewById(R.id.logo_container)
        }
        // The padding is captured only on the first view creation, so a later onCreateView doesn't
        // record the 16dp set below as the original. The activity layout must contain
        // logo_container here.
        if (logoPadding == -1) logoPadding = logoContainer!!.paddingRight
        logoContainer!!.setPadding(0, 0, AppUtils.dp2px(resources, 16), 0)

        Uri.parse(this.url)

        // The root of the inflated layout is the SwipeRefreshLayout itself.
        rootLayout = rootView as SwipeRefreshLayout

        val appDb = DatabaseStandard.getInstance(requireContext())
        val featureTable = appDb?.daoFeatureTable()
        // Push headers are added only when the feature table has an enabled push_header row; a
        // missing database, table or row counts as disabled.
        val pushHeaderEnabled: Boolean = featureTable?.getFeatureWithLabel("push_header")?.enabled ?: false

        var config: String? = DatabaseStandard.getInstance(requireContext())?.daoAppInfo()?.userConfigPlain
        if (config == null) config = "{}"

        try {
            JSONObject(config)
        } catch (e: JSONException) {
            JSONObject("{}")
        }

        if (pushHeaderEnabled) {
            var pushToken: String = ""
            try {
                val instance = FirebaseMessaging.getInstance()
                val task = instance.token
                // The token usually arrives later: it then goes with the loads that follow.
                if (task.isComplete) pushToken = task.result else task.addOnSuccessListener { extraHeaders["IR-X-PUSHTOKEN"] = it }
            } catch (e: Exception) {

            }

            // If the token task hadn't completed, this writes an empty value now and the success
            // listener overwrites it later; an exception while getting the token also leaves it
            // empty.
            extraHeaders["IR-X-PUSHTOKEN"] = pushToken

            val settingsPrefs = requireContext().getSharedPreferences("topicsPreferences", AppCompatActivity.MODE_PRIVATE)
            val manualTopicsSet = settingsPrefs.getStringSet("savedActiveManualTopics", HashSet())
            // A missing set counts as size 0, so the flag is "1" only when at least one manual
            // topic is saved.
            val topicsEnabled = manualTopicsSet?.size ?: 0 > 0

            extraHeaders["IR-X-PUSHTOPICS-ENABLED"] = if (topicsEnabled) "1" else "0"

            Log.d("JOJO", "ASD ")
        }

        extraHeaders["x-client"] = "wrapper-app"
        extraHeaders["HTTP-X-CLIENT"] = "wrapper-app"
        extraHeaders["source-type"] = "grid"

        val currentRegion = UserConfigurationManager.getPropertySerializable(context, "user_selected_region")
        if (currentRegion is RegionData) {
            // X-TOKEN is the SHA-512 of the shared token followed by the selected region's scheme
            // and host. It is set only when a RegionData is stored and is left out if the
            // algorithm is unavailable.
            val stringToToken = NetworkUtils.theToken + currentRegion.currSchemeAndHost
            try {
                extraHeaders["X-TOKEN"] = AppUtils.sha512(stringToToken)
            } catch (ex: NoSuchAlgorithmException) {
                ex.printStackTrace()
            }
        }
        // x-edition carries the user's chosen target only in builds where the target_chooser flag
        // is true.
        if (resources.getBoolean(R.bool.target_chooser)) {
            val target = UserConfigurationManager.getTarget(context)
            extraHeaders["x-edition"] = target
        }

        // Pull-to-refresh reloads the current url, which after swipes is the article swiped to,
        // with the full header map.
        rootLayout!!.setOnRefreshListener {
            setLoadingIndicator(true)
            webView.stopLoading()
            webView.loadUrl((url)!!, extraHeaders)
        }


        webView = rootView.findViewById(R.id.web_view)!!
        // JavaScript and DOM storage serve both the pages and the appListener bridge. A wide
        // viewport with overview mode fits the page to the screen width, and zoom works by pinch
        // without on-screen buttons.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.setSupportZoom(true)
        webView.settings.builtInZoomControls = true
        webView.settings.displayZoomControls = false
        // The bridge gets a handler that turns SWIPE_LEFT and SWIPE_RIGHT messages into swipeLeft
        // and swipeRight.
        @Suppress("DEPRECATION")
        webView.addJavascriptInterface(JavaScriptWebInterface(JavaScriptCallbackHandler(this)), "appListener")

        // Force links and redirects to open in the WebView instead of in a browser
        webView.webViewClient = object : WebViewClient() {
            // Returning true after loading the url here keeps every navigation inside this
            // WebView. For example, a link to the article's own host loads with the headers, and a
            // link to any other host loads without them.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // The app's headers (token, push token) go only to the app's own hosts.
                if (isAppHost(request.url.host)) view.loadUrl(request.url.toString(), extraHeaders) else view.loadUrl(request.url.toString())
                return true
            }

            // The credentials default to the htaccess string resources and are replaced by a
            // database row whose base url equals the host. They are sent only when the host is an
            // app host or has such a row; otherwise the request is cancelled.
            override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
                var username = getString(R.string.htaccess_username)
                var password = getString(R.string.htaccess_password)
                // The app's credentials go only to its own hosts or to a host with its own row.
                var known = isAppHost(host)
                val database = DatabaseStandard.getInstance(activity)
                if (database != null) {
                    val authAccess = database.daoHtAccessTable().getHtAccessByBaseUrl(host)
                    if (authAccess != null) {
                        username = authAccess.username
                        password = authAccess.password
                        known = true
                    }
                }
                if (known) handler.proceed(username, password) else handler.cancel()
            }

            // Same host rule for the variant that receives the url as a plain string.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (isAppHost(Uri.parse(url).host)) view.loadUrl(url, extraHeaders) else view.loadUrl(url)
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                setLoadingIndicator(false)
                // For ordinary loads the offset is zero, so only the first page after recreation
                // returns to its saved position.
                view.scrollTo(0, scrollPosition)
                scrollPosition = 0 // the saved reading position is that of the page shown when recreated
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Only http and https pages turn the spinner on; the about:blank page loaded
                // before each swipe does not.
                if (url.startsWith("http")) {
                    super.onPageStarted(view, url, favicon)
                    setLoadingIndicator(true)
                }
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                super.onReceivedSslError(view, handler, error)
            }
        }

        webView.webChromeClient = WebChromeClient()

        // Load the url of the article
        if (AppUtils.isNetworkOnline(activity)) {
            // Without a network no load is attempted; the dialog only informs, and a later
            // pull-to-refresh loads the page.
            setLoadingIndicator(true)
            webView.loadUrl((url)!!, extraHeaders)
        } else {
            val builder = AlertDialog.Builder(requireContext())
            builder.setCancelable(false)
            builder.setTitle(R.string.error_message_title)
            builder.setMessage(R.string.dialog_webview_offline)
            builder.setPositiveButton(R.string.alert_dialog_ok_button) { dialog, _ -> dialog.dismiss() }
            builder.create()
            builder.show()
        }

        return rootView
    }

    /** True for the host of the article or of a page to swipe to. */
    private fun isAppHost(host: String?) = host != null && (urlsForSwipe + listOfNotNull(url)).any { Uri.parse(it).host == host }

    /**
     * Does nothing until rootLayout is set in onCreateView.
     */
    private fun setLoadingIndicator(active: Boolean) {
        rootLayout?.let {
            rootLayout!!.isRefreshing = active
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        inflater.inflate(R.menu.webview_fragment_share_menu, menu)

        // Tints each menu icon with toolbar_icon_color; items without an icon are left as they
        // are.
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            val drawable = item.icon
            drawable?.setColorFilter(
                    ResourcesCompat.getColor(resources,R.color.toolbar_icon_color, requireContext().theme), PorterDuff.Mode.SRC_ATOP)
            item.icon = drawable
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every selected item is tracked as a share click before its id is checked.
        TrackingManager.getInstance().trackEventNew(context, "navbar",
                "click_right_item", "share", 0)

        // extract url without parameter (i.e. http://www.news.example/newsticker/?ctrl=ok -> http://www.news.example/newsticker/)
        var urlWithoutParameter = url!!

        // The cut is at the last '?', so "/a/?x=1" becomes "/a/", and a url without '?' is kept
        // whole; url must be non-null here.
        val questionMarkIndex = urlWithoutParameter.lastIndexOf('?')

        if (questionMarkIndex != -1) {
            urlWithoutParameter = urlWithoutParameter.substring(0, questionMarkIndex)
        }

        var shareContentText = "Ich habe einen Artikel gefunden, der für dich interessant sein könnte"
        if (item.itemId == R.id.webview_fragment_share) {
            var baseUrl: String?
            baseUrl = this.context?.let { ctx ->
                val projection = arrayOf<String>("VALUE")
                val selectionArgs = arrayOf<String>("base")
                val selection = "KEY = ?"

                val contentResolver = ctx.contentResolver
                // Reads the VALUE of the config row whose KEY is "base" through the content
                // provider; a null cursor or no rows falls back to the base_url string resource.
                val cursor = contentResolver.query(ConfigContract.UrlEntry.CONTENT_URI, projection, selection, selectionArgs, null)
                var base_url: String = if (cursor != null) {
                    cursor.moveToFirst()
                    if (cursor.count > 0) {
                        cursor.getString(cursor.getColumnIndex("VALUE"))
                    } else {
                        ctx.resources.getString(R.string.base_url)
                    }
                } else {
                    ctx.resources.getString(R.string.base_url)
                }
                cursor?.close()

                base_url
            }


            // The base url is only known when a context is attached
            if (baseUrl != null) {
                // An absolute url starting with "http" is appended as it is; a relative one such
                // as "/news/1" gets the base url put in front of it.
                shareContentText += if (urlWithoutParameter.startsWith("http")) {
                    ": $urlWithoutParameter"
                } else {
                    ": $baseUrl$urlWithoutParameter"
                }
            }


            val shareIntent = Intent(Intent.ACTION_SEND)
            // fromHtml returns a Spanned, and toString below turns it into plain text with any
            // HTML entities decoded; from API 24 the mode flag is required.
            val share = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                @Suppress("DEPRECATION")
                Html.fromHtml(shareContentText)
            } else {
                Html.fromHtml(shareContentText, Html.FROM_HTML_MODE_LEGACY)
            }

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "")
            shareIntent.putExtra(Intent.EXTRA_TEXT, share.toString())
            shareIntent.type = "text/plain"
            shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            try {
                // If no activity can take the chooser, a toast is shown instead.
                startActivity(Intent.createChooser(shareIntent, "TEILEN"))
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(context, resources.getString(R.string.no_share_method_found), Toast.LENGTH_LONG).show()
            }

        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        // Resumes the WebView that onPause paused.
        webView.onResume()
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(URL, url)
        outState.putSerializable(KEY_URLS_LIST, urlsForSwipe)
        // The recreated view applies this offset in onPageFinished.
        outState.putInt(KEY_RECYCLER_STATE, webView.scrollY)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        super.onPause()

        // Clears the refresh spinner so it isn't left running when the fragment returns, then
        // stops any load and pauses the WebView.
        rootLayout?.let {
            if (rootLayout!!.isRefreshing) {
                rootLayout!!.isRefreshing = false
            }
        }

        rootLayout?.let {
            rootLayout?.apply {
                isRefreshing = false
                destroyDrawingCache()
                clearAnimation()
            }
        }

        webView.stopLoading()
        webView.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Restores the right padding that onCreateView captured before setting its own.
        logoContainer?.setPadding(0, 0, logoPadding, 0)

        rootLayout?.let {
            if (rootLayout!!.isRefreshing) {
                rootLayout!!.isRefreshing = false
            }
        }

        webView.let {
            try {
                // Calls WebView.onPause through reflection; any failure of the lookup or the call
                // is only printed.
                val webViewClass = Class.forName("android.webkit.WebView")
                val onPauseMethod = webViewClass.getMethod("onPause")
                onPauseMethod.invoke(webView, *arrayOfNulls<Any>(0))
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A Handler built without a looper uses the looper of the thread that creates it, here the
     * main thread in onCreateView, so swipes run on the UI thread. The weak reference lets the
     * fragment be collected, and messages that arrive after that are ignored.
     */
    class JavaScriptCallbackHandler(parent: WebViewFragment) : Handler() {
        private val parent: WeakReference<WebViewFragment> = WeakReference(parent)

        override fun handleMessage(msg: Message) {
            parent.get()?.let {
                if (msg.what == JavaScriptWebInterface.SWIPE_LEFT) {
                    it.swipeLeft()
                } else if (msg.what == JavaScriptWebInterface.SWIPE_RIGHT) {
                    it.swipeRight()
                }
            }
            super.handleMessage(msg)
        }
    }

    /**
     * Moves to the previous url. With [a, b, c] showing b (index 1) it loads a; at index 0, or
     * when url isn't in the list, nothing happens.
     */
    private fun swipeRight() {
        if (urlsForSwipe.contains(url)) {
            var index = urlsForSwipe.indexOf(url)
            if (index > 0) {
                // url changes before loading, so refresh, share and saved state follow the new
                // article.
                url = urlsForSwipe[--index]
                // The old article is replaced by a blank page before the next one loads.
                webView.loadUrl("about:blank")
                webView.loadUrl(urlsForSwipe[index], extraHeaders)
                setLoadingIndicator(true)
            }
        }
    }

    /**
     * Moves to the next url. With [a, b, c] showing b it loads c; at the last index, or when url
     * isn't in the list, nothing happens.
     */
    private fun swipeLeft() {
        if (urlsForSwipe.contains(url)) {
            val index = urlsForSwipe.indexOf(url)
            if (index < urlsForSwipe.size - 1) {
                url = urlsForSwipe[index + 1]
                webView.loadUrl("about:blank")
                webView.loadUrl(urlsForSwipe[index + 1], extraHeaders)
                setLoadingIndicator(true)
            }
        }
    }

    companion object {

        /**
         * Bundle keys shared by the arguments and the saved state; KEY_RECYCLER_STATE holds the
         * WebView scroll offset.
         */
        private const val URL = "URL"
        private const val KEY_RECYCLER_STATE = "recycler_position"
        private const val KEY_URLS_LIST = "urls_list"

        /**
         * @param url Holds the url of the article
         * @return A new instance of fragment WebViewFragment
         */
        fun newInstance(url: String?): WebViewFragment {
            // Without a list the swipes never move, and only the article's own host counts as an
            // app host.
            val args = Bundle()
            args.putString(URL, url)

            val fragment = WebViewFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * @param url          Holds the url of the article
         * @param urlsForSwipe Holds the list of urls for swiping left and right through multiple articles
         * @return A new instance of fragment WebViewFragment
         */
        @JvmStatic
        fun newInstance(url: String?, urlsForSwipe: ArrayList<String>): WebViewFragment {
            val args = Bundle()
            args.putString(URL, url)
            // The list is stored as a Serializable; setArguments keeps only its String elements.
            args.putSerializable(KEY_URLS_LIST, urlsForSwipe)

            val fragment = WebViewFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
