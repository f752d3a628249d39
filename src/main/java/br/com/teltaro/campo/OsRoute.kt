/*
 * Reads the osId argument from the back-stack entry and shows OsTela for it, with back and
 * certificate navigation.
 */
package br.com.teltaro.campo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import br.com.teltaro.campo.ui.telas.OsTela

class OsRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry) {
        // A missing bundle or key gives an empty string, never null.
        val osId = back.arguments?.getString("osId").orEmpty()
        OsTela(osId = osId, voltar = { nav.popBackStack() }, onAbrirCertificado = { id -> nav.navigate("certificado/$id") })
    }
}
