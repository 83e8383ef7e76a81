/*
 * Parcelable, Gson-mapped record of a user code, token and id, each defaulting to 0 or an empty
 * string so a no-argument constructor exists.
 */
package br.com.norvavan.maxmenu.lib.login.modelo

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

@Deprecated(message = "Aparentemente Não utilizado")
@Parcelize
data class TokenFcmVO(
    @SerializedName("codigoUsuario") var codigoUsuario: Int = 0,
    @SerializedName("token") var token: String = "",
    @SerializedName("id") var id: String = ""
) : Parcelable
