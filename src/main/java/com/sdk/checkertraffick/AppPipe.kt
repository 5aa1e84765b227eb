/*
 * Works out an install's traffic source by running checks in the order a Builder adds them, and
 * publishes the first answer that is not organic as LiveData. Builder collects Query values, and
 * build() hands them to a private AppPipe. Its run() chains them one at a time and reports each
 * answer to that query's own callback on the main thread. If no answer passes the filter, the
 * LiveData gets the organic response. The owner's ON_DESTROY disposes the chain.
 */
package com.sdk.checkertraffick

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.sdk.checkertraffick.model.Query
import com.sdk.checkertraffick.model.SourceResponse
import com.sdk.checkertraffick.network.APIBase
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class AppPipe private constructor(
        private val owner: LifecycleOwner,
        private val queries: List<Query>
) {
    companion object {
        private const val KEYAPP_API_KEY = "YOUR_KEYAPP_API_KEY"
        private const val GOOGLE_PLAY = "com.android.vending"
    }

    class Builder(private val context: Context, private val owner: LifecycleOwner) {
        private val queries = mutableListOf<Query>()

        fun keyAppCheck(idfa: String, callback: (SourceResponse) -> Unit): Builder {
            queries.add(Query.KeyAppCheck(context, idfa, callback))
            return this
        }

        fun onlinePFICheck(idfa: String, callback: (SourceResponse) -> Unit): Builder {
            queries.add(Query.PFIOnlineCheck(context, idfa, callback))
            return this
        }

        fun offlinePFICheck(callback: (SourceResponse) -> Unit): Builder {
            queries.add(Query.PFIOfflineCheck(context, callback))
            return this
        }

        /**
         * toList() copies the queries, so calls made on the Builder after build() do not reach
         * this pipe.
         */
        fun build(): LiveData<SourceResponse> = AppPipe(owner, queries.toList()).run()
    }

    private fun run(): LiveData<SourceResponse> {
        val source = MutableLiveData<SourceResponse>()
        // One query after another, in the order given; the first answer that is not organic ends the pipe
        val pipe = Observable.fromIterable(queries)
                .concatMapSingle { query ->
                    answer(query)
                            .subscribeOn(Schedulers.io())
                            .onErrorReturn { SourceResponse(Error = it.toString()) }
                            .observeOn(Schedulers.from(ContextCompat.getMainExecutor(query.context))) // callbacks may touch views
                            .doOnSuccess { query.callback(it) }
                }
                .filter { it.Error == null && it.isOrganic != true && it.utm_source != "organic" && it.utm_source.isNotEmpty() }
                .first(SourceResponse.organic())
                .subscribe { it -> source.postValue(it) }
        // Disposing on ON_DESTROY stops pending checks, and their callbacks, once the owner is
        // gone.
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) pipe.dispose()
        })
        // postValue delivers the value later on the main thread, so callers must observe it rather
        // than read it at once.
        return source
    }

    /**
     * Each query kind maps to one Single. The two server checks send the app's package name and
     * the device id, while the offline check asks only the package manager.
     */
    private fun answer(query: Query): Single<SourceResponse> = when (query) {
        is Query.KeyAppCheck -> APIBase.getKeyAppApi()
                .getSource(query.context.packageName, query.idfa, KEYAPP_API_KEY)
                .standingAs(SourceResponse.keyapp())
        is Query.PFIOnlineCheck -> APIBase.getPfiApi()
                .getSource(query.context.packageName, query.idfa)
                .standingAs(SourceResponse.pfi())
        is Query.PFIOfflineCheck -> Single.fromCallable {
            val installer = query.context.packageManager.getInstallerPackageName(query.context.packageName)
            // A null installer and Google Play both count as organic; any other installer counts
            // as the pfi source.
            if (installer != null && installer != GOOGLE_PLAY) SourceResponse.pfi() else SourceResponse.organic()
        }
    }

    // A server's non-organic answer without a utm_source stands as that server's own source
    private fun Single<SourceResponse>.standingAs(source: SourceResponse) =
            map { if (it.isOrganic == false && it.utm_source.isEmpty()) source else it }
}
