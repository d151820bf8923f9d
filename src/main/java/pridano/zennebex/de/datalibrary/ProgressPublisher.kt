package pridano.zennebex.de.datalibrary

/**
 * Receives the progress of a running download and can cancel it.
 */
interface ProgressPublisher {

    /**
     * @return true when the download should stop after the current chunk
     */
    fun hasBeenCancelled(): Boolean

    /**
     * @param progress the progress text, e.g. "25,00 %"
     * @param isFirstProgress true for the first value published for this download
     */
    fun publishProgress(progress: String, isFirstProgress: Boolean)
}
