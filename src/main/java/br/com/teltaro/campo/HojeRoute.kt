/*
 * Shows HojeTela with the role flag and a callback that navigates to any route string the screen
 * supplies.
 */
package br.com.teltaro.campo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import br.com.teltaro.campo.ui.telas.HojeTela

class HojeRoute(private val ehGestor: Boolean, private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // With launchSingleTop, a route already on top of the stack is reused instead of being
        // pushed again.
        val navegar: (String) -> Unit = { rota -> nav.navigate(rota) { launchSingleTop = true } }
        HojeTela(ehGestor = ehGestor, abrirAjuste = navegar)
    }
}
