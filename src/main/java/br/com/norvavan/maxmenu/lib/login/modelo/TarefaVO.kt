/*
 * Parcelable, Gson-mapped task record with operation type, registration date, code, package name
 * and parameters, where the parametros property maps to the JSON key parametro.
 */
package br.com.norvavan.maxmenu.lib.login.modelo

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.Date

import kotlinx.android.parcel.Parcelize

@Parcelize
data class TarefaVO(
    @SerializedName("tipoDeOperacao") var tipoDeOperacao: Int = 0,
    @SerializedName("dataDeCadastro") var dataDeCadastro: Date? = null,
    @SerializedName("codigo") var codigo: Int = 0,
    @SerializedName("packageName") var packageName: String? = "",
    @SerializedName("parametro") var parametros: String? = ""
) : Parcelable
