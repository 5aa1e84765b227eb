/*
 * Lazily builds and caches one Retrofit instance per attribution service. Each instance runs over
 * an OkHttp client limited to TLS 1.2 and four ECDHE-ECDSA cipher suites, with body logging and
 * the Auth header interceptor. APIBase calls the two getters. The base URL comes from a JVM system
 * property, which is read only when that instance is first built.
 */
package com.sdk.checkertraffick.network

import java.util.concurrent.TimeUnit

import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    private const val PFI_BASE_URL = "https://api.payforinstall.ru/api/v1.0/"
    private const val KEYAPP_BASE_URL = "https://api.keyapp.top/utm/"

    private lateinit var pfiRetrofit: Retrofit
    private lateinit var keyAppRetrofit: Retrofit
    fun getKeyAppClient(): Retrofit {
        if (!::keyAppRetrofit.isInitialized)
            // If the system property keyapp.base.url is set, it replaces the built-in base URL;
            // Retrofit rejects a base URL that does not end in a slash.
            keyAppRetrofit = getClient(System.getProperty("keyapp.base.url", KEYAPP_BASE_URL))
        return keyAppRetrofit
    }

    fun getPFIApiClient(): Retrofit {
        if (!::pfiRetrofit.isInitialized)
            pfiRetrofit = getClient(System.getProperty("pfi.base.url", PFI_BASE_URL))
        return pfiRetrofit
    }

    /**
     * Also public, so each direct call builds a new Retrofit instance that is not cached.
     */
    fun getClient(baseUrl: String): Retrofit {
        val spec = ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
            .tlsVersions(TlsVersion.TLS_1_2)
            .cipherSuites(
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA
            ).build()
        val client = OkHttpClient.Builder().apply {
            connectionSpecs(listOf(spec))
            connectTimeout(2, TimeUnit.MINUTES)
            readTimeout(2, TimeUnit.MINUTES)
            writeTimeout(2, TimeUnit.MINUTES)
            // Redirects are not followed and failed connections are not retried, so a 3xx reply
            // reaches the Single as an HTTP error.
            followRedirects(false)
            followSslRedirects(false)
            retryOnConnectionFailure(false)
        }
        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.BODY
        client.addInterceptor(interceptor)
        // As a network interceptor it runs after the application-level logging interceptor, so the
        // logged request does not show the Auth header.
        client.addNetworkInterceptor(RequestInterceptor())

        // api rx call
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client.build())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
