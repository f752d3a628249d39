/*
 * Opens URLs and shares text through Android intents, builds wa.me links and a quote message for
 * WhatsApp, and provides the money and date formatters used by the screens. abrirZap joins
 * Whats.texto to Links.abrir, so a phone number and a message become an opened chat in one call.
 */
package br.com.teltaro.campo.ui.telas

import android.content.Context
import android.content.Intent
import android.net.Uri
import br.com.teltaro.campo.R
import br.com.teltaro.campo.data.Supabase
import java.time.LocalDate
import java.time.format.DateTimeFormatter

// Abre links (navegador, WhatsApp) e compartilha texto pelos apps do aparelho.
object Links {
    fun abrir(context: Context, url: String) {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity, such
        // as the application context.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun compartilharTexto(context: Context, texto: String) {
        val envio = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, texto)
        // The chooser always asks the user which app to share with; its title comes from the
        // compartilhar string resource.
        context.startActivity(Intent.createChooser(envio, context.getString(R.string.compartilhar)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

// Mensagens e links do WhatsApp (wa.me).
object Whats {
    /** Link wa.me para o número, com a mensagem pronta; número sem DDI ganha o 55. */
    fun texto(fone: String, mensagem: String?): String {
        val digitos = fone.filter { it.isDigit() }
        // Only digits are kept first. A result of 11 digits or fewer gets 55 prepended, so 10
        // digits become 12. A 13-digit result is used as is.
        val numero = if (digitos.length <= 11) "55$digitos" else digitos
        // Uri.encode percent-encodes the message so spaces, accents and line breaks survive in the
        // query. A null message gives the bare chat link.
        return "https://wa.me/$numero" + (mensagem?.let { "?text=" + Uri.encode(it) } ?: "")
    }

    fun orcamento(cliente: Supabase.ClienteCompleto?, o: Supabase.Orcamento): String =
        "Olá${cliente?.let { ", ${it.nome}" } ?: ""}! Segue o orçamento de controle de pragas" +
            (if (o.pragas.isNotEmpty()) " (${o.pragas.joinToString(", ")})" else "") +
            ": ${brl(o.valor)}, válido até ${dataCurta(o.validade)}." +
            (o.descricao?.takeIf { it.isNotBlank() }?.let { "\n$it" } ?: "")
}

/** Abre a conversa do WhatsApp com o número e a mensagem. */
internal fun abrirZap(context: Context, fone: String, mensagem: String?) =
    Links.abrir(context, Whats.texto(fone, mensagem))

/** Valor em reais, como no Financeiro: 1234.5 vira "R$ 1234,50". */
internal fun brl(valor: Double?): String =
    if (valor == null) "R$ —" else "R$ " + "%.2f".format(valor).replace('.', ',')

/** Data ISO (aaaa-mm-dd) como dd/mm. */
internal fun dataCurta(iso: String): String =
    runCatching { LocalDate.parse(iso.take(10)).format(DateTimeFormatter.ofPattern("dd/MM")) }.getOrDefault(iso)

/** Hoje em ISO (aaaa-mm-dd), o formato das datas do servidor e do banco local. */
internal fun hojeIso(): String = LocalDate.now().toString()
