package br.com.norvavan.maxmenu.lib.login.modelo

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/*
 * Classe que simula a comunicacao com o Web services utilizado para o envio
 * do token FCM para o servidor
 */
@Deprecated(message = "Aparentemente não utiliza mais")
@Parcelize
class ResultadoComunicacaoTokenFcmVO (
    var success: Boolean = false,
    var errors: Array<String>? = arrayOf()

) : Parcelable
