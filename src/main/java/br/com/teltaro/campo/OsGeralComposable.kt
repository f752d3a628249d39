package br.com.teltaro.campo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import br.com.teltaro.campo.ui.telas.OsListaTela

/**
 * Route entry for the service order list; opening an order pushes its execution screen, where
 * the certificate opens.
 */
class OsGeralComposable(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // The id goes into the path as-is; navigate throws if no registered route matches the
        // string.
        OsListaTela(
            onNova = { nav.navigate("novaos") },
            onSelecionar = { osId -> nav.navigate("execucao/$osId") }
        )
    }
}
