package br.com.teltaro.campo.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Espelho local das OS agendadas para o dia.
 */
@Entity(tableName = "os_dia")
data class OsDia(
    @PrimaryKey val id: String,
    val numero: Int,
    val clienteNome: String,
    val endereco: String,
    val status: String,
    val date: String,
)
