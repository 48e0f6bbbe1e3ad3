/*
 * Wraps one AdminRules set together with its integer version number.
 */
package com.jalritec.app.data

data class AdminSettings(val version: Int, val rules: AdminRules)
