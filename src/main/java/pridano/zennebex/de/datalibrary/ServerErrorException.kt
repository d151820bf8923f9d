package pridano.zennebex.de.datalibrary

/**
 * Thrown when the server could not deliver the requested data. [errorCode] is the HTTP status of
 * the failed response, or a negative value for local failures (-100: the output file could not be
 * created).
 */
class ServerErrorException(val errorCode: Int = 0) : Exception("Server error $errorCode")
