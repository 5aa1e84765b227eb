/*
 * Builds Retrofit service proxies for the two attribution APIs from the Retrofit instances cached
 * in RetrofitClient.
 */
package com.sdk.checkertraffick.network

object APIBase {
    fun getPfiApi(): IPFIServiceApi = RetrofitClient.getPFIApiClient().create(IPFIServiceApi::class.java)
    fun getKeyAppApi(): IKeyappServiceApi = RetrofitClient.getKeyAppClient().create(IKeyappServiceApi::class.java)
}
