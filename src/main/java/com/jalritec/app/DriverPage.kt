/*
 * Driver app pages, each paired with its Spanish navigation label.
 */
package com.jalritec.app

enum class DriverPage(val label: String) { Orders("Inicio"), Map("En ruta"), Earnings("Mis ganancias"), Settings("Mi perfil") }
