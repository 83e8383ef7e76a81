package br.com.norvavan.maxmenu.lib.login.modelo

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/*
 * Classe que simula a comunicacao com o Web services, nesse caso em especial
 * onde o objeto de retorno pode ser null OU um objeto simples de comunicacao eh suficiente
 * sem a necessidade da criacao de outra classe tipada.
 */
@Parcelize
class ResultadoComunicacaoSimplesVO(
    var success: Boolean,
    var errors: ArrayList<String>
) : Parcelable
