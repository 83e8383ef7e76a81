/*
 * Bundles login credentials, a replacement password, FCM identifiers and a device identifier into
 * one parcelable value.
 */
package br.com.norvavan.maxmenu.lib.login.modelo

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Empty-string and false defaults allow a no-argument instance that can still be parcelled.
 */
@Parcelize
data class UsuarioLoginVO (
    var login: String = "",
    var password: String = "",
    var newPassword: String = "",
    var loginAdmin: String = "",
    var idFCM: String= "",
    var tokenFCM: String = "",
    var identificadorUnicoAparelho: String = "",
    var hashLiberacao: String = "",
    var permiteAtualizarVinculo: Boolean = false
) : Parcelable
