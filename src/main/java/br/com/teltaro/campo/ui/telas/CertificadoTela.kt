/*
 * Drives certificate issuance for one service order through three views chosen by the result
 * state: before issuing, after a refusal and after success. Tapping the issue button calls the
 * server in a coroutine. Meanwhile emitindo disables the button and shows a spinner. The outcome
 * is stored as either the result or an error message. Clearing the result returns to the first
 * view, and the back button sits below every view.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import br.com.teltaro.campo.Marca
import br.com.teltaro.campo.data.Supabase
import kotlinx.coroutines.launch

/**
 * Emissão do certificado da OS: emitido mostra o PDF e o link de verificação; recusado mostra o
 * motivo do servidor e, quando o plano não permite emitir, o caminho para a assinatura.
 */
@Composable
fun CertificadoTela(osId: Int, onVoltar: () -> Unit, navegarAjustes: () -> Unit) {
    val context = LocalContext.current
    val escopo = rememberCoroutineScope()
    val emitindo = remember { mutableStateOf(false) }
    val resultado = remember { mutableStateOf<Supabase.ResultadoCertificado?>(null) }
    val erro = remember { mutableStateOf<String?>(null) }
    // The text names the order by its own number (numero_seq), not by the route's row id.
    val numero = remember { mutableStateOf<Int?>(null) }
    // Any failure or missing order leaves numero null. The text then omits the number instead of
    // blocking the screen.
    LaunchedEffect(osId) { numero.value = runCatching { Supabase.osPorId(osId.toString())?.numero_seq }.getOrNull() }

    Coluna("Certificado da OS", rolavel = true) {
        when (val r = resultado.value) {
            is Supabase.ResultadoCertificado.Emitido -> {
                VazioPedagogico({ Icon(Icons.Outlined.PictureAsPdf, contentDescription = null, tint = Marca.bom) },
                    "Certificado emitido", "O PDF já está pronto para enviar ao cliente, e o link de verificação confirma que ele é autêntico.")
                Spacer(Modifier.height(12.dp))
                // Both buttons open the URLs that came back in the server's result through the
                // same helper.
                Button(onClick = { Links.abrir(context, r.pdfUrl) }, modifier = Modifier.fillMaxWidth()) { Text("Abrir PDF") }
                Spacer(Modifier.height(8.dp))
                FilledTonalButton(onClick = { Links.abrir(context, r.verificacaoUrl) }, modifier = Modifier.fillMaxWidth()) { Text("Link de verificação") }
            }
            is Supabase.ResultadoCertificado.Recusado -> {
                Text("⚠ ${r.mensagem}", color = MaterialTheme.colorScheme.error)
                Spacer(Modifier.height(12.dp))
                // A refusal for lack of balance leads to the plans screen. Any other refusal only
                // clears the result, which returns to the issue button.
                if (r.semSaldo) Button(onClick = navegarAjustes, modifier = Modifier.fillMaxWidth()) { Text("Ver planos e assinatura") }
                else OutlinedButton(onClick = { resultado.value = null }, modifier = Modifier.fillMaxWidth()) { Text("Tentar de novo") }
            }
            null -> {
                // The number is padded to four digits: 7 shows as "OS #0007", while 12345 stays
                // "#12345" because padStart never truncates. With no number, the text reads just
                // "OS".
                Text("O certificado da OS${numero.value?.let { " #" + it.toString().padStart(4, '0') }.orEmpty()} sai com os dados da empresa, do responsável técnico, das licenças e dos produtos.",
                    color = Marca.suave)
                erro.value?.let { Text("⚠ $it", color = MaterialTheme.colorScheme.error) }
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = {
                        emitindo.value = true
                        erro.value = null
                        escopo.launch {
                            try {
                                resultado.value = Supabase.emitirCertificado(osId.toString())
                                // A null result is treated as an expired session. This view stays
                                // on screen with the message, since resultado remains null.
                                if (resultado.value == null) erro.value = "Sua sessão expirou. Entre de novo para emitir."
                            } catch (e: Exception) {
                                erro.value = "Sem conexão com o servidor. Tente de novo."
                            }
                            // Reset after both the success and the failure path, so the button is
                            // enabled again however the call ends.
                            emitindo.value = false
                        }
                    },
                    enabled = !emitindo.value,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                ) {
                    if (emitindo.value) CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                    else Text("Emitir certificado")
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = onVoltar, modifier = Modifier.fillMaxWidth()) { Text("Voltar") }
    }
}
