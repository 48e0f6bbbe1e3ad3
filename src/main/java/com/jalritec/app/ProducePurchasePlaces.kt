/*
 * Runs the given loader for one point and publishes its outcome as the value of a Compose produced
 * state.
 */
package com.jalritec.app

import androidx.compose.runtime.ProduceStateScope
import com.jalritec.app.data.Point
import com.jalritec.app.data.PurchasePlace

internal suspend fun ProduceStateScope<Result<List<PurchasePlace>>>.producePurchasePlaces(
    load: suspend (Point) -> List<PurchasePlace>,
    location: Point,
) {
    // The state changes only once, after load finishes.
    value =
        contactResult {
            load(location)
        }
}
