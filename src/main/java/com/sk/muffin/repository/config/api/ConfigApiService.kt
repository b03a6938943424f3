/*
 * Retrofit suspend GET that fetches AppConfigResponse from a full URL supplied by the caller.
 */
package com.sk.muffin.repository.config.api

import retrofit2.http.GET
import retrofit2.http.Url

interface ConfigApiService {
  @GET
  suspend fun getAppConfig(
    @Url url: String,
  ): AppConfigResponse
}
