/*
 * Holds the latest app config or the error from loading it as observable state, with a suspending
 * call to reload it.
 */
package com.sk.muffin.repository.config

import com.sk.muffin.repository.model.AppConfig
import kotlinx.coroutines.flow.StateFlow

interface ConfigRepository {
    val configStateFlow: StateFlow<Pair<AppConfig?, Throwable?>>
    suspend fun refreshConfig()
}
