/*
 * One row of the paged admin business list, with its location as a plain municipality string.
 */
package com.jalritec.app.data

data class AdminBusiness(val id: Long, val name: String, val category: String, val municipality: String, val active: Boolean)
