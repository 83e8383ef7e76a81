/*
 * Parcelable payload of access token, expiry, user, client and RotinaVersaoVO list, all defaulted
 * so an empty instance can be built.
 */
package br.com.norvavan.maxmenu.lib.login.modelo

import android.os.Parcelable
import kotlinx.android.parcel.IgnoredOnParcel
import kotlinx.android.parcel.Parcelize

@Parcelize
data class DadosComunicacaoVO(var access_token: String? = null,
                              var expires_in: String? = null,
                              var usuario: UsuarioVO = UsuarioVO(),
                              var cliente: ClienteVO = ClienteVO(),
                              var rotinaVersao: List<RotinaVersaoVO> = emptyList()) : Parcelable {

    /**
     * Left out of the parcel, so it is null again after unparceling.
     */
    @IgnoredOnParcel
    var identificadorUnico: IdentificadorUnicoVO? = null
}
