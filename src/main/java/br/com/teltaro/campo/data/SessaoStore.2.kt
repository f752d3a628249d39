package br.com.teltaro.campo.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/** Armazenamento persistente da sessão. */
internal val Context.store: DataStore<Preferences> by preferencesDataStore(name = "sessao")
