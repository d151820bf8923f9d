package pridano.zennebex.de.datalibrary.webservice

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * The app's server calls. Needs a String converter (converter-scalars) for the JSON text.
 */
interface WebService {

    /**
     * Posts [body] (the JSON request) to [url] and answers the JSON text. [headers] may be typed
     * with nullable values, but none may be null.
     */
    @POST
    fun getJsonFromUrl(@Url url: String, @HeaderMap headers: Map<String, String?>, @Body body: String): Call<String>

    /**
     * Downloads the file at [url] without buffering it in memory.
     */
    @Streaming
    @GET
    fun downloadFileWithDynamicUrlSync(@Url url: String): Call<ResponseBody>
}
