/*
 * Holds constant names for a content provider: its authority, base URI and a path pattern, plus,
 * in the nested class, a table name and two column names.
 */
package elnevo.zennebex.de.apppublishing.utils.contracts

import android.net.Uri
import android.provider.BaseColumns

object LM3Contract {

    val AUTHORITY = "com.example.newsapp"
    val BASE_URI = Uri.parse("content://" + AUTHORITY)
    val CONTENT_PATH = "com.zennebex.leanmeanmonitoringmachine/*"

    class LM3Contract : BaseColumns {

        companion object {

            var ENTRY_POINT_URI = BASE_URI
            var TABLE_NAME = "lm3_cache"
            var LM3_URL = "lm3_url"
            var TIMESTAMP = "timestamp"
        }

    }

}
