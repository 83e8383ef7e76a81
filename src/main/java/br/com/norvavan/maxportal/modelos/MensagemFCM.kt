/*
 * Pairs a user code with a device identifier; Gson maps these fields to the CodigoUsuario and
 * IdentificadorUnico JSON keys.
 */
package br.com.norvavan.maxportal.modelos

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class MensagemFCM(
    @SerializedName("CodigoUsuario")
    var codigoUsuario: Int? = 0,
    @SerializedName("IdentificadorUnico")
    var idDevice: String? = ""
    ): Parcelable
