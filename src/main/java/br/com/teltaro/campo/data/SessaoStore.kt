package br.com.teltaro.campo.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/** Armazenamento persistente da sessão. */
internal val Context.store: DataStore<Preferences> by preferencesDataStore(name = "sessao")

/**
 * Persistência mínima da sessão (accessToken + refreshToken + papel) em DataStore,
 * espelhada em SessaoAtual. Ao limpar, SessaoAtual volta ao default seguro (técnico).
 */
object SessaoStore {
    // Contexto de aplicação do último chamador, usado por quem não recebe context.
    @Volatile
    private var appContext: Context? = null

    internal val TOKEN = stringPreferencesKey("token")
    internal val REFRESH = stringPreferencesKey("refresh")
    internal val PAPEL = stringPreferencesKey("papel")

    suspend fun salvar(context: Context, token: String, refresh: String, papel: String) {
        // This context is stored so persistirTokens and limparSessao, which take no context, can
        // reach the store.
        appContext = context.applicationContext
        context.store.edit {
            it[TOKEN] = token
            it[REFRESH] = refresh
            it[PAPEL] = papel
        }
        SessaoAtual.refreshToken = refresh
        SessaoAtual.papel = papel
        // The token is set last, so anyone reacting to tokenFluxo already sees the new refresh
        // token and papel.
        SessaoAtual.token = token
    }

    /** Restaura sessão salva; retorna true se havia uma (sem validar/refrescar aqui). */
    suspend fun restaurar(context: Context): Boolean {
        appContext = context.applicationContext
        val prefs = context.store.data.first()
        // With no stored token, SessaoAtual is left unchanged.
        val token = prefs[TOKEN] ?: return false
        SessaoAtual.refreshToken = prefs[REFRESH]
        SessaoAtual.papel = prefs[PAPEL] ?: "tecnico"
        SessaoAtual.token = token
        return true
    }

    /** Persiste tokens novos (sem tocar no papel). */
    suspend fun persistirTokens(token: String, refresh: String) {
        SessaoAtual.refreshToken = refresh
        SessaoAtual.token = token
        // If salvar, restaurar or limpar never ran, appContext is null and the new tokens live
        // only in memory.
        appContext?.store?.edit {
            it[TOKEN] = token
            it[REFRESH] = refresh
        }
    }

    suspend fun limpar(context: Context) {
        appContext = context.applicationContext
        limparSessao()
    }

    suspend fun limparSessao() {
        // With a null appContext only memory is cleared. The token is nulled last so observers see
        // the default papel.
        appContext?.store?.edit { it.clear() }
        SessaoAtual.refreshToken = null
        SessaoAtual.papel = "tecnico"
        SessaoAtual.token = null
    }
}
