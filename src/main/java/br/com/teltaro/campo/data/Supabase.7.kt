package br.com.teltaro.campo.data

import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object Supabase {
    /**
     * Ignoring unknown keys lets the error and success DTOs decode even when the server sends
     * extra fields.
     */
    private val jsonSolto = Json { ignoreUnknownKeys = true }

    // Fire-and-forget: marca uma acao de onboarding da empresa. Falhas silenciadas de proposito.
    suspend fun onboardingMarcar(acao: String, codigo: String) {
        try {
            // With no company id there is nothing to mark, so the call ends silently.
            val empresa = companyId() ?: return
            autenticado {
                http.post("$BASE/functions/v1/preferencias_onboarding") {
                    contentType(ContentType.Application.Json)
                    setBody(OnboardingMarca(company_id = empresa, acao = acao, codigo = codigo))
                }
            }
        } catch (e: Exception) { /* nao bloqueia o uso por causa da telemetria */ }
    }

    // Transcreve o audio ditado. Em erro devolve Falha, ou NaoConfigurada se o servidor
    // responder 503 com "transcricao_nao_configurada".
    suspend fun transcrever(audio: ByteArray, nomeArquivo: String): ResultadoTranscricao? {
        // A null from autenticado is returned as null, which callers see as different from Falha.
        val res = autenticado {
            http.post("$BASE/functions/v1/transcrever") {
                setBody(MultiPartFormDataContent(formData {
                    append("audio", audio, Headers.build {
                        // The part is always labelled audio/mp4, whatever extension nomeArquivo
                        // has.
                        append(HttpHeaders.ContentType, "audio/mp4")
                        append(HttpHeaders.ContentDisposition, "filename=\"$nomeArquivo\"")
                    })
                }))
            }
        } ?: return null
        if (!res.status.isSuccess()) {
            if (res.status == HttpStatusCode.ServiceUnavailable) {
                // If the 503 body is missing or not valid JSON, the detail becomes null and the
                // call falls through to Falha, the same as any other error status.
                val d = try { jsonSolto.decodeFromString<CertificadoErro>(res.bodyAsText()).detail } catch (e: Exception) { null }
                if (d == "transcricao_nao_configurada") return ResultadoTranscricao.NaoConfigurada
            }
            return ResultadoTranscricao.Falha
        }
        // A success body that cannot be parsed is treated as Falha instead of throwing.
        val o = try { jsonSolto.decodeFromString<TranscricaoOk>(res.bodyAsText()) } catch (e: Exception) { null }
            ?: return ResultadoTranscricao.Falha
        return ResultadoTranscricao.Texto(o.texto)
    }

    // Emite o certificado de uma O.S. Em recusa devolve o motivo do servidor; 402 = sem saldo.
    suspend fun emitirCertificado(osId: String): ResultadoCertificado? {
        val res = autenticado {
            http.post("$BASE/functions/v1/emitir_certificado") {
                contentType(ContentType.Application.Json)
                setBody(CertBody(os_id = osId))
            }
        } ?: return null
        if (!res.status.isSuccess()) {
            val detalhe = try { jsonSolto.decodeFromString<CertificadoErro>(res.bodyAsText()).detail } catch (e: Exception) { null }
            return ResultadoCertificado.Recusado(
                mensagem = detalhe ?: "Não deu para emitir agora. Tente de novo em instantes.",
                semSaldo = res.status == HttpStatusCode.PaymentRequired,
            )
        }
        val ok = res.body<CertificadoOk>()
        return ResultadoCertificado.Emitido(ok.pdf_url, ok.verificacao_url)
    }

    suspend fun empresa(): Empresa? {
        // The query asks for at most one row. An empty list gives null through firstOrNull.
        val path = "teltaro_companies?select=id,nome,cnpj,cit_fone,rt_nome,rt_conselho,rt_registro,registro_pj_conselho&limit=1"
        return autenticado { http.get("$BASE/rest/v1/$path") { accept(ContentType.Application.Json) } }
            ?.takeIf { it.status.isSuccess() }?.body<List<Empresa>>()?.firstOrNull()
    }

    // Salva os dados da empresa (nome, CNPJ, fone, registro PJ). Bool = persistido.
    suspend fun atualizarEmpresa(id: String, nome: String, cnpj: String, citFone: String, registroPj: String): Boolean =
        autenticado {
            http.patch("$BASE/rest/v1/teltaro_companies?id=eq.$id") {
                contentType(ContentType.Application.Json)
                // With return=minimal the server sends no row back, so only the status decides the
                // Boolean.
                header("Prefer", "return=minimal")
                setBody(EmpresaUp(nome = nome, cnpj = cnpj, cit_fone = citFone, registro_pj_conselho = registroPj))
            }
        }?.status?.isSuccess() ?: false

    // Salva o Responsável Técnico. Bool = persistido, pra tela não dar "salvo ✓" no vazio.
    suspend fun atualizarRt(id: String, nome: String, conselho: String, registro: String): Boolean =
        autenticado {
            http.patch("$BASE/rest/v1/teltaro_companies?id=eq.$id") {
                contentType(ContentType.Application.Json)
                header("Prefer", "return=minimal")
                setBody(RtUp(rt_nome = nome, rt_conselho = conselho, rt_registro = registro))
            }
        }?.status?.isSuccess() ?: false

}
