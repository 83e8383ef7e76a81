/*
 * Holds a script task's reply as Gson-mapped, parcelable data: column names, rows of string
 * values, a message, an alert and an error flag.
 */
package br.com.norvavan.maxmenu.lib.login.modelo

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

/**
 * The possuiErro field is read from the JSON key ocorreuErro, not from its own name.
 */
@Parcelize
class ResponseTarefaScript (
    @SerializedName("colunas")
    var colunas: List<String> = mutableListOf(),
    @SerializedName("valores")
    var valores: MutableList<ArrayList<String>>? = arrayListOf(),
    @SerializedName("mensagem")
    var mensagem: String? = null,
    @SerializedName("alerta")
    var alerta: String? = null,
    @SerializedName("ocorreuErro")
    var possuiErro: Boolean = false
) : Parcelable
