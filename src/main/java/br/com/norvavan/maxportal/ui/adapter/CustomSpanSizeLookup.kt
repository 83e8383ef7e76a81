/*
 * Makes each CabecalhoMenu header span all colunas of the grid, while every other item takes one
 * cell.
 */
package br.com.norvavan.maxportal.ui.adapter

import androidx.recyclerview.widget.GridLayoutManager

import br.com.norvavan.maxportal.modelos.CabecalhoMenu

class CustomSpanSizeLookup(var itens : List<Any>, var colunas : Int) : GridLayoutManager.SpanSizeLookup() {

    override fun getSpanSize(position: Int): Int {
        return if (itens[position] is CabecalhoMenu) colunas else 1
    }
}
