/*
 * Supplies the client list destination. It builds or reuses a callback that turns a selected id
 * into a route, then renders ClienteTela with that callback and the ehGestor flag. Only the
 * controller is checked for change, because the callback captures nav alone. ehGestor goes
 * straight to the screen.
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

import br.com.teltaro.campo.ui.telas.ClienteTela

/**
 * ehGestor is fixed for the life of this instance, so a different value needs a new ClienteRoute.
 */
internal class ClienteRoute(private val ehGestor: Boolean, private val nav: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry, composer: Composer, changed: Int) {
        sourceInformation(composer, "C239@11415L37,239@11367L86:MainActivity.kt#44zxeh")
        if (isTraceInProgress()) {
            traceEventStart(1604044404, changed, -1, "br.com.teltaro.campo.ComposableSingletons\$MainActivityKt.lambda-8.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:239)")
        }
        // Cached callback, rebuilt only when the controller instance changes
        composer.startReplaceGroup(-1996386105)
        sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
        val invalid = composer.changedInstance(nav)
        val lembrado = composer.rememberedValue()
        val abrirCliente: (String) -> Unit = if (!invalid && lembrado !== Composer.Empty) {
            lembrado as (String) -> Unit
        } else {
            // The literal id "novo" opens the new-client route. Any other id, for example "7", is
            // appended to give "cliente/7".
            val novo: (String) -> Unit = { id -> if (id == "novo") nav.navigate("novocliente") else nav.navigate("cliente/$id") }
            composer.updateRememberedValue(novo)
            novo
        }
        composer.endReplaceGroup()
        invocarComposable(composer, 0) { ClienteTela(ehGestor = ehGestor, abrirCliente = abrirCliente) }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
