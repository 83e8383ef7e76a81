/*
 * Parcelable holder for an expiration time in minutes and a user-interaction flag, both defaulted.
 */
package br.com.norvavan.maxmenu.lib.login.modelo

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class IdentificadorUnicoVO(var tempoExpiracaoEmMinutos: Int = 0,
                                var solicitaIteracaoUsuario: Boolean = false): Parcelable
