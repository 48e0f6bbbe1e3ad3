/*
 * Shows a driver's earnings analytics: a balance card fed by a lifecycle-aware loader, a period
 * selector with preset chips or a two-step exact date range, and result cards built from a
 * DriverActivity. DriverAnalyticsPanel owns the period state and reloads through one
 * LaunchedEffect keyed on the token, the preset, the exact dates and a refresh counter. Every
 * control that changes the period or asks for a retry bumps that counter. Results flow down to
 * DriverActivityResults, which renders totals, billing, cash, projection, a paged trip list and a
 * per-day breakdown. Dates travel as yyyy-MM-dd strings and are reformatted only for display.
 */
package com.jalritec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.jalritec.app.data.DriverActivity
import com.jalritec.app.data.DriverBilling
import com.jalritec.app.domain.money
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.jalritec.app.data.DriverTripEarnings
import retrofit2.HttpException

/**
 * Returns the latest balance for the token, starting from a default DriverBalanceDisplay; a null
 * token leaves it at that default and no load runs.
 */
@Composable
fun rememberDriverBalance(vm: TlenViewModel, token: String?): DriverBalanceDisplay {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the token so switching accounts drops the previous account's balance instead of
    // showing it under the new one.
    val balance = remember(token) { mutableStateOf(DriverBalanceDisplay()) }
    // The lifecycle is a key too, so a new owner restarts the collection rather than leaving it
    // bound to the old one.
    LaunchedEffect(token, lifecycleOwner.lifecycle) {
        val currentToken = token ?: return@LaunchedEffect
        // repeatOnLifecycle runs the block each time the lifecycle reaches STARTED and cancels it
        // when it drops below, so loading stops in the background and starts again on return.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Each result from loadDriverBalance is written into the state through this callback,
            // which recomposes whoever read balance.value.
            loadDriverBalance(vm, currentToken) { balance.value = it }
        }
    }
    // Reading the state here subscribes the calling composable to every later update.
    return balance.value
}

@Composable
fun DriverBalanceCard(balance: DriverBalanceDisplay) {
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = colors.primaryContainer,
        contentColor = colors.onPrimaryContainer,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text("Monto a pagar a JalriTec", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(
                text = when {
                    // The order matters: an amount always wins, so a stale balance that still has
                    // cents shows the amount; stale without cents reads as unavailable, and
                    // anything else means the first load is still running.
                    balance.cents != null -> money(balance.cents)
                    balance.stale -> "Saldo no disponible"
                    else -> "Consultando saldo…"
                },
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Black,
            )
            // The subtitle marks the figure as the last queried value only when it is stale and an
            // amount exists.
            Text(
                text = if (balance.stale && balance.cents != null) "Último saldo consultado" else "Pendiente acumulado de todos los viajes",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Holds the period selection in saveable state, loads analytics whenever it changes, and shows
 * results, an error with retry, or a progress bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DriverAnalyticsPanel(vm: TlenViewModel, token: String) {
    // Starts at 7, so the "Semana" chip is selected on first show; saveable state survives
    // configuration changes.
    val presetDays = rememberSaveable { mutableIntStateOf(7) }
    // A non-null exactFrom switches the panel from preset mode to exact-range mode.
    val exactFrom = rememberSaveable { mutableStateOf<String?>(null) }
    val exactTo = rememberSaveable { mutableStateOf<String?>(null) }
    // Holds the chosen start date between the two picker steps; null means the dialog is on the
    // start-date step.
    val pendingFrom = rememberSaveable { mutableStateOf<String?>(null) }
    val picker = rememberSaveable { mutableStateOf(false) }
    // Exists only to re-key the effect, so re-tapping the selected chip, retrying or applying the
    // same range still reloads.
    val refresh = remember { mutableIntStateOf(0) }
    // Result and error are keyed on the token so a token change clears both.
    val analytics = remember(token) { mutableStateOf<DriverActivity?>(null) }
    val error = remember(token) { mutableStateOf<String?>(null) }

    // Any key change cancels the running load and starts a new one; a chip tap changes several
    // keys at once but causes a single restart.
    LaunchedEffect(token, presetDays.intValue, exactFrom.value, exactTo.value, refresh.intValue) {
        // Clearing first makes the panel show the progress bar while the new period loads.
        analytics.value = null
        error.value = null
        try {
            // Days are sent only in preset mode: with preset 30 and no exact range the call gets
            // 30, null, null; after a range is chosen it gets null, from, to.
            analytics.value = vm.driverAnalytics(presetDays.intValue.takeIf { exactFrom.value == null }, exactFrom.value, exactTo.value)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a superseded load stops quietly instead of being caught
            // below and shown as an error.
            throw e
        } catch (e: HttpException) {
            // HTTP 422 gets the range-rule message; every other HTTP code falls back to the
            // generic one.
            error.value = if (e.code() == 422) {
                "Elige hasta 92 días y una fecha final que no pase de hoy."
            } else {
                "No se pudieron consultar los ingresos."
            }
        } catch (e: Exception) {
            // Any other failure, such as a network error, gets the generic message.
            error.value = "No se pudieron consultar los ingresos."
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top,
    ) {
        listOf(1 to "Hoy", 7 to "Semana", 30 to "Mes").forEach { (days, label) ->
            val selected = exactFrom.value == null && presetDays.intValue == days
            // A chip shows as selected only in preset mode; tapping it clears any exact range and
            // bumps refresh, so tapping the chip already selected still reloads.
            FilterChip(
                selected = selected,
                onClick = {
                    presetDays.intValue = days
                    exactFrom.value = null
                    exactTo.value = null
                    refresh.intValue += 1
                },
                label = { Text(label) },
                modifier = Modifier.weight(1f),
            )
        }
    }
    // Clearing pendingFrom before opening makes the dialog always start at the start-date step.
    OutlinedButton(
        onClick = {
            pendingFrom.value = null
            picker.value = true
        },
    ) {
        Text("Elegir rango exacto")
    }

    // Copied into a local so the null check smart-casts for the call below.
    val current = analytics.value
    // Results take precedence over an error, and the progress bar shows only when neither is set.
    if (current != null) {
        DriverActivityResults(activity = current, vm = vm) { refresh.intValue += 1 }
    } else if (error.value != null) {
        // The state is read again here, so requireNotNull supplies the non-null type the null
        // check above can't carry over.
        Text(requireNotNull(error.value), color = MaterialTheme.colorScheme.error)
        TextButton(onClick = { refresh.intValue += 1 }) { Text("Reintentar") }
    } else {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    if (picker.value) {
        // Keying on pendingFrom rebuilds the dialog content once a start date is confirmed, so the
        // end-date step gets a fresh picker state with nothing selected.
        key(pendingFrom.value) {
            val dateState = rememberDatePickerState()
            // Captured for this composition: null means this dialog instance is step one.
            val from = pendingFrom.value
            // Confirm is enabled only after a date is picked; the picked millis are formatted in
            // UTC as yyyy-MM-dd because the picker's selection is a UTC day, so the string matches
            // the tapped date whatever the device zone.
            DatePickerDialog(
                onDismissRequest = { picker.value = false },
                confirmButton = {
                    TextButton(
                        enabled = dateState.selectedDateMillis != null,
                        onClick = {
                            val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
                            formatter.timeZone = TimeZone.getTimeZone("UTC")
                            val selected = formatter.format(Date(requireNotNull(dateState.selectedDateMillis)))
                            if (from == null) {
                                // Step one only stores the start date; the dialog stays open and
                                // the key above switches it to the end-date step.
                                pendingFrom.value = selected
                            } else {
                                // Step two commits both dates, which switches the effect to exact
                                // mode.
                                exactFrom.value = from
                                exactTo.value = selected
                                picker.value = false
                                // The bump forces a reload even when the applied range equals the
                                // previous one and no other key changed.
                                refresh.intValue += 1
                            }
                        },
                    ) { Text(if (from == null) "Continuar" else "Aplicar") }
                },
                dismissButton = { TextButton(onClick = { picker.value = false }) { Text("Cancelar") } },
            ) {
                // The title follows the step, and with the mode toggle hidden only the calendar
                // input is offered.
                DatePicker(
                    state = dateState,
                    title = { Text(if (from == null) "Seleccionar fecha inicial" else "Seleccionar fecha final", modifier = Modifier.padding(start = 24.dp, top = 24.dp)) },
                    showModeToggle = false,
                )
            }
        }
    }
}

/**
 * Shows the driver's plan status and current commission; refresh is the panel's reload callback.
 */
@Composable
private fun DriverBillingCard(billing: DriverBilling, refresh: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    val plan = billing.plan
    // Basis points become a percent string by using scale 2: 1250 gives 12.50 and then "12.5", and
    // 1500 gives 15.00 and then "15" because toPlainString avoids the exponent form.
    val rate = BigDecimal.valueOf(billing.commissionBasisPoints.toLong(), 2).stripTrailingZeros().toPlainString()
    // Any unrecognised or absent source is shown as the global rate.
    val origin = when (billing.commissionSource) {
        "driver" -> "Tarifa individual"
        "vehicle" -> "Tarifa por vehículo"
        "plan" -> "Exención por plan al día"
        else -> "Tarifa global"
    }
    OutlinedCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Mi plan y comisión", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            if (plan == null) {
                Text("Sin plan asignado", color = colors.onSurfaceVariant)
            } else {
                // Any status other than current or overdue is shown as pending payment.
                val (status, statusColor) = when (plan.status) {
                    "current" -> "Al día" to colors.primary
                    "overdue" -> "Vencido" to colors.error
                    else -> "Pago pendiente" to colors.tertiary
                }
                Text(plan.name, fontWeight = FontWeight.SemiBold)
                Text(status, fontWeight = FontWeight.Bold, color = statusColor)
                // A null price reads as unconfigured; the cycle is appended after a separator only
                // when present.
                Text(plan.price?.let { "Cuota · ${money(it)}${plan.cycle?.let { cycle -> " · $cycle" }.orEmpty()}" } ?: "Cuota sin configurar")
                // The next due date is preferred over paidThrough; with neither, a not-configured
                // note is shown.
                when {
                    plan.nextDue != null -> Text("Próximo vencimiento · ${plan.nextDue.displayDate()}")
                    plan.paidThrough != null -> Text("Vigente hasta · ${plan.paidThrough.displayDate()}")
                    else -> Text("Fecha de pago pendiente de configurar", color = colors.onSurfaceVariant)
                }
            }
            HorizontalDivider()
            Text(
                "Comisión actual · $rate %",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "$origin · se aplica al importe del envío de los pedidos nuevos.",
                style = MaterialTheme.typography.bodySmall,
                color = colors.onSurfaceVariant,
            )
            // Reloads the whole activity through the panel's counter, not just this card.
            TextButton(onClick = refresh) { Text("Actualizar información") }
        }
    }
}

/**
 * Emits its cards one after another into the caller's layout instead of wrapping them in one
 * container.
 */
@Composable
private fun DriverActivityResults(activity: DriverActivity, vm: TlenViewModel, refresh: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    val totals = activity.totals
    OutlinedCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            Text("${activity.from.displayDate()} al ${activity.to.displayDate()}", color = colors.onSurfaceVariant)
            Text(money(totals.earnings), style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Black)
            HorizontalDivider()
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text("Entregas completadas")
                Text(totals.trips.toString(), fontWeight = FontWeight.Bold)
            }
        }
    }

    // The billing card appears only when the response includes billing.
    activity.billing?.let { DriverBillingCard(it, refresh) }
    // The cash card is hidden when both platform amounts are zero or below.
    if (totals.platformPending > 0 || totals.platformReceived > 0) {
        OutlinedCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
            Column(modifier = Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Efectivo de JalriTec en este período", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text("A entregar · ${money(totals.platformPending)}", color = colors.primary, fontWeight = FontWeight.Bold)
                Text("Entregado · ${money(totals.platformReceived)}")
            }
        }
    }

    // The projection figures arrive precomputed in totals; this card only formats them.
    OutlinedCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
        Column(modifier = Modifier.fillMaxWidth().padding(15.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Proyección a 30 días", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text("${money(totals.projectedEarnings)} · ${totals.projectedTrips} viajes", color = colors.primary, fontWeight = FontWeight.Black)
            Text(
                "Promedio diario de ${money(totals.dailyAverage)} en el período. Es una estimación.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // DriverTripList remembers its pages without keys, so keying on the range gives each new
    // period a fresh list and page counter.
    key(activity.from, activity.to) {
        DriverTripList(activity = activity, vm = vm)
    }

    OutlinedCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
        Column(modifier = Modifier.fillMaxWidth().padding(15.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Text("Desglose por día", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // The maximum is clamped to at least 1 to avoid dividing by zero: days with 0, 3 and 6
            // trips give max 6 and a bar of 0.5 for the 3-trip day; all-zero days give max 1 and
            // draw no bars.
            val maxTrips = activity.days.maxOfOrNull { it.trips }?.coerceAtLeast(1) ?: 1
            // Days are listed in the reverse of the order the response gives them.
            activity.days.asReversed().forEach { day ->
                HorizontalDivider()
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                ) {
                    Text(day.date.displayDate(), style = MaterialTheme.typography.bodySmall)
                    // Uses the singular only for exactly one trip.
                    Text(
                        if (day.trips == 1) "1 viaje" else "${day.trips} viajes",
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                    )
                    Text(money(day.earnings), color = colors.primary)
                }
                // Days without trips get no bar.
                if (day.trips > 0) {
                    LinearProgressIndicator(
                        progress = { day.trips.toFloat() / maxTrips },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

/**
 * Starts from the first page embedded in the activity and appends later pages on demand; the page
 * counter starts at 1 for that embedded page.
 */
@Composable
private fun DriverTripList(activity: DriverActivity, vm: TlenViewModel) {
    // Null trip details are treated as an empty list.
    val trips = remember { mutableStateOf(activity.tripDetails.orEmpty()) }
    val hasMore = remember { mutableStateOf(activity.hasMoreTrips) }
    val page = remember { mutableIntStateOf(1) }
    val loading = remember { mutableStateOf(false) }
    val loadFailed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val colors = MaterialTheme.colorScheme

    Text("Ganancia por viaje", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    // The empty message can appear together with the load-more button if hasMoreTrips is set.
    if (trips.value.isEmpty()) {
        Text("Aún no hay viajes completados en este período.", color = colors.onSurfaceVariant)
    }
    trips.value.forEach { trip ->
        OutlinedCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
            Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // Shows only the first eight characters of the id, uppercased.
                Text("Pedido #${trip.id.take(8).uppercase()}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text("${trip.date.displayDate()} · ${trip.time}", color = colors.onSurfaceVariant)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text("Ganancia")
                    Text(money(trip.earnings), color = colors.primary, fontWeight = FontWeight.Black)
                }
                Text(
                    "Envío ${money(trip.delivery)} · Propina ${money(trip.tip)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.onSurfaceVariant,
                )
                // The commission line appears only for a positive fee.
                if (trip.driverFee > 0) {
                    Text("Comisión del envío · ${money(trip.driverFee)}", style = MaterialTheme.typography.bodySmall, color = colors.onSurfaceVariant)
                }
                // platformReceived chooses between the delivered and still-to-deliver labels.
                if (trip.platformDue > 0) {
                    Text(
                        "${if (trip.platformReceived) "Entregado a JalriTec" else "A entregar a JalriTec"} · ${money(trip.platformDue)}",
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }

    if (loading.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    // The failure note stays visible until the next attempt clears it.
    if (loadFailed.value) Text("No se pudieron cargar más viajes.", color = colors.error)
    if (hasMore.value) {
        // Disabled while loading, so repeated taps can't start overlapping page loads.
        OutlinedButton(
            enabled = !loading.value,
            onClick = {
                loading.value = true
                loadFailed.value = false
                scope.launch {
                    // The page counter, list and flags are handed over as state holders, and the
                    // callback lets loadMoreDriverTrips reset the loading flag; the scope is tied
                    // to this composition, so leaving it cancels the load.
                    loadMoreDriverTrips(vm, activity, page, trips, hasMore, loadFailed) { loading.value = it }
                }
            },
        ) { Text("Cargar más viajes") }
    }
}

/**
 * Reverses the dash-separated parts, turning yyyy-MM-dd into dd/MM/yyyy; a string without dashes
 * comes back unchanged.
 */
private fun String.displayDate(): String = split('-').asReversed().joinToString("/")

/**
 * Publishes the balance every 30 s while it runs; a failed read keeps the last amount and marks it
 * stale.
 */
suspend fun loadDriverBalance(vm: TlenViewModel, token: String, publish: (DriverBalanceDisplay) -> Unit) {
    var last = DriverBalanceDisplay()
    while (true) {
        last = try {
            DriverBalanceDisplay(vm.driverBalance(token))
        } catch (e: CancellationException) { throw e } catch (_: Exception) {
            last.copy(stale = true)
        }
        publish(last)
        delay(30_000L)
    }
}

/** Appends the next page of trips of the same range; a failure sets loadFailed. */
suspend fun loadMoreDriverTrips(
    vm: TlenViewModel,
    activity: DriverActivity,
    page: MutableIntState,
    trips: MutableState<List<DriverTripEarnings>>,
    hasMore: MutableState<Boolean>,
    loadFailed: MutableState<Boolean>,
    setLoading: (Boolean) -> Unit,
) {
    try {
        val next = vm.driverAnalytics(null, activity.from, activity.to, page.intValue + 1)
        trips.value = trips.value + next.tripDetails.orEmpty()
        hasMore.value = next.hasMoreTrips
        page.intValue += 1
    } catch (e: CancellationException) { throw e } catch (_: Exception) {
        loadFailed.value = true
    } finally {
        setLoading(false)
    }
}
