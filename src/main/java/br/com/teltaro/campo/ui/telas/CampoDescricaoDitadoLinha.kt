/*
 * Shows the dictation status line under the description field, with the current notice text in the
 * given color and a retry button while pendenteRetry holds a file. Retrying calls
 * campoDescricaoDitadoTranscrever with the same shared state holders, so it updates the same
 * state, notice and text callback as the first attempt.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import java.io.File

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun CampoDescricaoDitadoLinha(
    ditado: AvisoDitado?,
    cor: Color,
    escopo: CoroutineScope,
    textoAtual: State<String>,
    aoMudarAtual: State<(String) -> Unit>,
    pendenteRetry: MutableState<File?>,
    estado: MutableState<EstadoDitado>,
    aviso: MutableState<AvisoDitado?>,
    arquivo: MutableState<File?>,
) {
    // Read into a local so the null check smart-casts and the click lambda captures this file, not
    // whatever the state holds when tapped.
    val retry = pendenteRetry.value
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text take the free width and pushes the retry button to the end; a
        // null notice shows empty text.
        Text(
            ditado?.texto ?: "",
            style = MaterialTheme.typography.bodySmall,
            color = cor,
            modifier = Modifier.weight(1f).padding(vertical = 8.dp),
        )
        if (retry != null) {
            Spacer(Modifier.width(8.dp))
            TextButton(onClick = {
                campoDescricaoDitadoTranscrever(escopo, estado, aviso, pendenteRetry, textoAtual, aoMudarAtual, arquivo, retry)
            }) { Text("Tentar novamente") }
        }
    }
}
