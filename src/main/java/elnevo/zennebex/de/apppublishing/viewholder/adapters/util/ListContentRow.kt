package elnevo.zennebex.de.apppublishing.viewholder.adapters.util

import pridano.zennebex.de.datalibrary.data.DataObjectRefactored

/**
 * One row of a content list: the data objects shown side by side in it.
 */
class ListContentRow(var dataToShow: ArrayList<DataObjectRefactored>? = null)
