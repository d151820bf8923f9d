package pridano.zennebex.de.datalibrary.data

/**
 * The user's configuration as key/value pairs.
 */
class UserConfig {

    private val items = HashMap<String, String>()

    fun addConfigurationItem(key: String, value: String) {
        items[key] = value
    }
}
