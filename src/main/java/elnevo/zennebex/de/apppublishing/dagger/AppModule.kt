package elnevo.zennebex.de.apppublishing.dagger

import android.app.Application
import android.os.Handler
import android.os.Looper

import dagger.Module
import dagger.Provides

import elnevo.zennebex.de.apppublishing.R
import elnevo.zennebex.de.apppublishing.utils.database.regions.DatabaseRegions

import pridano.zennebex.de.datalibrary.database.standard.DatabaseStandard
import pridano.zennebex.de.datalibrary.webservice.WebService

import javax.inject.Singleton

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * What Repository's constructor takes: the app's Room database, the web service on the app's
 * base URL and the regions database.
 */
@Module
class AppModule(private val application: Application) {

    @Provides
    @Singleton
    fun provideDatabaseStandard(): DatabaseStandard = DatabaseStandard.getInstance(application)!!

    @Provides
    @Singleton
    fun provideWebService(): WebService = Retrofit.Builder()
        .baseUrl(application.getString(R.string.base_url))
        .client(OkHttpClient())
        // enqueue() answers on the main thread, as Retrofit does on a device (on a JVM host it would use OkHttp's threads)
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .addConverterFactory(ScalarsConverterFactory.create())
        .build()
        .create(WebService::class.java)

    @Provides
    @Singleton
    fun provideDatabaseRegions(): DatabaseRegions = DatabaseRegions.getInstance(application)
}
