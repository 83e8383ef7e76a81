/*
 * A nullable connection string and alias, made Parcelable to pass between Android components.
 */
package br.com.norvavan.maxportal.modelos

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Ambiente(var connectionString: String? = null,
                    var alias:String? = null) : Parcelable
