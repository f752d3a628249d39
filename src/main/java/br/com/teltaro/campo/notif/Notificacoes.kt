/*
 * Creates the morning summary notification channel, schedules the daily summary worker, and posts
 * notifications on that channel that open MainActivity when tapped. criarCanais has to run before
 * notificar, because notificar posts to CANAL_RESUMO and the channel must already exist for the
 * notification to be shown. ResumoDiarioWorker is the class that calls notificar once the schedule
 * fires.
 */
package br.com.teltaro.campo.notif

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import br.com.teltaro.campo.MainActivity
import br.com.teltaro.campo.R

import java.time.Duration
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.concurrent.TimeUnit

object Notificacoes {
    const val CANAL_RESUMO = "resumo_diario"

    fun criarCanais(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(
                CANAL_RESUMO, "Resumo do dia",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply { description = "Agenda do técnico e radar do dono, uma vez por manhã" }
        )
    }

    fun agendarResumoDiario(context: Context) {
        val agora = LocalDateTime.now()
        // The first run is aimed at 07:30 local time. At 08:00, today's 07:30 has already passed,
        // so the target moves to tomorrow and the delay is 23h30. At exactly 07:30 it also moves a
        // day.
        var alvo = agora.toLocalDate().atTime(LocalTime.of(7, 30))
        if (!agora.isBefore(alvo)) alvo = alvo.plusDays(1)
        val atraso = Duration.between(agora, alvo)

        // The initial delay only places the first run; later runs repeat every 24 hours from that
        // point.
        val pedido = PeriodicWorkRequestBuilder<ResumoDiarioWorker>(24, TimeUnit.HOURS)
            .setInitialDelay(atraso.toMinutes(), TimeUnit.MINUTES)
            .build()
        // With KEEP, an existing job under this name stays as it is, so repeated calls neither
        // reset nor duplicate the schedule.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "resumo_diario", ExistingPeriodicWorkPolicy.KEEP, pedido,
        )
    }

    /**
     * Posting again with the same id replaces the earlier notification with that id.
     */
    fun notificar(context: Context, id: Int, titulo: String, corpo: String) {
        // Request code 0 with the same intent means every notification reuses one PendingIntent.
        val abrir = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val n = NotificationCompat.Builder(context, CANAL_RESUMO)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(titulo)
            .setContentText(corpo)
            .setStyle(NotificationCompat.BigTextStyle().bigText(corpo))
            .setContentIntent(abrir)
            .setAutoCancel(true)
            .build()

        // Falha ao exibir a notificação é ignorada — não derruba
        runCatching {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(id, n)
        }
    }
}
