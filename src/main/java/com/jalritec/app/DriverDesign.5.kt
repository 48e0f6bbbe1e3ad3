package com.jalritec.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Public ink colour shared beyond this file; here it tints the bar's content and every unselected
 * icon and label.
 */
val DeliveryInk = Color(0xFF111D2B)
/**
 * Private background colour, used only as the bar's container.
 */
private val DeliveryPaper = Color(0xFFF6F8FC)

// Bottom navigation of the driver screens; the item index is passed to navigate.
@Composable
fun DriverNavigation(selected: Int, navigate: (Int) -> Unit) {
    // Icons pair with labels by position, so both lists must keep the same order and length; a
    // label without a matching icon makes icons[index] throw.
    val icons = listOf(Icons.Outlined.Home, Icons.Outlined.Place, Icons.Outlined.Star, Icons.Outlined.Person)
    NavigationBar(containerColor = DeliveryPaper, contentColor = DeliveryInk) {
        // The label's position is the item's index, so a selected value outside 0..3 highlights no
        // item, and each click reports that position to navigate.
        listOf("Inicio", "Mapa", "Ganancias", "Perfil").forEachIndexed { index, label ->
            NavigationBarItem(
                selected = selected == index,
                onClick = { navigate(index) },
                icon = { Icon(icons[index], contentDescription = null) },
                label = { Text(label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Color(0xFFBD4200),
                    selectedTextColor = Color(0xFF9C3700),
                    indicatorColor = Color(0xFFFFE6D3),
                    unselectedIconColor = DeliveryInk,
                    unselectedTextColor = DeliveryInk
                )
            )
        }
    }
}
