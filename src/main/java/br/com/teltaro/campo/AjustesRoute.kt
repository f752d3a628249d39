/*
 * Holds the role flag, navigation controller, coroutine scope, context and shared logged-in state
 * given at construction, and when invoked as a composable shows AjustesTela. Each settings option
 * on that screen is wired to a fixed "ajustes/..." route. The exit action clears the stored
 * session and sets the shared flag to false.
 */
package br.com.teltaro.campo

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import br.com.teltaro.campo.data.SessaoStore
import br.com.teltaro.campo.ui.telas.AjustesTela
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AjustesRoute(
    private val ehGestor: Boolean,
    private val nav: NavHostController,
    private val escopo: CoroutineScope,
    private val contexto: Context,
    private val logado: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Plain navigate with no options, so each call pushes the route onto the back stack.
        val navegar: (String) -> Unit = { rota ->  nav.navigate(rota) }
        // The clear runs in a launched coroutine, so logado turns false at once, before
        // SessaoStore.limpar has finished.
        val sair: () -> Unit = {
            escopo.launch { SessaoStore.limpar(contexto) }
            logado.value = false
        }
        AjustesTela(
            ehGestor = ehGestor, onSair = sair,
            onAbrirEmpresa = { navegar("ajustes/empresa") }, onAbrirRt = { navegar("ajustes/rt") },
            onAbrirLicencas = { navegar("ajustes/licencas") }, onAbrirProdutos = { navegar("ajustes/produtos") },
            onAbrirEquipe = { navegar("ajustes/equipe") }, onAbrirAssinatura = { navegar("ajustes/assinatura") },
            onAbrirFeedback = { navegar("ajustes/feedback") },
        )
    }

}
