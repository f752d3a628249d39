/*
 * Supplies the agenda destination's content. Each call reuses or rebuilds a callback that opens an
 * order's execution route, then hands AgendaTela to invocarComposable. Tracing start and end sit
 * under the same check. The remember group must open and close in the same order on every
 * recomposition so that the composer's slots line up.
 */
package br.com.teltaro.campo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import br.com.teltaro.campo.ui.telas.AgendaTela

internal class AgendaRoute(private val nav: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    /**
     * The cast from the stored Any? to a function type cannot be checked at run time. It holds
     * because this group only ever stores that one lambda.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry, composer: Composer, changed: Int) {
        sourceInformation(composer, "C236@11210L42,236@11189L64:MainActivity.kt#44zxeh")
        if (isTraceInProgress()) {
            traceEventStart(-1340512782, changed, -1, "br.com.teltaro.campo.ComposableSingletons\$MainActivityKt.lambda-8.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:236)")
        }
        // Cached callback, rebuilt only when the controller instance changes
        composer.startReplaceGroup(-1996392660)
        sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
        val invalid = composer.changedInstance(nav)
        val lembrado = composer.rememberedValue()
        val abrirOs: (String) -> Unit = if (!invalid && lembrado !== Composer.Empty) {
            lembrado as (String) -> Unit
        } else {
            // An osId of "15" navigates to "execucao/15".
            val novo: (String) -> Unit = { osId -> nav.navigate("execucao/$osId") }
            composer.updateRememberedValue(novo)
            novo
        }
        composer.endReplaceGroup()
        invocarComposable(composer, 0) { AgendaTela(abrirOs = abrirOs) }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
