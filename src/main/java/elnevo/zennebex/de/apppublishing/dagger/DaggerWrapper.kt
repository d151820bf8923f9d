package elnevo.zennebex.de.apppublishing.dagger

import android.app.Application

/**
 * Holds the app's Dagger component. It is built once for the running Application and handed to
 * every caller after that.
 */
object DaggerWrapper {

    private var component: AppComponent? = null
    private var application: Application? = null

    @JvmStatic
    @Synchronized
    fun getComponent(application: Application): AppComponent {
        val built = component
        if (built != null && this.application === application) {
            return built
        }
        val newComponent = DaggerAppComponent.builder().appModule(AppModule(application)).build()
        component = newComponent
        this.application = application
        return newComponent
    }

    /**
     * The component built by the last getComponent call, for code that holds no Application
     * (the JSON load tasks); null before the first call.
     */
    @JvmStatic
    @Synchronized
    fun getBuiltComponent(): AppComponent? = component
}
