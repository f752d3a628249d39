/*
 * Shows AjustesEmpresaTela for its navigation destination, wiring its back action to pop the
 * controller's back stack.
 */
package br.com.teltaro.campo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import br.com.teltaro.campo.ui.telas.AjustesEmpresaTela

class EmpresaRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AjustesEmpresaTela(onVoltar = { nav.popBackStack() })
    }
}
