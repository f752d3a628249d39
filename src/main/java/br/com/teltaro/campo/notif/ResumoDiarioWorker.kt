/*
 * Runs as the daily background job: it restores the saved session, chooses a summary by the user's
 * role and posts at most one notification. Owners and admins get a count of radar items for today.
 * Everyone else gets a count of today's service orders that are not cancelled.
 */
package br.com.teltaro.campo.notif

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import br.com.teltaro.campo.data.SessaoAtual
import br.com.teltaro.campo.data.SessaoStore
import br.com.teltaro.campo.data.Supabase

import java.time.LocalDate
import java.time.format.DateTimeFormatter

class ResumoDiarioWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val autenticado = SessaoStore.restaurar(applicationContext)
        // With no session there is nothing to fetch; returning success avoids a retry.
        if (!autenticado || SessaoAtual.token == null) return Result.success()

        // The date is passed in yyyy-MM-dd form.
        val hoje = LocalDate.now().format(DateTimeFormatter.ISO_DATE)

        // An exception from either fetch skips the rest of the block, so that day gets no
        // notification.
        runCatching {
            if (SessaoAtual.papel == "owner" || SessaoAtual.papel == "admin") {
                val radar = Supabase.radar(hoje)
                if (radar.isNotEmpty()) {
                    // Three radar items, one of type renovacao, produce "3 aviso(s) para agir — 1
                    // renovação(ões) para fechar".
                    val renov = radar.count { it.tipo == "renovacao" }
                    // Ids 1 and 2 differ, so each summary only replaces its own previous
                    // notification.
                    Notificacoes.notificar(applicationContext, 1, "Radar de hoje", buildString {
                        append(radar.size).append(" aviso(s) para agir")
                        if (renov > 0) append(" — $renov renovação(ões) para fechar")
                    })
                }
            } else {
                // Operacional: só as OS do dia que não foram canceladas
                val dia = Supabase.osDoDia(hoje)
                // Only the first component of the returned pair is used.
                val ativas = dia.first.filter { it.status != "cancelada" }
                if (ativas.isNotEmpty()) {
                    Notificacoes.notificar(
                        applicationContext, 2, "Sua agenda de hoje",
                        "Você tem ${ativas.size} serviço(s). Bom trabalho!",
                    )
                }
            }
        }
        // Erros são ignorados; o trabalho termina sempre com sucesso

        return Result.success()
    }
}
