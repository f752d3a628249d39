/*
 * Turns the product list screen into a navigation destination: AjustesProdutosTela gets callbacks
 * that push the create or edit route on the NavHostController, or pop back to the previous entry.
 */
package br.com.teltaro.campo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import br.com.teltaro.campo.ui.telas.AjustesProdutosTela

/**
 * Settings entry showing the product list.
 */
class ProdutosAjustesComposable(private val nav: NavHostController) {
    /**
     * Declared as an extension on AnimatedContentScope, so it can only be called from an animated
     * host's content lambda; the entry argument is not read.
     */
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // These strings must match the registered product routes; the id is read back as "id".
        AjustesProdutosTela(
            onNovo    = { nav.navigate("ajustes/novoproduto") },
            onEditar  = { id -> nav.navigate("ajustes/produto/$id") },
            onVoltar  = { nav.popBackStack() }
        )
    }
}
