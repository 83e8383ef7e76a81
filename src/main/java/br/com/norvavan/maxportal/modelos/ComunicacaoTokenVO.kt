/*
 * A Parcelable success flag plus a nullable array of error strings.
 */
package br.com.norvavan.maxportal.modelos

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class ComunicacaoTokenVO(var success: Boolean, var errors: Array<String>?) : Parcelable {
}
