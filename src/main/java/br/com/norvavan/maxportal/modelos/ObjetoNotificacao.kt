/*
 * Carries a notification's type code and an optional data string, which Gson reads from the
 * TipoMensagem and Dados keys. The class is parcelable, so it can be passed between Android
 * components.
 */
package br.com.norvavan.maxportal.modelos

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ObjetoNotificacao (
    @SerializedName("TipoMensagem")
    val tipo: Int = TIPO_INFORMATIVO,
    @SerializedName("Dados")
    val data: String? = null
) : Parcelable {
    /**
     * The type codes run from 0 to 5, and the constructor defaults to 0 (informative).
     */
    companion object {
        const val TIPO_INFORMATIVO = 0
        const val TIPO_ATUALIZACAO = 1
        const val TIPO_BUSCARBASE = 2
        const val TIPO_EXECUTAR_CONSULTA = 3
        const val TIPO_LOGOUT = 4

        const val TIPO_GENERICA = 5

    }

}
