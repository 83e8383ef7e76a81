/*
 * Pairs a user code with an FCM token and id, and can be passed between Android components as a
 * Parcelable.
 */
package br.com.norvavan.maxportal.modelos

import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize
import android.os.Parcelable

@Parcelize
data class TokenFCM(
    @SerializedName(value = "codigoUsuario") var codigoUsuario: Int? = 0,
    @SerializedName(value = "token") var tokenFCM: String? = "",
    @SerializedName(value = "id")var idFCM: String? = ""
): Parcelable
