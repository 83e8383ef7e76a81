/*
 * Holds a parcelable map from String keys to Boolean flags, empty by default.
 */
package br.com.norvavan.maxportal.modelos

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
class ControladorDeProdutoVO(
    var produtoInicializado: HashMap<String, Boolean> = HashMap()
): Parcelable
