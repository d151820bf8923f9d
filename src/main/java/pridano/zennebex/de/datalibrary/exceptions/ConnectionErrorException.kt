package pridano.zennebex.de.datalibrary.exceptions

/**
 * A request failed or was answered with an error. [responseCode] is the HTTP status, or -1 when
 * no response arrived. The message can be set afterwards, both as `message = ..` and with
 * `setMessage(..)`.
 */
class ConnectionErrorException(
    val responseCode: Int = -1,
    message: String = "",
    val errorBody: String = ""
) : Exception(message) {

    constructor(message: String) : this(-1, message)

    override var message: String = message

    // The property setter already has the JVM name setMessage, so this one gets another.
    @JvmName("setMessageText")
    fun setMessage(message: String) {
        this.message = message
    }
}
