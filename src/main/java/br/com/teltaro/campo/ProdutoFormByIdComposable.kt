/*
 * Opens the product form for an id taken from the route arguments; completing or going back both
 * pop the stack.
 */
package br.com.teltaro.campo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import br.com.teltaro.campo.ui.telas.AjustesProdutoTela

class ProdutoFormByIdComposable(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // A missing or non-numeric id becomes null ("7" gives 7, "x" gives null), the same value
        // the route without an id passes.
        val id = entry.arguments?.getString("id")
        AjustesProdutoTela(
            onConcluido = { nav.popBackStack() },
            produtoId = id?.toIntOrNull(),
            onVoltar  = { nav.popBackStack() }
        )
    }
}
