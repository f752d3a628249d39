/*
 * Adds voice dictation to a multi-line description field. The trailing icon requests microphone
 * permission when needed and records to a temporary file. A second tap stops the recorder and
 * sends the file for transcription, and the result is appended to the field. The recording phase,
 * notice, recorder, current file and retry file are remembered MutableState values owned by the
 * composable, and the helper functions write to them directly.
 */
package br.com.teltaro.campo.ui.telas

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import br.com.teltaro.campo.Marca
import br.com.teltaro.campo.data.Supabase
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Campo de descrição com ditado: o microfone grava o áudio e, ao parar, o texto transcrito
 * (Supabase.transcrever) entra no fim da descrição.
 */
@Composable
internal fun CampoDescricaoDitado(texto: String, aoMudar: (String) -> Unit) {
    val context = LocalContext.current
    val escopo = rememberCoroutineScope()
    val estado = remember { mutableStateOf(EstadoDitado.PARADO) }
    val aviso = remember { mutableStateOf<AvisoDitado?>(null) }
    val gravador = remember { mutableStateOf<MediaRecorder?>(null) }
    val arquivo = remember { mutableStateOf<File?>(null) }
    val pendenteRetry = remember { mutableStateOf<File?>(null) }
    // These are read through State so the transcription coroutine, which finishes later, uses the
    // text and callback as they are at that moment, not as they were when recording stopped. Text
    // typed while waiting is therefore kept.
    val textoAtual = rememberUpdatedState(texto)
    val aoMudarAtual = rememberUpdatedState(aoMudar)
    // Keyed on Unit, so the effect is set up once when the field enters composition. The helper
    // receives the recorder and file states plus the effect scope, and returns the disposal
    // result.
    DisposableEffect(Unit) { CampoDescricaoDitadoDispose(gravador, this, arquivo) }
    val permissao = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) campoDescricaoDitadoGravar(context, gravador, arquivo, estado, aviso)
        else aviso.value = AvisoDitado("Sem acesso ao microfone — digite a descrição.", true)
    }

    OutlinedTextField(
        value = texto,
        onValueChange = aoMudar,
        label = { Text("Descrição") },
        minLines = 3,
        modifier = Modifier.fillMaxWidth(),
        trailingIcon = {
            IconButton(enabled = estado.value != EstadoDitado.TRANSCREVENDO, onClick = {
                when {
                    estado.value == EstadoDitado.GRAVANDO -> {
                        // The recorder is taken out of state before it is stopped. The stop call
                        // is wrapped because MediaRecorder.stop throws when no valid audio was
                        // captured, for example after a very short tap. Release still runs either
                        // way.
                        val r = gravador.value
                        gravador.value = null
                        runCatching { r?.stop() }
                        r?.release()
                        arquivo.value?.let { campoDescricaoDitadoTranscrever(escopo, estado, aviso, pendenteRetry, textoAtual, aoMudarAtual, arquivo, it) }
                    }
                    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED ->
                        campoDescricaoDitadoGravar(context, gravador, arquivo, estado, aviso)
                    else -> permissao.launch(Manifest.permission.RECORD_AUDIO)
                }
            }) { CampoDescricaoDitadoIcone(estado) }
        },
    )
    val ditado = aviso.value
    if (ditado != null || pendenteRetry.value != null) {
        CampoDescricaoDitadoLinha(ditado, if (ditado?.erro == true) Marca.ruim else Marca.suave, escopo, textoAtual, aoMudarAtual, pendenteRetry, estado, aviso, arquivo)
    }
}

/** Começa a gravar num arquivo temporário (AAC em MP4, o tipo que a transcrição recebe). */
private fun campoDescricaoDitadoGravar(
    context: Context,
    gravador: MutableState<MediaRecorder?>,
    arquivo: MutableState<File?>,
    estado: MutableState<EstadoDitado>,
    aviso: MutableState<AvisoDitado?>,
) {
    val f = File.createTempFile("ditado", ".m4a", context.cacheDir)
    val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
    try {
        // These setters must run in this order: source, then format, then encoder and output file,
        // then prepare before start. Otherwise MediaRecorder throws IllegalStateException.
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        r.setOutputFile(f.absolutePath)
        r.prepare()
        r.start()
    } catch (e: Exception) {
        r.release()
        f.delete()
        aviso.value = AvisoDitado("Não deu para usar o microfone agora.", true)
        return
    }
    // The earlier recording file is deleted and replaced only after a successful start.
    arquivo.value?.delete()
    arquivo.value = f
    gravador.value = r
    estado.value = EstadoDitado.GRAVANDO
    aviso.value = AvisoDitado("Gravando… toque no quadrado para parar.", false)
}

/**
 * Envia o áudio para transcrição. Texto entra no fim da descrição; não configurada mostra o aviso;
 * qualquer outra falha guarda o arquivo para "Tentar novamente".
 */
internal fun campoDescricaoDitadoTranscrever(
    escopo: CoroutineScope,
    estado: MutableState<EstadoDitado>,
    aviso: MutableState<AvisoDitado?>,
    pendenteRetry: MutableState<File?>,
    textoAtual: State<String>,
    aoMudarAtual: State<(String) -> Unit>,
    arquivo: MutableState<File?>,
    audio: File,
) {
    estado.value = EstadoDitado.TRANSCREVENDO
    pendenteRetry.value = null
    aviso.value = AvisoDitado("Transcrevendo…", false)
    escopo.launch {
        // Any exception, including a failed file read, becomes null and takes the else branch, so
        // the audio is kept for a retry.
        val r = try { Supabase.transcrever(audio.readBytes(), audio.name) } catch (e: Exception) { null }
        when (r) {
            is Supabase.ResultadoTranscricao.Texto -> {
                // Trailing whitespace is trimmed and a single space joins the parts. "Filtro
                // trocado  " plus "sem vazamento" gives "Filtro trocado sem vazamento", and an
                // empty field receives the transcript alone.
                val atual = textoAtual.value.trimEnd()
                aoMudarAtual.value(if (atual.isEmpty()) r.texto else "$atual ${r.texto}")
                aviso.value = null
            }
            Supabase.ResultadoTranscricao.NaoConfigurada ->
                aviso.value = AvisoDitado("O ditado por voz ainda não está configurado. Digite a descrição.", true)
            else -> {
                aviso.value = AvisoDitado("Não deu para transcrever o áudio.", true)
                pendenteRetry.value = audio
            }
        }
        // Sem nova tentativa pendente, o áudio não serve mais.
        if (pendenteRetry.value == null) {
            audio.delete()
            // The state is cleared only if it still points at this audio, because a newer
            // recording may have replaced it while the request was running.
            if (arquivo.value == audio) arquivo.value = null
        }
        estado.value = EstadoDitado.PARADO
    }
}
