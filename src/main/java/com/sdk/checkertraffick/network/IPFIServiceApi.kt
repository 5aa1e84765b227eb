/*
 * Declares the PFI lookup as a GET on "source" with app-id and idfa query parameters, emitting one
 * SourceResponse.
 */
package com.sdk.checkertraffick.network

import com.sdk.checkertraffick.model.SourceResponse

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Query

interface IPFIServiceApi {
    @GET("source")
    fun getSource(
        @Query("app-id") app_id: String,
        @Query("idfa") idfa: String
    ): Single<SourceResponse>
}
