/*
 * Binds the invite screen to navigation; finishing and going back both pop the stack, so either
 * returns to the entry that pushed this one.
 */
package br.com.teltaro.campo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import br.com.teltaro.campo.ui.telas.AjustesConvidarTela

class EquipeConvidarComposable(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        AjustesConvidarTela(onConcluido = { nav.popBackStack() }, onVoltar = { nav.popBackStack() })
    }
}
