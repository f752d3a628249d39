/*
 * Opens the license form for an id taken from the route arguments; completing or going back both
 * pop the stack.
 */
package br.com.teltaro.campo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import br.com.teltaro.campo.ui.telas.AjustesLicencaTela

class LicencaFormByIdComposable(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // A missing or non-numeric id becomes null ("12" gives 12, "x" gives null), the same value
        // the route without an id passes.
        val id = entry.arguments?.getString("id")
        AjustesLicencaTela(
            onConcluido = { nav.popBackStack() },
            licencaId = id?.toIntOrNull(),
            onVoltar  = { nav.popBackStack() }
        )
    }
}
