/*
 * The backend's base URL, read in one place: the Java system property `jalritec.api` when set
 * (runs and tests here), else the production address.
 */
package com.jalritec.app.data

/** Base URL of the backend, ending in `/api/v1/`. */
val apiBaseUrl: String
    get() = System.getProperty("jalritec.api") ?: "https://jalritec.tlencloud.com/api/v1/"
