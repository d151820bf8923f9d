package elnevo.zennebex.de.apppublishing.utils

import android.net.Uri

/**
 * Values the network code of the app shares, set by SplashActivity at start.
 */
object NetworkUtils {

    var htAccessUsername: String = ""
    var htAccessPassword: String = ""

    /**
     * The app's token: R.string.error_message_string followed by
     * R.string.error_message_string_the_second, as SplashActivity joins them.
     */
    var theToken: String = ""

    /**
     * An absolute path as it is; a relative one joined to base with one "/" between them. An
     * empty path gives base, an empty base the path.
     */
    fun buildNetworkUri(base: String?, path: String?): Uri {
        val baseUrl = base ?: ""
        if (path == null || path == "") {
            return Uri.parse(baseUrl)
        }
        if (path.startsWith("http://") || path.startsWith("https://") || baseUrl == "") {
            return Uri.parse(path)
        }
        return Uri.parse(baseUrl.trimEnd('/') + "/" + path.trimStart('/'))
    }
}
