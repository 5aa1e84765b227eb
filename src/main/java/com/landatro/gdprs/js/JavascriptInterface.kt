/*
 * Forwards each JavaScript call from the page straight to the same-named method of the callback.
 * The methods are open so a subclass can intercept them.
 */
package com.landatro.gdprs.js

open class JavascriptInterface(var callback: GdprsCallback) {

    /**
     * Only members with this annotation can be called from page script.
     */
    @android.webkit.JavascriptInterface
    open fun acceptGDPR() {
        callback.acceptGDPR()
    }

    @android.webkit.JavascriptInterface
    open fun declineGDPR() {
        callback.declineGDPR()
    }

    @android.webkit.JavascriptInterface
    open fun didShowAdv() {
        callback.didShowAdv()
    }


    @android.webkit.JavascriptInterface
    open fun didShowGDPR() {
        callback.didShowGDPR()
    }
}
