/*
 * Cleans up dictation when the effect leaves composition: releases the recorder, then deletes the
 * temporary audio file.
 */
package br.com.teltaro.campo.ui.telas

import android.media.MediaRecorder

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import java.io.File

internal fun CampoDescricaoDitadoDispose(
    gravador: MutableState<MediaRecorder?>,
    escopo: DisposableEffectScope,
    arquivo: MutableState<File?>,
): DisposableEffectResult = escopo.onDispose {
    // runCatching swallows release errors so the file deletion below still runs.
    gravador.value?.let { runCatching { it.release() } }
    val temp = arquivo.value
    if (temp != null) {
        temp.delete()
    }
}
