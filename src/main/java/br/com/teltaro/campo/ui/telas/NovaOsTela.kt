/*
 * Builds the new service order screen: it loads the client list and lets the user pick a client,
 * toggle target pests and type a value, then creates the order through Supabase.criarOs. The
 * client load runs in a LaunchedEffect keyed on tentativa, so incrementing that counter from retry
 * or after creating a client reloads the list. Saving runs in a coroutine that sets salvando, erro
 * and sucesso. A non-null sucesso replaces the form with a confirmation. Only valor uses
 * rememberSaveable; all other state is plain remember.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import br.com.teltaro.campo.data.SessaoAtual
import br.com.teltaro.campo.data.Supabase
import kotlinx.coroutines.launch

// ---------------------------------------------------------------------------
// Nova Ordem de Serviço: cliente, pragas-alvo, valor.
// ---------------------------------------------------------------------------

@Composable
fun NovaOsTela(voltar: () -> Unit) {
    // These labels are stored in pragas as they are and sent unchanged to criarOs.
    val pragasOpcoes = listOf(
        "baratas", "roedores", "formigas", "cupins", "escorpiões", "pulgas"
    )
    var clientes by remember { mutableStateOf<List<Supabase.ClienteCompleto>>(emptyList()) }
    var carregandoClientes by remember { mutableStateOf(true) }
    var falhouClientes by remember { mutableStateOf(false) }
    // Serves only as the LaunchedEffect key; its value has no other meaning.
    var tentativa by remember { mutableStateOf(0) }
    var clienteId by remember { mutableStateOf<String?>(null) }
    var mostrarNovoCliente by remember { mutableStateOf(false) }
    var pragas by remember { mutableStateOf<List<String>>(emptyList()) }
    // Valor digitado como texto; convertido ao salvar.
    var valor by rememberSaveable { mutableStateOf("") }
    var erro by remember { mutableStateOf<String?>(null) }
    var salvando by remember { mutableStateOf(false) }
    // Holds the id returned by criarOs; while null the form is shown.
    var sucesso by remember { mutableStateOf<Int?>(null) }
    // The scope belongs to this composition, so a save still running is cancelled if the screen
    // leaves.
    val escopo = androidx.compose.runtime.rememberCoroutineScope()

    // (Re)carrega a lista — também após criar um cliente avulso, para ele já
    // aparecer selecionado.
    LaunchedEffect(tentativa) {
        // Resetting both flags lets a retry show the loading state again instead of the previous
        // failure.
        carregandoClientes = true
        falhouClientes = false
        try {
            // When not logged in, the list keeps its current contents and no failure is flagged.
            if (SessaoAtual.logado) clientes = Supabase.clientes()
        } catch (_: Exception) {
            // On failure the list is left as it was, so clients from an earlier load stay visible.
            falhouClientes = true
        }
        carregandoClientes = false
    }

    if (mostrarNovoCliente) {
        // The new client is appended locally so it shows and is selected at once; the reload then
        // replaces the list while clienteId, kept separately, stays set.
        DialogNovoCliente(
            onDismiss = { mostrarNovoCliente = false },
            onCriado = { cliente ->
                mostrarNovoCliente = false
                clientes = clientes + cliente
                clienteId = cliente.id
                tentativa++ // recarrega e já mantém este cliente selecionado
            }
        )
    }

    Coluna("Nova ordem de serviço", rolavel = true) {
        if (sucesso != null) {
            VazioPedagogico(
                { Text("✅") },
                titulo = "OS #${sucesso.toString().padStart(4, '0')} criada!",
                corpo = "Ela já está na agenda de hoje e no painel. O certificado sai ao concluir a execução."
            )
            Spacer(Modifier.height(12.dp))
            Button(onClick = voltar, modifier = Modifier.fillMaxWidth().height(52.dp)) {
                Text("Voltar para a agenda")
            }
            // Ends the Coluna content here so the form below is not drawn after success.
            return@Coluna
        }

        Text("Cliente", fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        EscolhaCliente(
            clientes = clientes,
            carregando = carregandoClientes,
            falhou = falhouClientes,
            selecionado = clienteId,
            onTentar = { tentativa++ },
            onSelecionar = { clienteId = it },
            onNovo = { mostrarNovoCliente = true }
        )

        Spacer(Modifier.height(12.dp))
        Text("Pragas-alvo", fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            pragasOpcoes.forEach { praga ->
                FilterChip(
                    selected = praga in pragas,
                    onClick = {
                        pragas = if (praga in pragas) pragas - praga else pragas + praga
                    },
                    label = { Text(praga) }
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = valor,
            onValueChange = { valor = it },
            label = { Text("Valor (R$)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // The message stays visible until a later valid submit clears erro.
        AnimatedVisibility(visible = erro != null, enter = fadeIn(), exit = fadeOut()) {
            Text("⚠ $erro", color = MaterialTheme.colorScheme.error,
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
        }

        Spacer(Modifier.height(16.dp))
        Button(
            onClick = {
                when {
                    // Checks run in order and only the first failing one sets erro; valor is never
                    // checked here.
                    clienteId == null -> erro = "Escolha o cliente."
                    pragas.isEmpty() -> erro = "Marque pelo menos uma praga."
                    else -> {
                        // salvando disables the button below, so a second tap cannot start another
                        // request while this one runs.
                        salvando = true
                        erro = null
                        escopo.launch {
                            try {
                                // A missing company id or a null result throws inside the try, so
                                // both end in the generic error. The value "12,50" becomes "12.50"
                                // and 12.5; "1.234,56" becomes "1.234.56", fails to parse and is
                                // sent as 0.0, as is an empty field.
                                val id = Supabase.criarOs(
                                    empresaId = Supabase.companyId() ?: error("sem empresa"),
                                    clientId = clienteId!!,
                                    pragas = pragas,
                                    valorCobrado = valor.replace(",", ".").toDoubleOrNull() ?: 0.0,
                                    dateOverride = null,
                                ) ?: error("OS não criada")
                                sucesso = id
                            } catch (e: Exception) {
                                // Every failure gets the same message and sucesso stays null, so
                                // the form remains for another try.
                                erro = "Não consegui criar a OS — confira a conexão e tente de novo."
                            }
                            // Runs after success or failure alike, re-enabling the button.
                            salvando = false
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = !salvando
        ) {
            // The spinner replaces the label for as long as the request is running.
            if (salvando) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
            } else {
                Text("Criar OS")
            }
        }
        Spacer(Modifier.height(8.dp))
        // Leaves through voltar without saving anything.
        OutlinedButton(onClick = voltar, modifier = Modifier.fillMaxWidth()) { Text("Cancelar") }
    }
}
