/*
 * Serves both creating and editing a client. When an id is given, a launched effect loads the
 * client and copies its fields into local states, and a loading view replaces the form until then.
 * The save button checks the name, then creates or updates the record in a coroutine. It calls
 * onConcluido on success or shows an error otherwise. Type options come from the shared
 * TIPOS_CLIENTE pairs, stored by their first value.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import br.com.teltaro.campo.data.Supabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Tipos de cliente: valor gravado e rótulo do chip.
internal val TIPOS_CLIENTE = listOf(
    "residencial" to "Residencial",
    "comercial" to "Comercial",
    "condominio" to "Condomínio",
    "industrial" to "Industrial",
)

/** Formulário de cliente: novo quando clienteId é null, edição do cliente carregado caso contrário. */
@Composable
fun ClienteFormTela(clienteId: Int?, onConcluido: () -> Unit, onVoltar: () -> Unit) {
    val nome = remember { mutableStateOf("") }
    // New clients start with the first option's stored value, "residencial".
    val tipo = remember { mutableStateOf(TIPOS_CLIENTE.first().first) }
    val whatsapp = remember { mutableStateOf("") }
    val endereco = remember { mutableStateOf("") }
    val retemImpostos = remember { mutableStateOf(false) }
    val freq = remember { mutableStateOf("") }
    // Starts true only in edit mode, so the form is never shown with blank fields before the load
    // finishes.
    val carregando = remember { mutableStateOf(clienteId != null) }
    val salvando = remember { mutableStateOf(false) }
    val erro = remember { mutableStateOf<String?>(null) }
    val escopo = rememberCoroutineScope()

    // Keyed on clienteId, so the load reruns only if the screen receives a different id. A new
    // client skips it entirely.
    LaunchedEffect(clienteId) {
        if (clienteId == null) return@LaunchedEffect
        try {
            Supabase.clientePorId(clienteId.toString())?.let { c ->
                nome.value = c.nome
                // A client without a stored type keeps the current default instead of clearing the
                // selection.
                tipo.value = c.tipo ?: tipo.value
                whatsapp.value = c.whatsapp.orEmpty()
                endereco.value = c.endereco.orEmpty()
                retemImpostos.value = c.retem_impostos
                // A missing renewal interval shows as an empty field rather than the text "null".
                freq.value = c.freq_renovacao_dias?.toString().orEmpty()
            } ?: run { erro.value = "Cliente não encontrado." }
        } catch (e: Exception) { erro.value = "Sem sinal — não deu para carregar o cliente." }
        // Cleared on every path, including not found and network failure. The form then appears
        // with whatever was filled in, and the error line explains why.
        carregando.value = false
    }

    Coluna(if (clienteId == null) "Novo cliente" else "Editar cliente", rolavel = true) {
        // Returns from the content lambda early, so none of the fields below are composed while
        // loading.
        if (carregando.value) { CarregandoInline("Carregando o cliente…"); return@Coluna }
        OutlinedTextField(nome.value, { nome.value = it }, label = { Text("Nome") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(12.dp))
        Text("Tipo", fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { ClienteFormTelaTipos(tipo) }
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(whatsapp.value, { whatsapp.value = it }, label = { Text("WhatsApp") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), modifier = Modifier.fillMaxWidth())
        OutlinedTextField(endereco.value, { endereco.value = it }, label = { Text("Endereço") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(freq.value, { freq.value = it }, label = { Text("Renovação a cada (dias)") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(retemImpostos.value, { retemImpostos.value = it })
            Text("Retém impostos na nota")
        }
        erro.value?.let { Text("⚠ $it", color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = {
                if (nome.value.isBlank()) { erro.value = "Informe o nome do cliente."; return@Button }
                salvando.value = true
                erro.value = null
                escopo.launch {
                    val ok = try {
                        // Only a whole number is sent: " 30 " becomes 30, while an empty field or
                        // "30d" becomes null.
                        val dias = freq.value.trim().toIntOrNull()
                        // Creation counts as success when a client comes back, while update
                        // already yields a Boolean. Both send the trimmed text fields.
                        if (clienteId == null) Supabase.criarCliente(nome.value.trim(), tipo.value, whatsapp.value.trim(), endereco.value.trim(), null, retemImpostos.value, dias) != null
                        else Supabase.atualizarCliente(clienteId.toString(), nome.value.trim(), tipo.value, whatsapp.value.trim(), endereco.value.trim(), null, retemImpostos.value, dias)
                    } catch (e: Exception) { false }
                    // Cleared before the outcome is checked, so the button is enabled again
                    // whether the save worked or not.
                    salvando.value = false
                    // A volta à lista navega: roda na thread principal mesmo se a resposta voltou em outra.
                    if (ok) withContext(Dispatchers.Main) { onConcluido() } else erro.value = "Não consegui salvar o cliente — confira a conexão e tente de novo."
                }
            },
            enabled = !salvando.value,
            modifier = Modifier.fillMaxWidth().height(52.dp),
        ) { Text(if (clienteId == null) "Cadastrar cliente" else "Salvar") }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = onVoltar, modifier = Modifier.fillMaxWidth()) { Text("Cancelar") }
    }
}
