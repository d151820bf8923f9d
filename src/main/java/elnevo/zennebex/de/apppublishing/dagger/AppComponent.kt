/*
 * Dagger builds this graph from AppModule, and the @Singleton scope makes every repository() or
 * database() call on one built component return the same instance. Each inject method fills the
 * injected members of the view model passed to it.
 */
package elnevo.zennebex.de.apppublishing.dagger

import dagger.Component

import elnevo.zennebex.de.apppublishing.utils.viewModel.SplashActivityRepositoryViewModel
import elnevo.zennebex.de.apppublishing.utils.viewModel.TopicsActivityViewModel
import elnevo.zennebex.de.apppublishing.utils.viewModel.ViewModelDeleteIssueOrPdf
import elnevo.zennebex.de.apppublishing.utils.viewModel.ViewModelRegionsLoad
import elnevo.zennebex.de.apppublishing.utils.viewModel.ViewModelRemoteMediaJson
import elnevo.zennebex.de.apppublishing.utils.viewModel.activityViewModel.BaseActivityViewModel

import pridano.zennebex.de.datalibrary.Repository
import pridano.zennebex.de.datalibrary.database.standard.DatabaseStandard

import javax.inject.Singleton

@Singleton
@Component(modules = [AppModule::class])
interface AppComponent {
    /**
     * The JSON load tasks and AlarmReceiver reach Repository through this method.
     */
    fun repository(): Repository
    fun database(): DatabaseStandard

    fun inject(viewModel: BaseActivityViewModel)
    fun inject(viewModel: SplashActivityRepositoryViewModel)
    fun inject(viewModel: TopicsActivityViewModel)
    fun inject(viewModel: ViewModelRegionsLoad)
    fun inject(viewModel: ViewModelRemoteMediaJson)
    fun inject(viewModel: ViewModelDeleteIssueOrPdf)
}
