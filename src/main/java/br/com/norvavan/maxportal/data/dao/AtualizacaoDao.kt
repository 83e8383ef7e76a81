/*
 * Writes and watches update rows. An insert with an existing login and routine code replaces that
 * row. The LiveData query emits again when the table changes.
 */
package br.com.norvavan.maxportal.data.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import br.com.norvavan.maxportal.data.entity.AtualizacaoEntity

@Dao
interface AtualizacaoDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addAtualizacaoLogin(atualizacao: AtualizacaoEntity)

    @Query("SELECT * FROM atualizacao WHERE login = :login AND codigoRotina = :codRotina")
    fun consultaDataLimite(login: String, codRotina: Int): LiveData<AtualizacaoEntity>
}
