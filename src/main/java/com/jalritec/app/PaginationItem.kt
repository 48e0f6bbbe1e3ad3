/*
 * Yields a lazy-list item that shows pagination for the current page number and flags a following
 * page when next is non-null. It also passes a setter, remembered per state, that writes the
 * chosen page back.
 */
package com.jalritec.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import com.jalritec.app.data.Page
import com.jalritec.app.data.Product

internal fun PaginationItem(current: Page<Product>, pageState: MutableIntState): @Composable LazyItemScope.() -> Unit = {
    PrivatePagination(pageState.intValue, current.next != null, remember(pageState) { { page: Int -> pageState.intValue = page } })
}
