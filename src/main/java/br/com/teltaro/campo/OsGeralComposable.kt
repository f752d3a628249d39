package br.com.teltaro.campo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import br.com.teltaro.campo.ui.telas.OsGeralTela

/**
 * Route entry for the service order list; opening a certificate pushes a new destination.
 */
class OsGeralComposable(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // The id goes into the path as-is; navigate throws if no registered route matches the
        // string.
        OsGeralTela(
            onAbrirCertificado = { osId -> nav.navigate("certificado/$osId") }
        )
    }
}
