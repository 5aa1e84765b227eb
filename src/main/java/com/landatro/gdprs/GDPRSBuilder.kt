/*
 * Keeps the settings for a web screen in one process-wide object: chained calls store an app
 * intent, a URL and a loader type, and build hands them to WebViewActivity as intent extras, then
 * closes the calling activity. An optional string callback set through sendEvent receives whatever
 * setMessage forwards; it is held only here, not in the intent.
 */
package com.landatro.gdprs

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.ma.loader.Loader
import com.landatro.gdprs.ui.WebViewActivity

object GDPRSBuilder {
    var appIntent: Intent? = null
        private set
    var url: String? = null
        private set
    var loader: Loader.Type? = null
        private set

    private var sendEventFun: ((String) -> Unit)? = null

    fun sendEvent(function: ((String) -> Unit)? = null): GDPRSBuilder {
        sendEventFun = function
        return this
    }

    fun setMessage(string: String){
        // Messages are dropped silently until sendEvent has stored a function, or after it was
        // reset to null.
        sendEventFun?.invoke(string)
    }

    fun init(
        intentApp: Intent,
        url: String
    ): GDPRSBuilder {
        appIntent = intentApp
        this.url = url
        return this
    }

    fun setLoader(
        loader: Loader.Type
    ): GDPRSBuilder {
        this.loader = loader
        return this
    }

    fun build(activity: AppCompatActivity) {
        // The settings go in the intent too: the system keeps it when it restores the screen in a new process
        activity.startActivity(Intent(activity, WebViewActivity::class.java)
            .putExtra("appIntent", appIntent).putExtra("url", url).putExtra("loader", loader))
        // Finishing the caller takes it off the back stack, so Back from the web screen does not
        // return to it.
        activity.finish()
    }
}
