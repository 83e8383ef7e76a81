/*
 * Holds a login outcome: a success flag, error messages and communication data, defaulting to an
 * empty, unsuccessful result.
 */
package br.com.norvavan.maxportal.modelos

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class ResultadoLoginVO(
    var data: DadosComunicacaoVO = DadosComunicacaoVO(),
    var success: Boolean = false,
    var errors: Array<String> = arrayOf()
): Parcelable
