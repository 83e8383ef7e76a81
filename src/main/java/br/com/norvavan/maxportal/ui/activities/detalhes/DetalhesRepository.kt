/*
 * Gives the details screen the update-deadline lookup from the app database. The database is
 * opened lazily through AppDatabase.getInstance on the first query.
 */
package br.com.norvavan.maxportal.ui.activities.detalhes

import android.content.Context

import androidx.lifecycle.LiveData

import br.com.norvavan.maxportal.data.AppDatabase
import br.com.norvavan.maxportal.data.entity.AtualizacaoEntity

/**
 * Repositório da tela de detalhes
 */
class DetalhesRepository(private val context: Context) {

    private val database by lazy {
        AppDatabase.getInstance(context)
    }

    // Consultar data limite
    fun consultaDataLimite(login: String, codRotina: Int): LiveData<AtualizacaoEntity>? {
        // Returns null if the database or DAO is null; otherwise returns the DAO's LiveData for
        // that login and routine code.
        return database?.AtualizacaoDao()?.consultaDataLimite(login, codRotina)
    }


}
