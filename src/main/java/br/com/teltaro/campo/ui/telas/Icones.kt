/*
 * Maps the names the screens use to Material filled icons. Each entry is a getter with no backing
 * field, so every read returns the Icons.Filled vector directly.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Hive
import androidx.compose.material.icons.filled.People
import androidx.compose.ui.graphics.vector.ImageVector

// Ícones do app pelos nomes que as telas usam.
object Icones {
    val Colmeia: ImageVector get() = Icons.Filled.Hive
    val Pendentes: ImageVector get() = Icons.Filled.CloudSync
    val Clientes: ImageVector get() = Icons.Filled.People
    val Caneta: ImageVector get() = Icons.Filled.Edit
}
