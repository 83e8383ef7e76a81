/*
 * Mutable routine-version holder whose fields are all nullable. @Parcelize generates its
 * Parcelable implementation, so instances can be put into an Intent or Bundle.
 */
package br.com.norvavan.maxportal.modelos

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class RotinasVersaoVO(

    var nomeRotina : String?,
    var codigoRotina : Int?,
    var codigoVersao : Int?,
    var linkAcesso: String?,
    var linkDownload: String?,
    var linkAcessoPDV : String?,
    var versao : String?,
    var ativo : Boolean?,
    var packageName : String?,
    var dataLimiteAtualizacao :String?
) : Parcelable
