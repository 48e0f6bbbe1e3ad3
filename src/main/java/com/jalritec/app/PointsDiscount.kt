/*
 * Pairs a count of points with the discount amount they are worth.
 */
package com.jalritec.app

data class PointsDiscount(val points: Long, val amount: Long)
