package com.jalritec.app.data

/** A catalog category option: id and name. */
data class CategoryOption(val id: Int, val name: String)
