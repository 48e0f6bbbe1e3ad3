/*
 * Both public lookups go through one private geocoder call: reverse passes only a point, and
 * search passes text plus an optional point that narrows the search box. Each platform Address is
 * flattened into one comma-joined line by the label extension. On API 33 and above the listener
 * geocoder is awaited for at most five seconds, and older devices run the blocking call on the IO
 * dispatcher. Both paths end in a list that is empty rather than null.
 */
package com.jalritec.app

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import com.jalritec.app.data.Point
import java.io.IOException
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Turns coordinates into a readable address and search text into nearby points,
 * using the platform geocoder with a timeout on newer devices.
 */
internal object AddressLookup {
    /**
     * Returns the first address that yields a non-blank label; the empty label of the temporary
     * point is never shown, since only its coordinates are used.
     */
    suspend fun reverse(context: Context, lat: Double, lon: Double): String? =
        lookup(context, query = null, nearby = Point("", lat, lon)).firstNotNullOfOrNull { it.label() }

    /**
     * Addresses without coordinates are dropped and duplicate labels are removed, so up to five
     * geocoder hits become at most four distinct points.
     */
    suspend fun search(context: Context, query: String, nearby: Point?): List<Point> =
        lookup(context, query, nearby)
            .filter { it.hasLatitude() && it.hasLongitude() }
            .mapNotNull { address -> address.label()?.let { Point(it, address.latitude, address.longitude) } }
            .distinctBy { it.label }
            .take(4)

    private fun Address.label(): String? {
        val street = listOfNotNull(thoroughfare, subThoroughfare).joinToString(" ")
        // Blank and repeated parts are removed, so a locality and subAdminArea with the same name
        // appear once; if every part is missing, the first full address line is used instead.
        val line = listOf(street, subLocality, locality, subAdminArea, adminArea).filterNotNull().filter(String::isNotBlank).distinct().joinToString(", ")
            .ifBlank { getAddressLine(0).orEmpty() }
        return line.trim().take(200).ifBlank { null }
    }

    /** Geocoder failures yield an empty list instead of an exception. */
    private suspend fun lookup(context: Context, query: String?, nearby: Point?): List<Address> {
        if (!Geocoder.isPresent()) return emptyList()
        val geocoder = Geocoder(context, Locale.forLanguageTag("es-DO"))
        // Search box: 0.25 degrees around the nearby point, or the Dominican Republic when there is none.
        val south = nearby?.let { (it.lat - 0.25).coerceIn(-90.0, 90.0) } ?: 17.4
        val west = nearby?.let { (it.lon - 0.25).coerceIn(-180.0, 180.0) } ?: -72.1
        val north = nearby?.let { (it.lat + 0.25).coerceIn(-90.0, 90.0) } ?: 20.2
        val east = nearby?.let { (it.lon + 0.25).coerceIn(-180.0, 180.0) } ?: -68.1
        return try {
            (if (Build.VERSION.SDK_INT >= 33) {
                withTimeoutOrNull(5_000) {
                    suspendCancellableCoroutine<List<Address>> { continuation ->
                        val listener = object : Geocoder.GeocodeListener {
                            override fun onGeocode(addresses: MutableList<Address>) {
                                // The isActive check keeps a late callback from resuming a
                                // continuation that the timeout has already cancelled.
                                if (continuation.isActive) continuation.resume(addresses)
                            }

                            override fun onError(errorMessage: String?) {
                                if (continuation.isActive) continuation.resume(emptyList())
                            }
                        }
                        when {
                            query != null -> geocoder.getFromLocationName(query, 5, south, west, north, east, listener)
                            nearby != null -> geocoder.getFromLocation(nearby.lat, nearby.lon, 3, listener)
                        }
                    }
                }
            } else withContext(Dispatchers.IO) {
                when {
                    query != null -> geocoder.getFromLocationName(query, 5, south, west, north, east)
                    else -> nearby?.let { geocoder.getFromLocation(it.lat, it.lon, 3) }
                }
            }).orEmpty()
        } catch (e: IOException) {
            emptyList()
        } catch (e: IllegalArgumentException) {
            emptyList()
        }
    }
}

/** The address label for a point, or an empty string when the geocoder finds none. */
suspend fun reverseGeocode(context: Context, lat: Double, lon: Double): String =
    AddressLookup.reverse(context, lat, lon).orEmpty()
