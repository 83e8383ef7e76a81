/*
 * Carries one task's result as parcelable data that Gson fills from the keys codigo, retorno and
 * validade.
 */
package br.com.norvavan.maxmenu.lib.login.modelo

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.Date

import kotlinx.android.parcel.Parcelize

/**
 * The resposta field starts empty rather than null.
 */
@Parcelize
class ResultadoTarefaVO(
    @SerializedName("codigo")
    var tarefa: Int = 0,
    @SerializedName("retorno")
    var resposta: String? = "",
    @SerializedName("validade")
    var validade: Date? = null
) : Parcelable
