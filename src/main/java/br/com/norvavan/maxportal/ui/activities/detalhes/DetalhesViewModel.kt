/*
 * Forwards the details screen's deadline lookup to DetalhesRepository unchanged, returning the
 * same nullable LiveData.
 */
package br.com.norvavan.maxportal.ui.activities.detalhes

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import br.com.norvavan.maxportal.data.entity.AtualizacaoEntity

/**
 * ViewModel da tela de detalhes
 */
class DetalhesViewModel(private val repository: DetalhesRepository) : ViewModel() {

    // Consultar data limite
    fun consultaDataLimite(login: String, codRotina: Int): LiveData<AtualizacaoEntity>? {
        return repository.consultaDataLimite(login, codRotina)
    }

}
