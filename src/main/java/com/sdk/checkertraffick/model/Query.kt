/*
 * Models a source lookup request as a closed set of variants, each holding an Android Context and
 * a callback that receives a SourceResponse.
 */
package com.sdk.checkertraffick.model

import android.content.Context

sealed class Query(
        open val context: Context,
        open val callback: (SourceResponse) -> Unit
) {
    class PFIOnlineCheck(
            override val context: Context,
            val idfa: String,
            override val callback: (SourceResponse) -> Unit
    ) :
            Query(context, callback)

    /**
     * Unlike the other two variants, this one carries no idfa, only the shared context and
     * callback.
     */
    class PFIOfflineCheck(
            override val context: Context,
            override val callback: (SourceResponse) -> Unit
    ) :
            Query(context, callback)

    class KeyAppCheck(
            override val context: Context,
            val idfa: String,
            override val callback: (SourceResponse) -> Unit
    ) :
            Query(context, callback)
}
