/*
 * Lists the admin screens in a fixed order, each paired with the Spanish title shown for it.
 */
package com.jalritec.app

enum class AdminSection(val title: String) {
    Home("Inicio"),
    Products("Productos"),
    Businesses("Negocios"),
    Drivers("Delivery"),
    Orders("Pedidos"),
    Payments("Pagos"),
    Users("Usuarios y ubicaciones"),
    Memberships("Membresías"),
    Commissions("Estadísticas de comisión"),
    Settings("Comisión y tarifas")
}
