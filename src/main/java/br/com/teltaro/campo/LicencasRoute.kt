/*
 * Shows AjustesLicencasTela and routes its new, edit and back actions through the navigation
 * controller.
 */
package br.com.teltaro.campo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import br.com.teltaro.campo.ui.telas.AjustesLicencasTela

class LicencasRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val novaLicenca: () -> Unit = {nav.navigate("ajustes/novalicenca")}
        // The id goes straight into the path, so an id of 42 opens ajustes/licenca/42.
        val navegar: (String) -> Unit = { id ->
            nav.navigate("ajustes/licenca/$id")
        }
        AjustesLicencasTela(onNova = novaLicenca, onEditar = navegar, onVoltar = { nav.popBackStack() })
    }
}
