/*
 * A Parcelable holder for a single mutable, non-null title string.
 */
package br.com.norvavan.maxportal.modelos

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class CabecalhoMenu(var titulo: String) : Parcelable
