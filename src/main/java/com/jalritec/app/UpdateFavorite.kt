/*
 * Adds or removes a product from the customer's favorites through the API, sending the token as a
 * Bearer authorization.
 */
package com.jalritec.app

import com.jalritec.app.data.Product

internal suspend fun updateFavorite(
    removing: Boolean,
    model: TlenViewModel,
    token: String,
    product: Product,
) {
    if (removing) model.api.removeCustomerFavorite("Bearer $token", product.id)
    else model.api.addCustomerFavorite("Bearer $token", product.id)
}
