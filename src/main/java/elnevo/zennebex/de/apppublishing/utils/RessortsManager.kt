/*
 * Keeps an in-memory list of ressort entities, loaded lazily from RessortEntityDatabase and
 * rewritten through it, whose order and active flags decide how list rows are sorted and filtered.
 * updateRessortEntities merges the ressorts read from a content provider into that list and stores
 * the result, and sortRowsToShowByRessort reads the list to reorder rows. Each method that opens
 * the database calls destroyInstance before returning.
 */
package elnevo.zennebex.de.apppublishing.utils

import android.content.Context

import elnevo.zennebex.de.apppublishing.utils.contracts.ConfigContract
import elnevo.zennebex.de.apppublishing.viewholder.adapters.util.ListContentRow

import pridano.zennebex.de.datalibrary.data.RessortEntity
import pridano.zennebex.de.datalibrary.data.RessortEntityDatabase

object RessortsManager {

    @Volatile
    private var ressortEntities: ArrayList<RessortEntity>? = null

    /**
     * Returns the cached list itself, not a copy, so callers that edit it, such as
     * updateRessortEntities, also edit the cache. An empty result from the database, or a missing
     * database or DAO, is cached as an empty list, so the database is not read again until the
     * cache is replaced.
     */
    fun getUserSortedRessortEntities(context: Context): ArrayList<RessortEntity>{

        if (ressortEntities == null) {
            ressortEntities = ArrayList(RessortEntityDatabase.getInstance(context)?.ressortEntityDao()?.getAllRessortEntities()?: ArrayList())
            RessortEntityDatabase.destroyInstance()
        }
        return ressortEntities ?: ArrayList()

    }

    /**
     * Always reads from the database, ignoring the cache, and returns a new list.
     */
    private fun getRessortEntitiesFromDatabase(context: Context): ArrayList<RessortEntity>{
        val retVal = ArrayList(RessortEntityDatabase.getInstance(context)?.ressortEntityDao()?.getAllRessortEntities()?: ArrayList())
        RessortEntityDatabase.destroyInstance()
        return retVal
    }

    /**
     * Caches the very list object passed in, so later changes the caller makes to it show in the
     * cache but are not written to the database.
     */
    fun deleteAndSetRessortEntities(context: Context, ressortEntities: ArrayList<RessortEntity>){

        // Delete current ressorts in Database
        RessortEntityDatabase.getInstance(context)?.ressortEntityDao()?.deleteAllEntities()

        // Insert new ressorts in Database
        RessortEntityDatabase.getInstance(context)?.ressortEntityDao()?.insertRessortEntities(ressortEntities.toList())

        this.ressortEntities = ressortEntities

        RessortEntityDatabase.destroyInstance()

    }

    /**
     * The whole list is read back after the update, so the cache follows the database's content
     * and order rather than being patched.
     */
    fun updateOneEntity(context: Context, entity: RessortEntity){

        // Update the ressort in Database and reload the cached list
        RessortEntityDatabase.getInstance(context)?.ressortEntityDao()?.updateOneEntity(entity)
        ressortEntities = getRessortEntitiesFromDatabase(context = context)

    }

    /**
     * True when at least one cached entity is active; false when the cache is null, empty or all
     * inactive. It never loads from the database, so it answers false before the cache is first
     * filled.
     */
    fun hasUserSelectedRessort(): Boolean{

        var ressortActive = false
        val rows = ArrayList<RessortEntity>()
        rows.addAll(ressortEntities?: ArrayList())
        if (rows.size > 0) {
            for (row in rows) {
                ressortActive = row.active
                if (ressortActive) {
                    break
                }
            }
        }

        return ressortActive

    }

    /**
     * Merges provider ressorts into the stored list: known ids keep their position and active flag
     * but take the provider's label, ids the provider no longer offers are removed, and new ids
     * are appended at the end. The database is rewritten only when something changed; a null
     * context does nothing.
     */
    fun updateRessortEntities(context: Context?){

        if (context != null) {

            // 1) Get all LM3 ressorts
            val ressortEntitiesFromServer = ArrayList<RessortEntity>()
            val projection = arrayOf("_id", "KEY", "VALUE")
            val cursor = context.contentResolver.query(
                ConfigContract.RessortEntry.CONTENT_URI,
                projection,
                null,
                null,
                null
            )
            // A null or empty cursor leaves the provider list empty, so every stored ressort is
            // treated as removed below.
            cursor?.let {
                if (it.count > 0) {
                    cursor.moveToFirst()
                    do {
                        val ressortId = cursor.getString(cursor.getColumnIndex("KEY"))
                        val label = cursor.getString(cursor.getColumnIndex("VALUE"))
                        if (ressortId != null && label != null) {
                            // Rows lacking a key or label are skipped; provider ressorts always
                            // start inactive.
                            ressortEntitiesFromServer.add(
                                RessortEntity(
                                    ressortId,
                                    label,
                                    false
                                )
                            )
                        }
                        cursor.moveToNext()
                    } while (!cursor.isAfterLast)
                }
                it.close()
            }


            // 2) Get user ressorts
            val ressortsFromDatabase = getUserSortedRessortEntities(context = context)


            // 3) Compare both Ressort lists
            // - check if there are new ressorts
            // - check if there are ressorts to be deleted
            val ressortsToBeDeleted = ArrayList<Int>()
            // Provider indexes of ressorts already stored; they are removed later so only new ones
            // remain.
            val ressortsToStay = ArrayList<Int>()
            var hasChanged = false
            var indexDB = 0
            // Example: stored [A, B, C], provider [B, D]. A and C give indexes 0 and 2 to delete,
            // and B gives provider index 0 to keep. After removal the stored list is [B] and the
            // provider list is [D], so the merged result is [B, D] with hasChanged true.
            for (rowDB in ressortsFromDatabase) {
                var ressortToBeDeleted = true
                var indexLM3 = 0
                for (rowLM3 in ressortEntitiesFromServer) {

                    if (rowDB.ressortId == rowLM3.ressortId){
                        // Update labels if necessary
                        if (rowDB.label != rowLM3.label) {
                            ressortsFromDatabase[indexDB].label = rowLM3.label
                            if (!hasChanged) {
                                hasChanged = true
                            }
                        }
                        ressortToBeDeleted = false
                        ressortsToStay.add(indexLM3)
                    }

                    indexLM3++
                }
                if (ressortToBeDeleted) {
                    ressortsToBeDeleted.add(indexDB)
                }

                indexDB++
            }

            // - delete ressorts
            ressortsToBeDeleted.sortedDescending().forEach{
                // Removing from the highest index down keeps the lower indexes valid.
                ressortsFromDatabase.removeAt(it)
            }
            ressortsToStay.sortedDescending().forEach{
                ressortEntitiesFromServer.removeAt(it)
            }
            // Deletions and additions count as changes even when no label differed.
            if (!hasChanged){
                if (ressortsToBeDeleted.isNotEmpty() || ressortEntitiesFromServer.isNotEmpty()){
                    hasChanged = true
                }
            }

            for (ressortToAdd in ressortEntitiesFromServer) {
                ressortsFromDatabase.add(ressortToAdd)
            }



            // 4) Check if new RessortData has to be stored
            if (hasChanged) {

                // Delete current sorted ressorts in Database
                RessortEntityDatabase.getInstance(context)?.ressortEntityDao()?.deleteAllEntities()

                // Insert new sorted ressorts in Database
                RessortEntityDatabase.getInstance(context)?.ressortEntityDao()?.insertRessortEntities(ressortsFromDatabase)

            }

            RessortEntityDatabase.destroyInstance()

        }

    }

    /**
     * Builds a new list ressort by ressort in stored order: rows holding an item of an active
     * ressort are appended, items of inactive ressorts are cut out, and rows left empty are
     * dropped. Rows with an item lacking a ressort go to the end. Rows matched by no active
     * ressort stay in rowsToShow, which is changed in place, and are not returned. With a null
     * context or no stored ressorts, rowsToShow is returned unchanged.
     */
    fun sortRowsToShowByRessort(rowsToShow: ArrayList<ListContentRow>, context: Context?): ArrayList<ListContentRow> {

        val rowsToShowSorted = ArrayList<ListContentRow>()

        if (context != null){

            val sortedRessorts = getUserSortedRessortEntities(context = context)

            if (sortedRessorts.isNotEmpty()){

                // NO RESSORT LIST - rows without a ressort mentioned
                val noRessortList = ArrayList<ListContentRow>()



                    // Example: ressorts [X active, Y inactive], rows r0 {Y}, r1 {X}, r2 {no
                    // ressort}. In the X pass r0 loses its Y item and is dropped as empty, r1 is
                    // placed and r2 is queued. The Y pass then finds no rows, so the result is
                    // [r1, r2].
                    for (userRessort in sortedRessorts){

                        val ressortActive = userRessort.active
                        val insertRessortId = userRessort.ressortId

                        val listRowsToBeDeleted = ArrayList<Int>()
                        var rowIndex = 0

                        //get row
                        for (row in rowsToShow){

                            // Rows whose dataToShow is null are skipped and never reach the
                            // result.
                            row.dataToShow?.let { dataList ->

                                val dataItemsToBeDeleted = ArrayList<Int>()
                                var insertUserRessort = false

                                var indexData = 0

                                for (dataItem in dataList) {

                                    val meta = dataItem.meta
                                    // Items without meta are always removed.
                                    if (meta == null) {
                                        dataItemsToBeDeleted.add(indexData)
                                    } else {
                                        if (meta.ressort == null) {

                                            // THIS ROW IS APPENDED TO INTERNAL RESSORT 'null'
                                            if (!listRowsToBeDeleted.contains(rowIndex)) {
                                                // A row is queued for the end at most once, since
                                                // after this pass it is removed from rowsToShow and
                                                // later passes never see it.
                                                noRessortList.add(row)
                                                listRowsToBeDeleted.add(rowIndex)
                                            }

                                        } else if (insertRessortId == meta.ressort) {
                                            if (ressortActive) {
                                                if (!insertUserRessort) {
                                                    insertUserRessort = true
                                                }
                                            } else {

                                                // THIS ITEM HAS TO BE HIDDEN - TAKE IT OUT OF THE ROW
                                                dataItemsToBeDeleted.add(indexData)

                                            }
                                        } else if (sortedRessorts.any { !it.active && it.ressortId == meta.ressort }) {
                                            // An item of a later inactive ressort is hidden now, as
                                            // its row may be placed and removed in this pass.
                                            dataItemsToBeDeleted.add(indexData)
                                        }
                                    }
                                    indexData++
                                }

                                // delete dataItems if possible
                                dataItemsToBeDeleted.sortedDescending().forEach{ dataIndex ->
                                    rowsToShow[rowIndex].dataToShow?.removeAt(dataIndex)
                                }

                                // check if row is empty and can be deleted
                                if (rowsToShow[rowIndex].dataToShow!!.isEmpty()){
                                    if (!listRowsToBeDeleted.contains(rowIndex)) {
                                        listRowsToBeDeleted.add(rowIndex)
                                    }
                                }



                                // A row already kept for the end (an item without ressort) is not placed twice.
                                if (insertUserRessort && !listRowsToBeDeleted.contains(rowIndex)) {
                                    rowsToShowSorted.add(rowsToShow[rowIndex])
                                    if (!listRowsToBeDeleted.contains(rowIndex)){
                                        listRowsToBeDeleted.add(rowIndex)
                                    }
                                }

                            }

                            rowIndex++
                        }

                        // DELETE ALL ROWS IN THIS LIST
                        listRowsToBeDeleted.sortedDescending().forEach{ listIndex ->
                            rowsToShow.removeAt(listIndex)
                        }

                    }

                    // ADD ALL ROWS WITHOUT A RESSORT MENTIONED
                    rowsToShowSorted.addAll(noRessortList)
                    return rowsToShowSorted
            }
        }

        return rowsToShow
    }
}
