/*
 * Yields a lazy-list item that shows pagination for the current page number and flags a following
 * page when next is non-null. It also passes a setter, remembered per state, that writes the
 * chosen page back.
 */
package com.jalritec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jalritec.app.data.Page
import com.jalritec.app.data.Product

internal fun PaginationItem(current: Page<Product>, pageState: MutableIntState): @Composable LazyItemScope.() -> Unit = {
    PrivatePagination(pageState.intValue, current.next != null, remember(pageState) { { page: Int -> pageState.intValue = page } })
}

/**
 * Previous and next buttons around the page number; previous is off on page 1 and next when no
 * following page exists.
 */
@Composable
fun PrivatePagination(page: Int, hasNext: Boolean, select: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        TextButton(onClick = { select(page - 1) }, enabled = page > 1) { Text("Anterior") }
        Text("Página $page")
        TextButton(onClick = { select(page + 1) }, enabled = hasNext) { Text("Siguiente") }
    }
}
