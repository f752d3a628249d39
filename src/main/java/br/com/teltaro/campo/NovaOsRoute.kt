/*
 * Supplies the new-order destination. It keeps one pop-back callback for the current controller
 * and renders NovaOsTela with it, ignoring the back stack entry. Tracing starts and ends under the
 * same isTraceInProgress check, so the event pair stays matched.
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

import br.com.teltaro.campo.ui.telas.NovaOsTela

internal class NovaOsRoute(private val nav: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry, composer: Composer, changed: Int) {
        sourceInformation(composer, "C232@10901L22,232@10881L43:MainActivity.kt#44zxeh")
        if (isTraceInProgress()) {
            traceEventStart(1360307438, changed, -1, "br.com.teltaro.campo.ComposableSingletons\$MainActivityKt.lambda-8.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:232)")
        }
        // Cached callback, rebuilt only when the controller instance changes
        composer.startReplaceGroup(-1996402568)
        sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
        val invalid = composer.changedInstance(nav)
        // The slot returns Composer.Empty on the first composition of this group, which forces the
        // callback to be built and stored.
        val lembrado = composer.rememberedValue()
        val voltar: () -> Unit = if (!invalid && lembrado !== Composer.Empty) {
            lembrado as () -> Unit
        } else {
            // Each press pops one entry. popBackStack's Boolean result is dropped, since the
            // lambda returns Unit.
            val novo: () -> Unit = { nav.popBackStack() }
            composer.updateRememberedValue(novo)
            novo
        }
        composer.endReplaceGroup()
        invocarComposable(composer, 0) { NovaOsTela(voltar = voltar) }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
