/*
 * Renders the first checkout step as a Compose column: where to buy, optional priority for a
 * preferred driver, a button to pick a driver, and a fixed delivery fee note. Plain values decide
 * which sections appear, while the MutableState holders are shared with the caller. Buttons and
 * the checkbox write into those holders, so the caller sees the change and recomposes with fresh
 * values.
 */
package com.jalritec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalritec.app.data.Point
import com.jalritec.app.data.PreferredDriver
import com.jalritec.app.domain.money

/**
 * The nullable values choose which sections render, and the MutableState fields are the only state
 * this class changes.
 */
internal class CheckoutStepCardContent(
  private val assignedStoreId: Long?,
  private val assignedStoreName: String?,
  private val chooseStoreState: MutableState<Boolean>,
  private val purchaseReferenceState: MutableState<String>,
  private val preferredId: Long?,
  private val selected: PreferredDriver?,
  private val token: String?,
  private val choosingDriverState: MutableState<Boolean>,
  private val fixedDelivery: Long?,
  private val fromState: MutableState<Point?>,
  private val givePriorityState: MutableState<Boolean>
) {
  @Composable
  fun ColumnScope.Content() {
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
// With a store already assigned there is no store toggle; the fallback label covers a null name.
if (assignedStoreId != null) {
  Text("1. Establecimiento de compra", style = MaterialTheme.typography.titleMedium)
  Text(assignedStoreName ?: "Establecimiento asignado")
  Text("El envío se calcula desde este establecimiento hasta tu dirección, contando ida y vuelta.", style = MaterialTheme.typography.bodySmall)
} else {
  Text("1. Dónde comprar · opcional", style = MaterialTheme.typography.titleMedium)
  Text("Si no eliges una tienda, el repartidor comprará en un comercio local y se aplicará el envío estándar. Con una tienda marcada, el envío por kilómetro incluye ida y vuelta cuando esa tarifa está activa.", style = MaterialTheme.typography.bodySmall)
  // Keyed on the two holders, so the toggle lambda is rebuilt only when one of those holder
  // objects is replaced.
  val toggleStoreChoice = remember(chooseStoreState, purchaseReferenceState) { {
    chooseStoreState.value = !chooseStoreState.value
    // Turning the store choice off clears the chosen store and its reference.
    if (!chooseStoreState.value) {
      fromState.value = null
      purchaseReferenceState.value = ""
    }
  } }
  // The label follows the toggled value: true shows "Quitar tienda", false shows "Elegir tienda".
  TextButton(onClick = toggleStoreChoice) { Text(if (chooseStoreState.value) "Quitar tienda" else "Elegir tienda") }
}
// The priority row shows only when a preferred driver id exists, even if selected is null.
if (preferredId != null) {
  val name = selected?.name
  Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
    val givePriority = givePriorityState.value
    // The checkbox passes its new checked value straight into the shared holder.
    val toggleGivePriority = remember(givePriorityState) { { checked: Boolean ->
      givePriorityState.value = checked
    } }
    Checkbox(givePriority, toggleGivePriority)
    Text(if (name != null) "Dar prioridad a $name" else "Dar prioridad al repartidor de este pedido")
  }
  if (selected != null) PreferredDriverCard(selected)
}
// A non-null token is required to offer picking a driver; the label depends on whether one is
// preferred.
if (token != null) {
  val chooseAnotherDriver = remember(choosingDriverState) { {
    choosingDriverState.value = true
  } }
  TextButton(onClick = chooseAnotherDriver) { Text(if (preferredId != null) "Cambiar repartidor" else "Elegir repartidor") }
}
if (fixedDelivery != null) {
  // The fee is shown through money().
  Text("Envío con tarifa fija · ${money(fixedDelivery)}. Si acepta otro repartidor, el importe se mantiene.", style = MaterialTheme.typography.bodySmall)
}
    }
  }
}
