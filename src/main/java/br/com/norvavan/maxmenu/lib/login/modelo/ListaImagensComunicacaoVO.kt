/*
 * Parcelable response wrapper holding routine entries, a success flag and error messages, with
 * lookup by routine code.
 */
package br.com.norvavan.maxmenu.lib.login.modelo

import android.os.Parcelable

import androidx.annotation.NonNull

import kotlinx.android.parcel.Parcelize

@Parcelize
class ListaImagensComunicacaoVO(
    var data: List<RotinaVersaoVO>,
    var success: Boolean,
    var errors: Array<String>) : Parcelable {

    constructor() : this(ArrayList(), false, arrayOf<String>())

    fun rotinaDisponivel(@NonNull codigoRotina: Int): RotinaVersaoVO? {
        try {
            // single throws when no entry matches or more than one matches, so null means either
            // zero or duplicate matches, e.g. codes [5, 5] looked up with 5 give null.
            return this.data.single { it.codigoRotina == codigoRotina }
        } catch (e: NoSuchElementException) {
            return null
        } catch (e: IllegalArgumentException) {
            return null
        }
    }

}
