/*
 * Builds one product card's content as a lambda over a column scope. It lays out a row with the
 * photo, name, price and code info, then a minus button, the current count and a plus button. Both
 * button handlers receive the shared marks state along with the count and key.
 */
package com.jalritec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalritec.app.data.Product
import com.jalritec.app.domain.money

internal fun ProductCardContent(
    product: Product,
    count: Int,
    key: Product,
    marks: MutableState<Map<Product, Int>>,
): @Composable ColumnScope.() -> Unit = {
    Row(Modifier.padding(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        ProductPhoto(product, null, Modifier.size(54.dp))
        Column(Modifier.weight(1f)) {
            Text(product.name, fontWeight = FontWeight.Bold)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows the reference price and falls back to the estimated one when the reference
                // is null.
                Text(money(product.reference ?: product.estimated), Modifier.weight(1f))
                ProductCodeInfo(product)
            }
        }
        // Each handler is remembered per count and key, so a count change builds a fresh one.
        // Minus is enabled only above zero. Plus, below, stays enabled while the count is under
        // 50; at count 0 it is enabled only while marks holds fewer than 30 entries, so 30 entries
        // disables it.
        TextButton(onClick = remember(count, key) { IncrementAction(count, key, marks) }, enabled = count > 0, content = minusLabel)
        Text(count.toString())
        // Caps the amount per product and the number of distinct marked products
        TextButton(onClick = remember(key, count) { DecrementAction(key, count, marks) }, enabled = count < 50 && (count > 0 || marks.value.size < 30), content = plusLabel)
    }
}
