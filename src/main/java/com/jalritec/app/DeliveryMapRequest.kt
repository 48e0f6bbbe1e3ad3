package com.jalritec.app

import com.jalritec.app.data.Point

/** A request to the map screen: [initial] is the starting point, if any, and [select] receives
 *  the chosen coordinates. */
class DeliveryMapRequest(val initial: Point?, val select: (Double, Double) -> Unit)
