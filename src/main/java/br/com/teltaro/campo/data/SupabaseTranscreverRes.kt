/*
 * Sends audio bytes as one multipart part named audio to the transcricao endpoint under
 * Supabase.API_CERT, with only a bearer token, and returns the raw HttpResponse.
 */
package br.com.teltaro.campo.data

import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders

suspend fun transcreverRes(audio: ByteArray, nomeArquivo: String, token: String): HttpResponse =
    Supabase.http.post("${Supabase.API_CERT}/transcricao") {
        header("Authorization", "Bearer $token")
        setBody(MultiPartFormDataContent(formData {
            append("audio", audio, Headers.build {
                // The part is declared audio/mp4 whatever nomeArquivo says; the name only fills
                // the filename field.
                append(HttpHeaders.ContentType, "audio/mp4")
                append(HttpHeaders.ContentDisposition, "filename=\"$nomeArquivo\"")
            })
        }))
    }
