/*
 * Parcelable data class holding one routine's codes, links, version text, active flag, package
 * name and Base64 image, where Parcelize writes only the constructor properties.
 */
package br.com.norvavan.maxmenu.lib.login.modelo

import android.os.Parcelable

import kotlinx.android.parcel.IgnoredOnParcel
import kotlinx.android.parcel.Parcelize

@Parcelize
data class RotinaVersaoVO(
    var nomeRotina: String?,
    var codigoRotina: Int?,
    var codigoVersao: Int?,
    var linkAcesso: String?,
    var linkDownload: String?,
    var linkAcessoPDV: String?,
    var versao: String?,
    var ativo: Boolean?,
    var packageName: String?,
    var imagemBase64: String?
) : Parcelable {
    /**
     * These body properties are left out of equals, hashCode, copy and the parcel, so they are
     * null after unparcelling.
     */
    @IgnoredOnParcel
    var codigoAmbiente: Int? = null
    @IgnoredOnParcel
    var descricaoAmbiente: String? = null
}
