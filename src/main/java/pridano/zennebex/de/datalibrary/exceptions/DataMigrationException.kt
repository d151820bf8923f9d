package pridano.zennebex.de.datalibrary.exceptions

/**
 * The stored data could not be moved to the structure of the current app version.
 */
class DataMigrationException(message: String? = null) : Exception(message)
