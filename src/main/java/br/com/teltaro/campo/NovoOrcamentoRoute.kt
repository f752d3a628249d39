/*
 * Supplies the new-budget destination. It keeps one pop-back callback bound to the current
 * controller and renders NovoOrcamentoTela, passing that callback as both the completion and the
 * back handler. Finishing a budget and cancelling both return to the previous entry.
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

import br.com.teltaro.campo.ui.telas.NovoOrcamentoTela

internal class NovoOrcamentoRoute(private val nav: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry, composer: Composer, changed: Int) {
        sourceInformation(composer, "C234@11062L22,234@11035L50:MainActivity.kt#44zxeh")
        // The trace key and text only label this call in traces; they do not change what is shown.
        if (isTraceInProgress()) {
            traceEventStart(9897328, changed, -1, "br.com.teltaro.campo.ComposableSingletons\$MainActivityKt.lambda-8.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:234)")
        }
        // Cached callback, rebuilt only when the controller instance changes
        composer.startReplaceGroup(-1996397416)
        sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
        // This is checked before rememberedValue, so a new controller discards the stored lambda
        // even when one exists.
        val invalid = composer.changedInstance(nav)
        val lembrado = composer.rememberedValue()
        val voltar: () -> Unit = if (!invalid && lembrado !== Composer.Empty) {
            lembrado as () -> Unit
        } else {
            val novo: () -> Unit = { nav.popBackStack() }
            composer.updateRememberedValue(novo)
            novo
        }
        // Closing the group before invocarComposable keeps the remembered lambda's slot apart from
        // the slots the screen uses.
        composer.endReplaceGroup()
        invocarComposable(composer, 0) { NovoOrcamentoTela(onConcluido = voltar, onVoltar = voltar) }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
