/*
 * Room access to os_dia. doDia re-emits the given date's rows ordered by numero, limparAntigas
 * deletes dates that compare lower as text, and upsertAll replaces rows with the same id.
 */
package br.com.teltaro.campo.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OsDiaDao {
    @Query("SELECT * FROM os_dia WHERE date = :date ORDER BY numero ASC")
    fun doDia(date: String): Flow<List<OsDia>>

    @Query("DELETE FROM os_dia WHERE date < :date")
    suspend fun limparAntigas(date: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(itens: List<OsDia>)
}
