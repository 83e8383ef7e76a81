/*
 * Parcelable client record whose fields all default to null, so an empty instance can be built.
 */
package br.com.norvavan.maxmenu.lib.login.modelo

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ClienteVO(var codigo: Int? = null,
                     var codigoMaxima: Int? = null,
                     var nome: String? = null) : Parcelable
