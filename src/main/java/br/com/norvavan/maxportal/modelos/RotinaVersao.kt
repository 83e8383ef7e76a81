/*
 * Describes a routine's name, code, version, access link and download link; every field is
 * nullable and defaults to null.
 */
package br.com.norvavan.maxportal.modelos

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class RotinaVersao(
    var nomeRotina: String? = null,
    var codigoRotina: Int? = null,
    var codigoVersao: Int? = null,
    var linkAcesso: String? = null,
    var linkDownload: String? = null,
    var versao: String? = null
): Parcelable
