package br.com.teltaro.campo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import br.com.teltaro.campo.ui.telas.EquipeAjustesTela

/**
 * Team settings entry; inviting pushes the invite route on top of this one.
 */
class EquipeAjustesComposable(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        EquipeAjustesTela(onConvidarTecnico = { nav.navigate("ajustes/convidar") })
    }
}
