/*
 * Flips a shared visibility flag on each tap and shows the matching eye icon.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Botão que alterna a visibilidade da senha no cadastro.
 */
@Composable
fun BotaoSenhaCadastro(senhaVisivel: MutableState<Boolean>) {
    // Keyed on the state object, so recompositions reuse one lambda until a different state is
    // passed.
    val onClick: () -> Unit = remember(senhaVisivel) {
        { senhaVisivel.value = !senhaVisivel.value }
    }
    IconButton(onClick = onClick) {
        IconeSenhaCadastro(senhaVisivel)
    }
}
