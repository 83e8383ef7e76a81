/*
 * Bundles a token, its expiry, user, client and routine-version list into one Parcelable value.
 */
package br.com.norvavan.maxportal.modelos

import android.os.Parcelable

import br.com.norvavan.maxmenu.lib.login.modelo.ClienteVO
import br.com.norvavan.maxmenu.lib.login.modelo.UsuarioVO

import kotlinx.android.parcel.Parcelize

/**
 * All five properties have defaults, so an instance can be built with no arguments.
 */
@Parcelize
data class DadosComunicacaoVO(
    var access_token : String? = null,
    var expires_in : String? = null,
    var usuario : UsuarioVO = UsuarioVO(),
    var cliente : ClienteVO = ClienteVO(),
    var rotinaVersao : List<RotinasVersaoVO> = emptyList()
): Parcelable
