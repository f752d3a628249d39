/*
 * Reads one caller-owned loading flag each time it draws: when true, an 18 dp spinner tinted with
 * the inherited content color and a gap come before the text "Criando…"; when false, only "Criar
 * conta" shows.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Conteúdo do botão de criar conta: indicador circular enquanto carrega + texto.
 */
@Composable
fun RowScope.BotaoCriarContaConteudo(carregando: androidx.compose.runtime.MutableState<Boolean>) {
    // Reading the state's value here makes this recompose whenever the caller flips the flag.
    if (carregando.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
            color = LocalContentColor.current
        )
        // The gap only exists alongside the spinner, so the idle label stays without a leading
        // space.
        Spacer(Modifier.width(10.dp))
    }
    Text(if (carregando.value) "Criando…" else "Criar conta")
}
