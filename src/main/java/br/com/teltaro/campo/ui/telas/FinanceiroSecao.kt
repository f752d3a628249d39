/*
 * Chooses what the billing section shows from a three-state Secao value: an inline loading
 * message, an explainer for when nothing is owed, or a lazy list of open service orders. The list
 * reads abertas and clientes through their MutableState values. A caller replacing either value
 * therefore recomposes the rows, and each row is drawn by FinanceiroItem.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import br.com.teltaro.campo.data.Supabase

@Composable
internal fun FinanceiroSecao(
    secao: Secao,
    context: android.content.Context,
    abertas: MutableState<List<Supabase.OsFinanceiro>>,
    clientes: MutableState<Map<String, Supabase.ClienteRemoto>>,
) {
    when (secao) {
        Secao.CARREGANDO -> CarregandoInline("Carregando as cobranças…")
        Secao.VAZIO -> VazioPedagogico(
            icone = { Icon(Icones.Caneta, contentDescription = null) },
            titulo = "Ninguém te devendo",
            corpo = "Toda OS executada com valor aparece aqui até ser marcada como recebida no painel.",
        )
        Secao.LISTA -> LazyColumn(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(bottom = 88.dp),
        ) {
            // Keying rows by id keeps each row's composition state with its order when the list
            // changes. Ids must be unique, since LazyColumn rejects duplicate keys.
            items(
                abertas.value,
                key = { o -> o.id },
            ) { o ->
                FinanceiroItem(o, clientes.value, context)
            }
        }
    }
}
