package com.jalritec.app

import com.jalritec.app.data.DriverOffer

// Passes the selected offer's id on to the route page's selection callback.
private fun routePageSelect(select: (String) -> Unit, offer: DriverOffer) { select(offer.id) }
