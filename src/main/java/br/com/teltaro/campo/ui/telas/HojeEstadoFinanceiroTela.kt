/*
 * Wraps the Compose MutableState values of the Hoje and Financeiro screens in small getters and
 * setters, and holds the welcome-dismissal action and the Financeiro screen itself. FinanceiroTela
 * fetches orders and clients once per entry into composition and keeps only unpaid orders. From
 * three state values it then derives a total tile and a crossfading section: list, loading or
 * empty. Any composable that reads a state through these getters during composition recomposes
 * when a setter replaces the value. hojeMarcarWelcome changes local state right away and then
 * starts the remote mark in the caller's scope.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Wallet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import br.com.teltaro.campo.data.SessaoAtual
import br.com.teltaro.campo.data.Supabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reading value here, when called during composition, subscribes the caller, so replacing the list
 * recomposes whatever displayed it.
 */
fun hojeLembretes(lembretes: MutableState<List<Supabase.LembreteRemoto>>): List<Supabase.LembreteRemoto> {
    return lembretes.value
}

private fun hojeDefinirLembretes(lembretes: MutableState<List<Supabase.LembreteRemoto>>, value: List<Supabase.LembreteRemoto>) {
    lembretes.value = value
}

fun hojeClientes(hoje: MutableState<Map<String, Supabase.ClienteRemoto>>): Map<String, Supabase.ClienteRemoto> {
    return hoje.value
}

private fun hojeDefinirClientes(hoje: MutableState<Map<String, Supabase.ClienteRemoto>>, value: Map<String, Supabase.ClienteRemoto>) {
    hoje.value = value
}

private fun hojeOnboarding(onboarding: MutableState<Supabase.OnboardingEstado?>): Supabase.OnboardingEstado? {
    return onboarding.value
}

/**
 * Public so other screens can replace the onboarding state. Passing null hides the guide and the
 * welcome overlay on the Hoje screen, since both test for a non-null value.
 */
fun hojeDefinirOnboarding(onboarding: MutableState<Supabase.OnboardingEstado?>, value: Supabase.OnboardingEstado?) {
    onboarding.value = value
}

private fun hojeBoasVindasResolvida(boasVindas: MutableState<Boolean>): Boolean {
    return boasVindas.value
}

private fun hojeDefinirBoasVindasResolvida(boasVindas: MutableState<Boolean>, value: Boolean) {
    boasVindas.value = value
}

fun hojeCarregou(carregou: MutableState<Boolean>): Boolean {
    return carregou.value
}

private fun hojeDefinirCarregou(carregou: MutableState<Boolean>, value: Boolean) {
    carregou.value = value
}

private fun hojeOffline(offline: MutableState<Boolean>): Boolean {
    return offline.value
}

private fun hojeDefinirOffline(offline: MutableState<Boolean>, value: Boolean) {
    offline.value = value
}

/** Marca o welcome feito (local + Supabase). */
internal fun hojeMarcarWelcome(escopo: CoroutineScope, boasVindasResolvida: MutableState<Boolean>, onboarding: MutableState<Supabase.OnboardingEstado?>) {
    // Local state changes first, so the screen doesn't wait for the remote call; a null onboarding
    // stays null.
    hojeDefinirBoasVindasResolvida(boasVindasResolvida, true)
    hojeDefinirOnboarding(onboarding, hojeOnboarding(onboarding)?.copy(welcome_visto = true))
    // The remote mark is launched after the local state is already set. Its result is not read, so
    // the screen stays marked as welcomed whatever the call returns.
    escopo.launch { Supabase.onboardingMarcar("welcome") }
}

// ---- Financeiro ----------------------------

@Composable
fun FinanceiroTela() {
    // Taken from composition and handed down to each item so the Cobrar button can start the
    // WhatsApp intent.
    val context = LocalContext.current
    // These states are remembered but not saveable. Leaving the screen and coming back starts
    // again from empty lists, loading and online, and then refetches.
    val abertas = remember { mutableStateOf<List<Supabase.OsFinanceiro>>(emptyList()) }
    val clientes = remember { mutableStateOf<Map<String, Supabase.ClienteRemoto>>(emptyMap()) }
    val carregou = remember { mutableStateOf(false) }
    val offline = remember { mutableStateOf(false) }
    // Keyed on Unit, so this runs once each time the screen enters composition.
    LaunchedEffect(Unit) {
        try {
            // When not logged in, nothing is fetched and the offline notice stays hidden.
            if (SessaoAtual.logado) {
                // financeiro returns a pair. The second part is the client map keyed by client id,
                // which the items use for names and WhatsApp numbers.
                val (ordens, cats) = Supabase.financeiro()
                // Only orders with no paid_at are kept, so the tile total and count cover unpaid
                // orders only.
                financeiroDefinirAbertas(abertas, ordens.filter { it.paid_at == null })
                // The whole client map is kept, not only the clients of unpaid orders, so lookups
                // by any order's client_id can succeed.
                financeiroDefinirClientes(clientes, cats)
            }
        } catch (e: Exception) {
            // Any failure marks the screen offline. Both lists are only set after the call
            // returns, so they stay at their previous values.
            financeiroDefinirOffline(offline, true)
        }
        // Set after the try/catch, so loading ends on success, on failure and when not logged in.
        // Otherwise the section would stay on CARREGANDO forever.
        financeiroDefinirCarregou(carregou, true)
    }
    // A missing valor counts as zero; for valores 10.5, null and 4.0 the total is 14.5.
    val total = financeiroAbertas(abertas).sumOf { it.valor ?: 0.0 }
    Coluna("Financeiro") {
        AvisoOffline(financeiroOffline(offline), "Sem sinal — não deu para atualizar as cobranças.")
        // Two decimals with the point turned into a comma, e.g. 1234.5 becomes "R$ 1234,50", with
        // no thousands separator.
        Tile(
            Modifier.fillMaxWidth(),
            Icons.Filled.Wallet,
            "R$ " + "%.2f".format(total).replace('.', ','),
            "a receber (${financeiroAbertas(abertas).size} OS)",
        )
        Spacer(Modifier.height(14.dp))

        // OSs a receber: lista, carregando ou vazio.
        Crossfade(
            targetState = when {
                // The order matters: a non-empty list wins over loading. Loading shows only while
                // the list is empty and the fetch hasn't finished; after that, an empty list means
                // VAZIO.
                financeiroAbertas(abertas).isNotEmpty() -> Secao.LISTA
                !financeiroCarregou(carregou) -> Secao.CARREGANDO
                else -> Secao.VAZIO
            },
            animationSpec = tween(300),
            label = "fin",
        ) { secao ->
            FinanceiroSecao(secao, context, abertas, clientes)
        }
    }
}

/**
 * Read during composition for the total, the count label and the Crossfade target, so one
 * assignment updates all three.
 */
fun financeiroAbertas(abertas: MutableState<List<Supabase.OsFinanceiro>>): List<Supabase.OsFinanceiro> {
    return abertas.value
}

private fun financeiroDefinirAbertas(abertas: MutableState<List<Supabase.OsFinanceiro>>, value: List<Supabase.OsFinanceiro>) {
    abertas.value = value
}

fun financeiroClientes(clientes: MutableState<Map<String, Supabase.ClienteRemoto>>): Map<String, Supabase.ClienteRemoto> {
    return clientes.value
}

private fun financeiroDefinirClientes(clientes: MutableState<Map<String, Supabase.ClienteRemoto>>, value: Map<String, Supabase.ClienteRemoto>) {
    clientes.value = value
}

private fun financeiroCarregou(carregou: MutableState<Boolean>): Boolean {
    return carregou.value
}

private fun financeiroDefinirCarregou(carregou: MutableState<Boolean>, value: Boolean) {
    carregou.value = value
}

private fun financeiroOffline(offline: MutableState<Boolean>): Boolean {
    return offline.value
}

private fun financeiroDefinirOffline(offline: MutableState<Boolean>, value: Boolean) {
    offline.value = value
}
