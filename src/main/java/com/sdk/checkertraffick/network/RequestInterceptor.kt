/*
 * Adds a fixed Auth header to every request that passes through the interceptor chain.
 */
package com.sdk.checkertraffick.network

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class RequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val builder: Request.Builder = originalRequest.newBuilder().apply {
            // addHeader appends rather than replaces, so an Auth header already on the request is
            // kept alongside this one.
            addHeader("Auth", "YOUR_AUTH_TOKEN")
        }
        return chain.proceed(builder.build())
    }
}
