package pridano.zennebex.de.datalibrary

import android.content.Context
import android.net.Uri
import android.util.Log
import pridano.zennebex.de.datalibrary.data.DataObjectRefactored
import pridano.zennebex.de.datalibrary.database.standard.DatabaseStandard
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityContent
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityPublicationPages
import pridano.zennebex.de.datalibrary.exceptions.ConnectionErrorException
import pridano.zennebex.de.datalibrary.parser.JSONParser
import pridano.zennebex.de.datalibrary.webservice.WebService
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.json.JSONException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * This class coordinates the user's region data, downloads from WebService and storage in
 * DatabaseStandard.
 */
@Singleton
class Repository(private val db: DatabaseStandard, private val webService: WebService) : CoroutineScope {

    // Automatic download routine: reads the user's region, fetches its kiosk data, article geometry
    // and PDF pages, and stores what it receives.
    @Throws(ConnectionErrorException::class, ServerErrorException::class, JSONException::class)
    suspend fun autoDownload(
        context: Context,
        downloadSuccess: (String) -> Unit,
        downloadError: (String) -> Unit,
        progress: (String) -> Unit
    ): Boolean {

        // get user region
        val userRegionId = db.daoUser().getUserRegionId()
        // A missing region id becomes -1, so the method returns true at once without recording a
        // last-run time.
        val userRegionIdInt = userRegionId ?: -1

        if(userRegionIdInt > -1) {
            // user region id could be received.....

            // get region
            val userRegion = db.daoRegions().getRegionById(userRegionIdInt)
            // An unknown region skips the download but still records the last-run time below.
            if(userRegion != null) {

                // url to network resource for daily data information...
                val url = buildNetworkUri(userRegion.currSchemeAndHost, userRegion.kioskUrl).toString()

                // ---------------------------------------------------------------
                // load region data ---------------------

                // send progress
                withContext(Dispatchers.Main){progress("Herunterladen der Regionsdaten")}

                // A region without idString is stored with an empty region_id.
                val regionId = userRegion.idString ?: ""
                // This is never reassigned, so every stored edition is typed "regular".
                var editionType = "regular"
                var transferHeader: String? = null
                var kioskUrlResponse: Response<String>? = null

                // build request
                try{
                    // The first argument is true for the kiosk and PDF requests and false for the
                    // geometry request.
                    transferHeader = buildJsonRequestString(true, HashMap<String, String>())
                    kioskUrlResponse = webService.getJsonFromUrl(url, HashMap<String, String>(), transferHeader).execute()
                }catch (e: Exception){
                    // When a request throws, the response stays null, so the failure branch below
                    // also reports an error.
                    withContext(Dispatchers.Main){downloadError("connection error")}
                }catch (e: Throwable){
                    withContext(Dispatchers.Main){downloadError("unknown error")}
                }

                // This stays null unless a publication dated today is found.
                var dateReferences: Date? = null

                // lets try....
                if(kioskUrlResponse != null && kioskUrlResponse.isSuccessful){

                    val bodyRegionKioskUrl = kioskUrlResponse.body()

                    // The body is parsed separately from the stored copy. A null body becomes
                    // "{}", which yields no children.
                    val dataObjectKioskUrl = JSONParser.transformJsonToDataObject(kioskUrlResponse.body() ?: "{}")

                    if(bodyRegionKioskUrl != null){
                        // store kiosk url json object.....
                        val storageEntity = EntityContent(null, url, bodyRegionKioskUrl)
                        db.daoContentTable().insertEntityContent(arrayListOf(storageEntity))
                    }

                    // -1 stands in for "no data", so the check below fails for a null parse
                    // result.
                    val childCount = dataObjectKioskUrl?.dataObject?.children?.size ?: -1

                    if(childCount > 0){

                        // The publications are taken from the first top-level child only.
                        val validRange = 0

                        // A first child without children ends the routine silently, and it then
                        // records the last-run time.
                        if(dataObjectKioskUrl?.dataObject?.children?.get(validRange)?.children?.size ?: -1 > 0){

                            // check available publication.....
                            val currentDate = GregorianCalendar.getInstance()
                            val currentDay = currentDate.get(Calendar.DATE)
                            val currentMonth = currentDate.get(Calendar.MONTH) + 1
                            val currentYear = currentDate.get(Calendar.YEAR)

                            // Calendar.MONTH is zero-based, hence the + 1 above. Month and day are
                            // zero-padded to two digits, so the string matches the yyyy-MM-dd part
                            // of publication_date.
                            val currentDateString = currentYear.toString() + "-" + (if(currentMonth < 10) "0$currentMonth" else "$currentMonth") + "-" + (if(currentDay < 10) "0$currentDay" else "$currentDay")

                            val childrens = dataObjectKioskUrl?.dataObject?.children?.get(0)?.children
                            var publicationToDownload: DataObjectRefactored? = null

                            if(childrens != null && childrens.size > 0){
                                for(dp in childrens){
                                    val meta = dp.meta ?: continue
                                    // This keeps the part before "T" of an ISO-style timestamp. A
                                    // null publication_date gives an empty list, and that entry is
                                    // skipped.
                                    val currentPublicationDate = meta.publication_date?.split("T") ?: emptyList<String>()
                                    if(currentPublicationDate.isNotEmpty() && currentPublicationDate[0] == currentDateString){
                                        publicationToDownload = dp
                                        // Parsing a date-only pattern yields midnight of that day
                                        // in the default time zone.
                                        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN)

                                        // store the extracted date of publication for further usage in content table
                                        dateReferences = sdf.parse(currentDateString) ?: Date()
                                        // Only the first entry dated today is used. Later entries
                                        // with the same date are ignored.
                                        break
                                    }
                                }
                            }

                            // When nothing is dated today, no error is reported. The method only
                            // records the last-run time.
                            if(publicationToDownload != null){
                                // publication could be identified.....

                                val pdfUrlRelative = publicationToDownload.meta?.offline_pdf
                                // An offline_pdf starting with "http" is taken as absolute.
                                // Anything else, including a missing value (treated as ""), is
                                // joined to the region's scheme and host.
                                val pdfUrl = if(pdfUrlRelative != null && pdfUrlRelative.startsWith("http")) pdfUrlRelative else buildNetworkUri(userRegion.currSchemeAndHost, pdfUrlRelative ?: "").toString()
                                // Whether meta.url is used as given depends on whether offline_pdf
                                // starts with "http", not on meta.url itself.
                                val section_url = if(pdfUrlRelative != null && pdfUrlRelative.startsWith("http")) publicationToDownload.meta?.url ?: "" else buildNetworkUri(userRegion.currSchemeAndHost, publicationToDownload.meta?.url ?: "").toString()
                                val thumb = findContentObjectByType(publicationToDownload, 11)?.url ?: ""
                                val name = findContentObjectByType(publicationToDownload, 6)?.text ?: ""
                                val text = findContentObjectByType(publicationToDownload, 5)?.text ?: ""
                                // This keeps everything before the last '/', so "x/y/page.pdf"
                                // gives "x/y". If pdfUrl has no '/', lastIndexOf returns -1 and
                                // substring throws.
                                val geometryUrl = pdfUrl.substring(0, pdfUrl.lastIndexOf('/'))

                                // ---------------------------------------------------------------
                                // load geometry data ---------------------

                                // send progress
                                withContext(Dispatchers.Main){progress("Herunterladen der Geometriedaten")}

                                var regionPageGeometryResponse: Response<String>? = null

                                // build request
                                try{

                                    val geometryRequest = HashMap<String, String>()
                                    // This flag asks the geometry endpoint for article geometry.
                                    geometryRequest["app-article-geometry"] = "1"

                                    transferHeader = buildJsonRequestString(false, HashMap<String, String>())
                                    regionPageGeometryResponse = webService.getJsonFromUrl(geometryUrl, geometryRequest, transferHeader).execute()
                                }catch (e: Exception){
                                    withContext(Dispatchers.Main){downloadError("connection error")}
                                }catch (e: Throwable){
                                    withContext(Dispatchers.Main){downloadError("unknown error")}
                                }

                                // lets try....
                                if(regionPageGeometryResponse != null && regionPageGeometryResponse.isSuccessful){

                                    val bodyRegionPageGeometry = regionPageGeometryResponse.body() ?: ""

                                    // store publication geometry json object.....
                                    val storageEntity = EntityContent(null, geometryUrl + "_geometry", bodyRegionPageGeometry, null)
                                    db.daoContentTable().insertEntityContent(arrayListOf(storageEntity))
                                }

                                // ---------------------------------------------------------------
                                // load pdf data ---------------------

                                var publicationPdfResponse: Response<String>? = null

                                // build request
                                try{

                                    transferHeader = buildJsonRequestString(true, HashMap<String, String>())
                                    publicationPdfResponse = webService.getJsonFromUrl(pdfUrl, HashMap<String, String>(), transferHeader).execute()
                                }catch (e: Exception){
                                    withContext(Dispatchers.Main){downloadError("connection error")}
                                }catch (e: Throwable){
                                    withContext(Dispatchers.Main){downloadError("unknown error")}
                                }

                                if(publicationPdfResponse != null && publicationPdfResponse.isSuccessful){

                                    val bodyPublicationPdf = publicationPdfResponse.body()

                                    val dataObjectPublicationPdf = JSONParser.transformJsonToDataObject(publicationPdfResponse.body() ?: "{}")

                                    if(bodyPublicationPdf != null){
                                        // store publication pdf json object.....
                                        val storageEntity = EntityContent(null, pdfUrl, bodyPublicationPdf, null)
                                        db.daoContentTable().insertEntityContent(arrayListOf(storageEntity))
                                    }

                                    // check pdf page count......
                                    val pdfPageCount = dataObjectPublicationPdf?.dataObject?.children?.size ?: -1

                                    if(pdfPageCount > 0){

                                        // fetch publication pages
                                        val pdfPagesOfPublication = dataObjectPublicationPdf?.dataObject?.children?.get(validRange)?.children

                                        if(pdfPagesOfPublication != null && pdfPagesOfPublication.size > 0){

                                            var pdfPageDownloadCount = 0

                                            // lets download the pages.....
                                            for(pfp in pdfPagesOfPublication){
                                                // Pages without a "pdf" child are skipped without a
                                                // download.
                                                val currentFileUrl = findChildrenByType(pfp, "pdf") ?: continue

                                                val url = if(currentFileUrl?.content?.url?.startsWith("http") ?: false) Uri.parse(currentFileUrl?.content?.url ?: "") else buildNetworkUri(userRegion.currSchemeAndHost, currentFileUrl?.content?.url ?: "")

                                                val randomPdfFileNameData = url.toString()
                                                // The temp file name is derived from the page URL,
                                                // so the same URL maps to the same input.
                                                val randomPdfTempFileData = getRandomTempFile(randomPdfFileNameData, context.filesDir.absolutePath)

                                                // Each page download is enqueued, not executed, so
                                                // this loop and autoDownload finish before any page
                                                // arrives. The last-run time below is therefore
                                                // written whatever happens to the pages, and success
                                                // or error for them is reported later from these
                                                // callbacks.
                                                webService.downloadFileWithDynamicUrlSync(url.toString()).enqueue(object: Callback<ResponseBody> {
                                                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                                                        if (response.isSuccessful) {

                                                            // send progress
                                                            progress("Herunterladen der PDF Dateien " + (pdfPageDownloadCount + 1) + " von " + pdfPagesOfPublication.size)

                                                            // response to server request succeeded. store response to file.....
                                                            Log.d(Repository::class.java.simpleName, "Response succeeded.")
                                                            val file = File(randomPdfTempFileData)

                                                            val source = response.body()?.byteStream()

                                                            try {

                                                                // read pdf data
                                                                source?.let { file.writeBytes(it.readBytes()) }

                                                            } catch (e: Exception) {
                                                                Log.e(Repository::class.java.simpleName, "Cannot write pdf to cache dir.")

                                                            } finally {
                                                                // The stream is closed even when writing fails. The
                                                                // page row below is still inserted with this path.
                                                                source?.close()
                                                            }

                                                            val pdfPages = EntityPublicationPages()
                                                            // Every page row gets the same publication
                                                            // thumbnail.
                                                            pdfPages.png = thumb
                                                            pdfPages.pdf = randomPdfTempFileData
                                                            // The index follows the order in which responses
                                                            // succeed, not the position of the page in
                                                            // pdfPagesOfPublication.
                                                            pdfPages.index = pdfPageDownloadCount

                                                            db.daoPublicationPages().insertEntityPublicationPages(arrayListOf(pdfPages))

                                                            // check if all files are downloaded
                                                            if(pdfPageDownloadCount >= (pdfPagesOfPublication.size - 1)){

                                                                // download finished.....

                                                                // check if content entry is already existing
                                                                if(!db.daoCheckupTable().isContentExisting(pdfUrl)){

                                                                    // content is not existing. so store information.....
                                                                    val contentTableElement = EntityContent().apply {
                                                                        this.url = pdfUrl
                                                                        this.section = section_url
                                                                        this.name = name
                                                                        this.text = text
                                                                        this.thumb_image = thumb
                                                                        this.pdf_pages = pdfPagesOfPublication.size
                                                                        this.date = dateReferences
                                                                        this.region_id = regionId
                                                                        this.type = editionType
                                                                    }

                                                                    db.daoContentTable().insertEntityContent(arrayListOf(contentTableElement))

                                                                    // ---------------------------------------------------------------
                                                                    // job is done ---------------------

                                                                    // send success response...
                                                                    downloadSuccess.invoke("success")

                                                                }else{
                                                                    // content is already existing. so nothing else to do...

                                                                    // send error response...
                                                                    downloadError("content is already existing.")
                                                                }

                                                            }
                                                            // Only successful responses raise the counter, so a
                                                            // failed page keeps the completion block above from
                                                            // ever running.
                                                            pdfPageDownloadCount++

                                                        } else {
                                                            // cannot handle error response code
                                                            Log.e(Repository::class.java.simpleName, "Cannot handle your request.")

                                                            // send error response...
                                                            downloadError(response.errorBody()?.string() ?: "unknown error")
                                                        }

                                                    }

                                                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                                                        // an exception occurred while handling your request
                                                        Log.e(Repository::class.java.simpleName, t.message, t)

                                                        // send error response...
                                                        downloadError(t.message ?: "unknown error")

                                                    }
                                                })
                                            }

                                        }else{

                                            // content is missing.......

                                            // send error response...
                                            withContext(Dispatchers.Main){downloadError("content is missing")}
                                        }
                                    }else{

                                        // page count is invalid.......

                                        // send error response...
                                        withContext(Dispatchers.Main){downloadError("page count is invalid")}
                                    }
                                }else{

                                    // pdf request failed.......

                                    // send error response...
                                    withContext(Dispatchers.Main){downloadError("pdf request failed")}
                                }
                            }
                        }
                    }
                }else{

                    // kiosk url request failed.......

                    // send error response...
                    withContext(Dispatchers.Main){downloadError("kiosk url request failed")}
                }
            }
        } else {
            // no user region, nothing to do
            return true
        }

        // handling of last time ran.......
        // get application info object
        val appInfoList = db.daoAppInfo().getAppInfoPlain()
        // The timestamp is written only when an app info row exists, and only the first row is
        // updated.
        if(appInfoList.isNotEmpty()){
            val info = appInfoList[0]
            info.autoDownloadLastlyRan = Date()
            db.daoAppInfo().insertAppInfo(info)
        }

        return true
    }

}
