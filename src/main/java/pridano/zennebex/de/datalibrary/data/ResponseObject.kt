package pridano.zennebex.de.datalibrary.data

/**
 * A parsed server response: the head (checksum) and the root of the content tree.
 */
class ResponseObject(
    val headObject: HeadObject? = null,
    val dataObject: DataObjectRefactored? = null
)
