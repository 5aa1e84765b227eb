/*
 * Declares a module-internal log tag for the loader library.
 */
package com.ma.loader.tools

internal const val LOADER_TAG = "LOADER_LIB"
