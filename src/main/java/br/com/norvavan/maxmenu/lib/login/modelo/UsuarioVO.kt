/*
 * Carries a user's identity and server connection settings as one parcelable value.
 */
package br.com.norvavan.maxmenu.lib.login.modelo

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Every field defaults to null, so a no-argument instance is allowed.
 */
@Parcelize
data class UsuarioVO(
    var codigo: Int? = null,
    var nome: String? = null,
    var email: String? = null,
    var login: String? = null,
    var senha: String? = null,
    var endereco: String? = null,
    var porta: String? = null,
    var baseRest: String? = null,
    var versaoApi: String? = null
) : Parcelable
