/*
 * Provides two pieces for choosing a client while filling in an order or quote. The first is a
 * chip list driven entirely by the caller's data and callbacks. The second is a dialog that
 * creates a client from just a name, WhatsApp number and type. The picker holds no state. The
 * dialog keeps its own field, error and saving states and reports the created client through
 * onCriado.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.teltaro.campo.data.Supabase
import kotlinx.coroutines.launch

/** Escolha do cliente de uma OS ou orçamento: um chip por cliente, novo cliente e nova tentativa. */
@Composable
internal fun EscolhaCliente(
    clientes: List<Supabase.ClienteCompleto>,
    carregando: Boolean,
    falhou: Boolean,
    selecionado: String?,
    onTentar: () -> Unit,
    onSelecionar: (String) -> Unit,
    onNovo: () -> Unit,
) {
    AvisoOffline(falhou, "Não deu para buscar os clientes.", onTentar)
    // The loading line shows only while nothing is listed yet. A reload with clients already
    // present keeps the chips visible without the indicator.
    if (carregando && clientes.isEmpty()) CarregandoInline("Buscando clientes…")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A chip is marked when its id equals selecionado, so a null selection marks none. Taps
        // report the id, not the client object.
        clientes.forEach { c -> ChipPraga(c.nome, c.id == selecionado) { onSelecionar(c.id) } }
    }
    TextButton(onClick = onNovo) { Text("+ Novo cliente") }
}

/** Cadastro rápido de cliente sem sair da tela; devolve o cliente criado. */
@Composable
internal fun DialogNovoCliente(onDismiss: () -> Unit, onCriado: (Supabase.ClienteCompleto) -> Unit) {
    val nome = remember { mutableStateOf("") }
    val whatsapp = remember { mutableStateOf("") }
    val tipo = remember { mutableStateOf(TIPOS_CLIENTE.first().first) }
    val erro = remember { mutableStateOf<String?>(null) }
    val salvando = remember { mutableStateOf(false) }
    val escopo = rememberCoroutineScope()
    // Dismissing by tapping outside or pressing back calls onDismiss, the same as the cancel
    // button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Novo cliente") },
        text = {
            Column {
                OutlinedTextField(nome.value, { nome.value = it }, label = { Text("Nome") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(whatsapp.value, { whatsapp.value = it }, label = { Text("WhatsApp") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { ClienteFormTelaTipos(tipo) }
                erro.value?.let { Text("⚠ $it", color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(enabled = !salvando.value, onClick = {
                if (nome.value.isBlank()) { erro.value = "Informe o nome do cliente."; return@TextButton }
                salvando.value = true
                erro.value = null
                escopo.launch {
                    val c = try {
                        // Quick creation sends an empty address, no tax withholding and no renewal
                        // interval alongside the typed name, WhatsApp number and type.
                        Supabase.criarCliente(nome.value.trim(), tipo.value, whatsapp.value.trim(), "", null, false, null)
                    } catch (e: Exception) { null }
                    salvando.value = false
                    // On success this dialog does not call onDismiss; it only hands the new client
                    // to onCriado. A failure keeps it open with the error and enables the create
                    // button again.
                    if (c != null) onCriado(c) else erro.value = "Não consegui criar o cliente — confira a conexão."
                }
            }) { Text("Criar") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
    )
}
