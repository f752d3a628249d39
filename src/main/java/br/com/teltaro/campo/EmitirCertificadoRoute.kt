/*
 * Supplies the certificate destination. It reads osId from the back stack entry and keeps two
 * controller-bound callbacks, one that pops back and one that opens settings. It renders
 * CertificadoTela only when osId parses as an integer. Each callback has its own replace group
 * with its own changedInstance check. The two groups must keep this order and stay balanced for
 * the composer's slots to line up between passes.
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

import br.com.teltaro.campo.ui.telas.CertificadoTela

internal class EmitirCertificadoRoute(private val nav: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry, composer: Composer, changed: Int) {
        sourceInformation(composer, "C251@12062L22,252@12125L54,249@11934L268:MainActivity.kt#44zxeh")
        if (isTraceInProgress()) {
            traceEventStart(1338311138, changed, -1, "br.com.teltaro.campo.ComposableSingletons\$MainActivityKt.lambda-8.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:249)")
        }
        // A missing argument becomes the empty string, which toIntOrNull turns into null just as
        // it does a non-numeric value. "12" gives 12.
        val osId = back.arguments?.getString("osId") ?: ""
        // Cached callbacks, rebuilt only when the controller instance changes
        composer.startReplaceGroup(-1996365416)
        sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
        val invalid = composer.changedInstance(nav)
        val lembrado = composer.rememberedValue()
        val voltar: () -> Unit = if (!invalid && lembrado !== Composer.Empty) {
            lembrado as () -> Unit
        } else {
            val novo: () -> Unit = { nav.popBackStack() }
            composer.updateRememberedValue(novo)
            novo
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1996363368)
        sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
        // This is checked again rather than reusing invalid, because each changedInstance call
        // reads and records its own slot within its group.
        val invalidAjustes = composer.changedInstance(nav)
        val lembradoAjustes = composer.rememberedValue()
        val navegarAjustes: () -> Unit = if (!invalidAjustes && lembradoAjustes !== Composer.Empty) {
            lembradoAjustes as () -> Unit
        } else {
            // launchSingleTop keeps repeated taps from stacking a second settings destination when
            // one is already on top.
            val novo: () -> Unit = { nav.navigate("ajustes") { launchSingleTop = true } }
            composer.updateRememberedValue(novo)
            novo
        }
        composer.endReplaceGroup()
        // An osId that is not an integer renders nothing, as in the NavHost.
        invocarComposable(composer, 0) { osId.toIntOrNull()?.let { CertificadoTela(osId = it, onVoltar = voltar, navegarAjustes = navegarAjustes) } }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
