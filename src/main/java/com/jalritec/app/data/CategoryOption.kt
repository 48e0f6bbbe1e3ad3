package com.jalritec.app.data

/** Opção de categoria do catálogo: id e nome. */
data class CategoryOption(val id: Int, val name: String)
