/*
 * Declares the four events a consent page can report back to the app.
 */
package com.landatro.gdprs.js

interface GdprsCallback {

    fun acceptGDPR()

    fun declineGDPR()

    fun didShowAdv()

    fun didShowGDPR()
}
