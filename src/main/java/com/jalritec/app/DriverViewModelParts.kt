/*
 * A driver action that the shopping list calls on the view model and that it does not hold:
 * marking a shopping item as in the cart, kept in the saved checklist of that list.
 */
package com.jalritec.app

internal fun TlenViewModel.setDriverItemInCart(accessToken: String?, itemId: Long, inCart: Boolean) {
    val list = driverShoppingList?.takeIf { it.accessToken == accessToken } ?: return
    val current = checkedShoppingItems(list)
    saveShoppingChecklist(list, if (inCart) current + itemId else current - itemId)
}
