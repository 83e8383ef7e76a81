package br.com.norvavan.maxmenu.lib.login.modelo

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

/***
 * Contém a (simulação da) estrutura de dados que o Web Service retorna para a busca das tarefas.
 *
 * **/
@Parcelize
class ResultadoComunicacaoTarefasVO (
    @SerializedName("data")
    var tarefas: ArrayList<TarefaVO>?,

    @SerializedName("success")
    var success: Boolean,

    @SerializedName("errors")
    var errors: Array<String>?
) : Parcelable
