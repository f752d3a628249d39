/*
 * Opens the product form with a null id, so the shared screen gets no record to load; completing
 * or backing out both pop the stack.
 */
package br.com.teltaro.campo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import br.com.teltaro.campo.ui.telas.AjustesProdutoTela

class ProdutoFormComposable(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        AjustesProdutoTela(
            onConcluido = { nav.popBackStack() },
            produtoId = null,
            onVoltar  = { nav.popBackStack() }
        )
    }
}
