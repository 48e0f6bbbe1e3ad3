/*
 * Renders the home screen's category section inside a lazy-grid item: a header with a
 * "Más"/"Menos" toggle, then either a wrapping grid or one scrolling row of category tiles, and
 * below them a row of subcategory filter chips. The caller owns all state and passes it in:
 * expandCategoriesState picks the layout, activeRoot marks the root category that counts as
 * selected, and every tile or chip tap goes through selectCategory, which receives queryState and
 * selectedState. Each tile's name is looked up in allCategories by exact name to find its
 * CatalogCategory.
 */
package com.jalritec.app

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.jalritec.app.data.CatalogCategory

internal class HomeCategoryItemContent(
    private val categories: List<String>,
    private val categoryScroll: ScrollState,
    private val subcategories: List<CatalogCategory>,
    private val allCategories: List<CatalogCategory>,
    private val expandCategoriesState: MutableState<Boolean>,
    private val activeRoot: Long?,
    private val queryState: MutableState<String>,
    private val selectedState: MutableState<String>,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
            // The leading null entry is the tile without a category.
            val categoryList = listOf<String?>(null) + categories
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text("Categorías", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Black)
                // The toggle appears only when the list, including the leading null tile, has more
                // than three entries, that is, at least three named categories.
                if (categoryList.size > 3) {
                    TextButton(onClick = { expandCategoriesState.value = !expandCategoriesState.value }) {
                        Text(if (expandCategoriesState.value) "Menos" else "Más")
                    }
                }
            }
            if (expandCategoriesState.value) {
                BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                    val maxWidth = this@BoxWithConstraints.maxWidth
                    val gap = 8.dp
                    // Fits 88dp tiles with 8dp gaps into the width, clamped to 2..5 columns; at
                    // 360dp, (360+8)/(88+8) = 3.83, which truncates to 3.
                    val columns = ((maxWidth + gap) / (88.dp + gap)).toInt().coerceIn(2, 5)
                    // chunked makes rows of `columns` entries; only the last row can be shorter.
                    categoryList.chunked(columns).forEach { rowItems ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(gap),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            rowItems.forEach { category ->
                                val root = category?.let { name -> allCategories.firstOrNull { it.name == name } }
                                // A tile is highlighted when its name equals the selected value or
                                // when its matched root's id equals activeRoot, so a chosen
                                // subcategory still highlights its parent tile. A name with no
                                // entry in allCategories has a null root and matches by name
                                // alone.
                                val selected = selectedState.value == category || root?.id?.let { it == activeRoot } == true
                                CatalogCategoryTile(
                                    category,
                                    root,
                                    selected,
                                    Modifier.weight(1f),
                                    {
                                        selectCategory(queryState, selectedState, category)
                                    }
                                )
                            }
                            // Pads a short last row with weighted spacers so its tiles keep the
                            // width of a full row; with 7 entries in 3 columns, the last row gets
                            // 1 tile and 2 spacers.
                            repeat(columns - rowItems.size) {
                                Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
            } else {
                // The collapsed row scrolls with the caller's categoryScroll, so its position is
                // held outside this item rather than remembered here.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(categoryScroll),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    categoryList.forEach { category ->
                        val root = category?.let { name -> allCategories.firstOrNull { it.name == name } }
                        val selected = selectedState.value == category || root?.id?.let { it == activeRoot } == true
                        CatalogCategoryTile(
                            category,
                            root,
                            selected,
                            Modifier.width(95.dp),
                            {
                                selectCategory(queryState, selectedState, category)
                            }
                        )
                    }
                }
            }
            if (subcategories.isNotEmpty()) {
                // first throws NoSuchElementException when no entry's id equals activeRoot, so
                // non-empty subcategories require activeRoot to name an entry in allCategories.
                val selectedRoot = allCategories.first { it.id == activeRoot }
                Row(
                    modifier = Modifier
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    FilterChip(
                        selected = selectedState.value == selectedRoot.name,
                        onClick = { selectCategory(queryState, selectedState, selectedRoot.name) },
                        label = { Text("Todo", fontWeight = FontWeight.ExtraBold, maxLines = 1) }
                    )
                    subcategories.forEach { category ->
                        FilterChip(
                            selected = selectedState.value == category.name,
                            onClick = { selectCategory(queryState, selectedState, category.name) },
                            label = { Text(category.name, fontWeight = FontWeight.ExtraBold, maxLines = 1) },
                            leadingIcon = category.imageUrl?.let { {
                                AsyncImage(model = it, contentDescription = null, modifier = Modifier.size(18.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                            } }
                        )
                    }
                }
            }
        }
    }
}
