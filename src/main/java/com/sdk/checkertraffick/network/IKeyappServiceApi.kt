/*
 * Declares the KeyApp lookup as a GET on "get" with package, id and apikey query parameters,
 * emitting one SourceResponse.
 */
package com.sdk.checkertraffick.network

import com.sdk.checkertraffick.model.SourceResponse

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Query

interface IKeyappServiceApi {
    @GET("get")
    fun getSource(
        @Query("package") appId: String,
        @Query("id") idfa: String,
        @Query("apikey") apikey: String
    ): Single<SourceResponse>
}
