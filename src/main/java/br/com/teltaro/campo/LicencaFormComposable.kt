/*
 * Opens the license form with a null id, so the shared screen gets no record to load; completing
 * or backing out both pop the stack.
 */
package br.com.teltaro.campo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import br.com.teltaro.campo.ui.telas.AjustesLicencaTela

class LicencaFormComposable(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        AjustesLicencaTela(
            onConcluido = { nav.popBackStack() },
            licencaId = null,
            onVoltar  = { nav.popBackStack() }
        )
    }
}
