package pridano.zennebex.de.datalibrary.data

/**
 * The head of a server response. Equal checksums mean unchanged content.
 */
class HeadObject(val checksum: String? = null)
