package elnevo.zennebex.de.apppublishing.utils.viewModel.activityViewModel

import android.app.Application

import androidx.lifecycle.AndroidViewModel

/**
 * Base of the activity view models: an AndroidViewModel bound to the Application.
 */
abstract class BaseViewModel(application: Application) : AndroidViewModel(application)
