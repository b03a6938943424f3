/*
 * Wraps the repository's config state, a pair of config and error, as LiveData for observers and
 * as a current snapshot. Refreshes are started in viewModelScope.
 */
package com.sk.muffin.ui.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.sk.muffin.repository.config.ConfigRepository
import com.sk.muffin.repository.model.AppConfig
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ConfigViewModel @Inject constructor(
    private val configRepository: ConfigRepository
) : ViewModel() {
    val appConfigLiveData: LiveData<Pair<AppConfig?, Throwable?>> = configRepository.configStateFlow.asLiveData()
    val appConfig: AppConfig?
        get() = configRepository.configStateFlow.value.first

    /**
     * Runs on the main dispatcher. The coroutine is cancelled when the view model is cleared.
     */
    fun requestConfig(): Job = viewModelScope.launch(Dispatchers.Main.immediate) {
        configRepository.refreshConfig()
    }
}
