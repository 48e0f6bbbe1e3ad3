/*
 * Renders the rating and review interface in Compose: a gold star summary, a business review
 * panel, a dialog for rating an order and a driver identification card. Data comes from suspend
 * calls on TlenViewModel and reaches Compose state through produceState and LaunchedEffect, and a
 * refresh counter re-runs those loads after a save or a retry. The review dialog loads the current
 * rating each time it opens, prefills it, and saves through a suspend function passed in by the
 * caller. Failures other than cancellation become inline Spanish messages, while cancellations are
 * rethrown so that leaving composition stops the work.
 */
package com.jalritec.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.jalritec.app.data.BusinessReviewOrder
import com.jalritec.app.data.BusinessReviews
import com.jalritec.app.data.DriverIdentification
import com.jalritec.app.data.DriverProfile
import com.jalritec.app.data.OrderRating
import com.jalritec.app.data.RatingSummary
import com.jalritec.app.data.Review

import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Shared gold for filled stars and star counts in the panel and the dialog.
 */
val RatingGold = Color(0xFFE8AA16)

/**
 * A null average yields "Sin valoraciones". Otherwise the average is formatted with the es-DO
 * number format and the count is appended, so an average of 4.0 with 12 ratings gives "★ 4 / 5 ·
 * 12 valoraciones".
 */
fun RatingSummary.label(): String = average?.let { value ->
    "★ " + NumberFormat.getNumberInstance(Locale.forLanguageTag("es-DO"))
        .format(value) + " / 5 · $count valoraciones"
} ?: "Sin valoraciones"

/**
 * Shows a labelled gold star next to the summary text.
 */
@Composable
fun GoldRating(rating: RatingSummary) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        Text("★", color = RatingGold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.semantics { contentDescription = "Estrellas" })
        // The star is already drawn by the Text above, so the label's leading "★ " is stripped to
        // avoid showing it twice. "Sin valoraciones" has no such prefix and passes through
        // unchanged.
        Text(rating.label().removePrefix("★ "), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
    }
}

/**
 * Reviews reload whenever business or refresh changes. A new business starts from null, and a
 * failed refresh keeps the previous value. The order lookup sits inside key(business, token), so a
 * new business or session restarts it from null. It runs only with a token and clears orderFailed
 * before each attempt. The when picks the first match. An order id shows the review button, whose
 * save bumps refresh so that the reviews and the order both reload. A failure offers a retry. A
 * token with no order yet shows nothing while loading. Any other case, including a loaded order
 * without an id, shows the hint. Only the first comment is shown until the panel is expanded.
 */
@Composable
fun BusinessReviewPanel(business: Long, vm: TlenViewModel) { val token = vm.session?.token; var refresh by remember(business) { mutableIntStateOf(0) }; var expanded by remember(business) { mutableStateOf(false) }; val reviews by key(business) { produceState<BusinessReviews?>(null, refresh) { try { value = vm.storeReviews(business) } catch (e: CancellationException) { throw e } catch (e: Exception) { /* keep the last loaded reviews */ } } }; var orderFailed by remember(business, token) { mutableStateOf(false) }; val order by key(business, token) { produceState<BusinessReviewOrder?>(null, refresh) { if (token != null) { orderFailed = false; try { value = vm.storeReviewOrder(business, token) } catch (e: CancellationException) { throw e } catch (e: Exception) { orderFailed = true } } } }; val orderId = order?.orderId; OutlinedCard(Modifier.fillMaxWidth(), colors = CardDefaults.outlinedCardColors(MaterialTheme.colorScheme.surfaceContainerLow)) { Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text("Valoraciones del negocio", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium); reviews?.let { GoldRating(it.summary) }; when { orderId != null -> key(orderId, token) { ReviewOrderButton({ vm.orderRating(orderId) }, { review -> vm.rateOrder(orderId, review).also { refresh++ } }, "Escribir reseña") }; orderFailed -> TextButton({ refresh++ }) { Text("No se pudo consultar el pedido. Reintentar") }; token != null && order == null -> Unit; else -> Text("Puedes escribir una reseña después de recibir un pedido de este negocio.", style = MaterialTheme.typography.bodySmall) }; val comments = reviews?.comments.orEmpty(); if (comments.isNotEmpty()) { Text("Comentarios de clientes", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall); val shown = if (expanded) comments else comments.take(1); shown.forEach { HorizontalDivider(); Text("${it.stars} / 5 ★", color = RatingGold, fontWeight = FontWeight.Bold); it.comment?.let { text -> Text(text, style = MaterialTheme.typography.bodyMedium) } }; if (comments.size > 1) TextButton({ expanded = !expanded }) { Text(if (expanded) "Ocultar comentarios" else "Ver todos los comentarios") } } } } }

/**
 * The dialog is composed only while open is true. Each opening therefore starts with fresh dialog
 * state and reloads the rating, and closing it discards any unsaved stars or text.
 */
@Composable
fun ReviewOrderButton(load: suspend () -> OrderRating, save: suspend (Review) -> OrderRating, label: String = "Valorar pedido") { var open by remember { mutableStateOf(false) }; OutlinedButton({ open = true }) { Text("★  $label") }; if (open) OrderReviewDialog(load, save) { open = false } }

/**
 * The load runs once on entry and prefills stars and comment from myReview; finally always clears
 * loading, so the progress bar stops even after a failure. Saving needs a finished load and 1 to 5
 * stars. The comment is trimmed, and blank text is sent as null. On success the dialog closes, and
 * on failure it stays open with an error. Each star tap increments starSparkle, which restarts
 * every star's LaunchedEffect. Active stars snap to 0.35 scale and spring through 1.18 back to 1.
 * Tapping the third star, for example, pops stars one to three and enlarges the third. The same
 * pop plays when the row first appears with prefilled stars. The comment field is offered only
 * when the target is "business", and it is capped at 500 characters.
 */
@Composable
private fun OrderReviewDialog(load: suspend () -> OrderRating, save: suspend (Review) -> OrderRating, close: () -> Unit) { var rating by remember { mutableStateOf<OrderRating?>(null) }; var stars by remember { mutableIntStateOf(0) }; var starSparkle by remember { mutableIntStateOf(0) }; var comment by remember { mutableStateOf("") }; var loading by remember { mutableStateOf(true) }; var error by remember { mutableStateOf<String?>(null) }; val scope = rememberCoroutineScope(); LaunchedEffect(Unit) { try { val result = load(); rating = result; stars = result.myReview?.stars ?: 0; comment = result.myReview?.comment.orEmpty() } catch (e: CancellationException) { throw e } catch (e: Exception) { error = "No se pudo cargar la valoración. Vuelve a abrirla para intentar de nuevo." } finally { loading = false } }; val target = rating?.target; val title = when (target) { "driver" -> "Valorar al repartidor"; "business" -> "Valorar al negocio"; "customer" -> "Valorar al cliente"; else -> "Valoración del pedido" }; AlertDialog(close, { TextButton({ scope.launch { loading = true; error = null; runCatching { save(Review(stars, comment.trim().takeIf { it.isNotEmpty() })) }.onSuccess { rating = it; close() }.onFailure { error = "No se pudo guardar la valoración." }; loading = false } }, enabled = !loading && stars in 1..5) { Text("Guardar valoración") } }, dismissButton = { TextButton(close) { Text("Cerrar") } }, title = { Text(title) }, text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { if (loading) LinearProgressIndicator(Modifier.fillMaxWidth()); rating?.let { current -> GoldRating(current.summary); Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { (1..5).forEach { value -> val active = value <= stars; val scale = remember { Animatable(1f) }; LaunchedEffect(starSparkle) { if (active) { scale.snapTo(.35f); scale.animateTo(1.18f, spring(Spring.DampingRatioMediumBouncy, Spring.StiffnessMedium)); scale.animateTo(1f, spring(Spring.DampingRatioNoBouncy, Spring.StiffnessMediumLow)) } }; TextButton({ stars = value; starSparkle++ }, enabled = !loading, modifier = Modifier.weight(1f), contentPadding = PaddingValues(0.dp)) { Text(if (active) "★" else "☆", color = if (active) RatingGold else MaterialTheme.colorScheme.outline, style = if (stars == value) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.headlineSmall, modifier = Modifier.graphicsLayer { scaleX = if (active) scale.value else 1f; scaleY = if (active) scale.value else 1f; clip = false }, maxLines = 1) } } }; if (target == "business") { OutlinedTextField(comment, { comment = it.take(500) }, label = { Text("Opcional, máximo 500 caracteres", maxLines = 1) }, enabled = !loading, maxLines = 3) } }; error?.let { Text(it, color = MaterialTheme.colorScheme.error) } } }) }

/**
 * All state is remembered per token, so a new session discards the old identification, input and
 * errors, and LaunchedEffect(token) fetches the identification again. The checkmark appears only
 * when completedAt is non-null, and the button then offers to change the document instead of starting
 * identification. Input keeps digits only and is cut to 11, so pasting "001-1234567-8" becomes
 * "00112345678". Guardar is enabled only at exactly 11 digits and while no save is running. A
 * successful save stores the returned identification, clears the input and leaves edit mode. Any
 * failure keeps the input and shows a single error message.
 */
@Composable
fun DriverDocumentPanel(vm: TlenViewModel, token: String, profile: DriverProfile?) { val identification = remember(token) { mutableStateOf<DriverIdentification?>(null) }; val editing = remember(token) { mutableStateOf(false) }; val document = remember(token) { mutableStateOf("") }; val busy = remember(token) { mutableStateOf(false) }; val error = remember(token) { mutableStateOf<String?>(null) }; val scope = rememberCoroutineScope(); LaunchedEffect(token) { try { identification.value = vm.driverIdentification() } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = "No se pudo consultar tu identificación." } }; OutlinedCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp)) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Surface(Modifier.fillMaxWidth(), color = DeliveryNight, contentColor = Color.White, shape = RoundedCornerShape(17.dp)) { Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { profile?.emoji?.let { Text(it) }; Column(Modifier.weight(1f)) { Text("¡Trabajando en Tlen Go!", fontWeight = FontWeight.ExtraBold); Text("Eres el ojo del chofer de la tienda ✨", style = MaterialTheme.typography.bodySmall) }; if (identification.value?.completedAt != null) Text("✓", fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium) } }; identification.value?.last4?.let { Text("Cédula terminada en $it", style = MaterialTheme.typography.bodySmall) }; if (!editing.value) TextButton({ editing.value = true; error.value = null }) { Text(if (identification.value?.completedAt == null) "Identificarme" else "Cambiar cédula") } else { OutlinedTextField(document.value, { document.value = it.filter { c -> c in '0'..'9' }.take(11) }, label = { Text("Cédula o documento (11 dígitos, tú mismo)") }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true); Row { TextButton({ document.value = ""; editing.value = false; error.value = null }, enabled = !busy.value) { Text("Cancelar") }; Button({ busy.value = true; error.value = null; scope.launch { runCatching { vm.saveDriverIdentification(document.value) }.onSuccess { identification.value = it; document.value = ""; editing.value = false }.onFailure { error.value = "El documento o la sesión no son válidos." }; busy.value = false } }, enabled = !busy.value && document.value.length == 11) { Text("Guardar") } } }; error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) } } } }
