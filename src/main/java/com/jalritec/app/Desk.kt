/*
 * Lists the business-side sections in declaration order, each with a Spanish label and a short
 * symbol.
 */
package com.jalritec.app

enum class Desk(val label: String, val symbol: String) {
    Home("Inicio", "⌂"),
    Orders("Pedidos", "▤"),
    Products("Productos", "▣"),
    Inventory("Inventario", "▥"),
    Delivery("Repartidores", "↗"),
    Stats("Estadísticas", "▮"),
    Profile("Mi negocio", "◉"),
    Location("Ubicación", "⌖"),
    Share("Compartir tienda", "◇"),
    More("Más", "···"),
}
