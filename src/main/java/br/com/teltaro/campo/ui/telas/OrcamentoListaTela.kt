package br.com.teltaro.campo.ui.telas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RequestQuote
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import br.com.teltaro.campo.Marca
import br.com.teltaro.campo.data.Supabase

/** Orçamentos enviados, com cliente, pragas, valor, validade e status; WhatsApp e compartilhar. */
@Composable
fun OrcamentoListaTela() {
    val context = LocalContext.current
    // null enquanto a primeira busca não terminou.
    val itens = remember { mutableStateOf<List<Supabase.Orcamento>?>(null) }
    val clientes = remember { mutableStateOf<Map<String, Supabase.ClienteCompleto>>(emptyMap()) }
    val offline = remember { mutableStateOf(false) }
    val tentativa = remember { mutableStateOf(0) }

    LaunchedEffect(tentativa.value) {
        offline.value = false
        try {
            val (os, cs) = Supabase.orcamentos()
            itens.value = os
            clientes.value = cs
        } catch (e: Exception) {
            offline.value = true
            if (itens.value == null) itens.value = emptyList()
        }
    }

    Coluna("Orçamentos") {
        AvisoOffline(offline.value, "Sem sinal — não deu para atualizar os orçamentos.") { tentativa.value++ }
        val lista = itens.value
        when {
            lista == null -> CarregandoInline("Buscando os orçamentos…")
            lista.isEmpty() -> VazioPedagogico(
                { Icon(Icons.Filled.RequestQuote, contentDescription = null) },
                "Nenhum orçamento ainda",
                "Monte um orçamento com as pragas e o valor e mande pelo WhatsApp; o status aparece aqui."
            )
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(bottom = 88.dp)) {
                items(lista, key = { it.id }) { o ->
                    ElevatedCard(Modifier.fillMaxWidth()) { OrcamentoCardContent(o, clientes.value[o.client_id], context) }
                }
            }
        }
    }
}

/** Status do orçamento; um orçamento ainda em aberto depois da validade aparece como vencido. */
@Composable
internal fun ChipOrcamento(status: String, validade: String) {
    val (cor, txt) = when {
        status == "aprovado" -> Marca.bom to "aprovado"
        status == "recusado" -> Marca.ruim to "recusado"
        validade < hojeIso() -> Marca.suave to "vencido"
        else -> Marca.acento to status
    }
    Surface(shape = MaterialTheme.shapes.small, color = cor.copy(alpha = 0.12f)) {
        Text(txt, Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = cor, softWrap = false, maxLines = 1, style = MaterialTheme.typography.labelMedium)
    }
}
