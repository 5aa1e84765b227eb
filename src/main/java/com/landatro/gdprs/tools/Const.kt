/*
 * Holds the log tag shared by the library's classes.
 */
package com.landatro.gdprs.tools

const val GDPRS_TAG = "GDPRS_LIB"
