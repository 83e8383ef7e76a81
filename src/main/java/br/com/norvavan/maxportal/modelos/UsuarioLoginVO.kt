/*
 * Mutable, parcelable login form with current and new password; each field defaults to empty but
 * accepts null.
 */
package br.com.norvavan.maxportal.modelos

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class UsuarioLoginVO(
    var login: String? = "",
    var password: String? = "",
    var newPassword: String? = ""
) : Parcelable
