/*
 * Parcelable reply to a command, built by default as a failure with no error messages and an empty
 * response.
 */
package br.com.norvavan.maxmenu.lib.util

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
class RespostaComando(
    val sucesso : Boolean = ERRO,
    val erros : List<String> = mutableListOf(),
    val resposta: String = "") : Parcelable {

    companion object {
        const val SUCESSO = true
        const val ERRO = false
    }
}
