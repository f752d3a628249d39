/*
 * Shows the send button's label from one shared loading flag: while true, a small spinner in the
 * inherited content color and a 10 dp gap precede "Enviando…"; while false, the full reset-link
 * label appears alone.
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Conteúdo do botão: indicador circular discreto enquanto envia + texto.
 */
@Composable
fun RowScope.BotaoEnviarLinkConteudo(carregando: MutableState<Boolean>) {
    if (carregando.value) {
        // Taking LocalContentColor keeps the spinner matched to whatever color the enclosing
        // button gives its content.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
            color = LocalContentColor.current
        )
        Spacer(Modifier.width(10.dp))
    }
    Text(if (carregando.value) "Enviando…" else "Enviar link de redefinição")
}
