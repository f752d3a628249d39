package br.com.teltaro.campo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import br.com.teltaro.campo.ui.telas.LicencaFormTela

class LicencaFormByIdComposable(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // If the entry has no arguments or no "id", this is null and the form opens exactly as the
        // creation route does.
        val id = entry.arguments?.getString("id")
        LicencaFormTela(
            licencaId = id,
            onVoltar  = { nav.popBackStack() }
        )
    }
}
