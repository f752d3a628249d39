/*
 * Binds the team settings screen to navigation, turning its invite and back actions into calls on
 * the shared controller.
 */
package br.com.teltaro.campo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import br.com.teltaro.campo.ui.telas.AjustesEquipeTela

class EquipeAjustesComposable(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Inviting pushes a new entry on top of this one instead of replacing it.
        AjustesEquipeTela(onConvidar = { nav.navigate("ajustes/convidar") }, onVoltar = { nav.popBackStack() })
    }
}
