/*
 * Supplies the detail screen's ViewModel built around the given repository.
 */
package br.com.norvavan.maxportal.ui.activities.detalhes

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Fábrica do ViewModel da tela de detalhes
 */
class ViewModelFactory(private val repository: DetalhesRepository) : ViewModelProvider.Factory {

    /**
     * Ignores modelClass and always builds a DetalhesViewModel with the shared repository.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = DetalhesViewModel(repository) as T
}
