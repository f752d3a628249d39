package br.com.teltaro.campo.ui.telas

import android.content.Context

import br.com.teltaro.campo.data.Supabase

// Click handler that opens WhatsApp for the reminder's phone with its prepared message.
internal fun hojeTelaZapClick(
    context: Context,
    fone: String,
    l: Supabase.LembreteRemoto
): () -> Unit = {
    abrirZap(context, fone, l.wa_message)
}
