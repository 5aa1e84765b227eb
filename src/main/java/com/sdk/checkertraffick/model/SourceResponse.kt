/*
 * Carries the UTM attribution fields of a source lookup, parcelable so Android can pass it between
 * components.
 */
package com.sdk.checkertraffick.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Each field has a default: utm_source falls back to an empty string, every other field to null.
 */
@Parcelize
data class SourceResponse(val utm_source: String = "",
                          val utm_medium: String? = null,
                          val utm_campaign: String? = null,
                          val utm_store: String? = null,
                          val utm_date: String? = null,
                          val utm_package: String? = null,
                          val utm_term: String? = null,
                          val isOrganic: Boolean? = null,
                          val Error: String? = null) : Parcelable {
    /**
     * Factories that set only utm_source, for example organic() gives utm_source "organic" with
     * every other field null.
     */
    companion object {
        fun keyapp() =
                SourceResponse(utm_source = "keyapp")

        fun pfi() =
                SourceResponse(utm_source = "pfi")

        fun organic() =
                SourceResponse(utm_source = "organic")
    }
}
