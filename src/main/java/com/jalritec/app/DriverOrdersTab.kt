/*
 * Tabs of the driver order list, each with its Spanish label.
 */
package com.jalritec.app

enum class DriverOrdersTab(val label: String) { Available("Disponibles"), Active("En ruta"), History("Historial") }
