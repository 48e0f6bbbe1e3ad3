/*
 * Holds an update's version code, version name and apk value.
 */
package com.jalritec.app

internal data class AppUpdate(val code: Int, val name: String, val apk: String)
