/*
 * Parcelable news item with a title, message and optional photo URL, serialized by hand.
 */
package br.com.norvavan.maxmenu.lib.login.modelo

import android.os.Parcel
import android.os.Parcelable

class NovidadeVO(var titulo: String,
                 var mensagem: String,
                 var urlFoto: String?): Parcelable {

    /**
     * Leaves urlFoto as an empty string rather than null.
     */
    constructor(titulo: String, mensagem: String): this(titulo, mensagem, "")

    /**
     * Field order here must match the reads in the Parcel constructor, since parcel values are
     * read back by position.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(titulo)
        dest.writeString(mensagem)
        dest.writeString(urlFoto)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NovidadeVO> = object : Parcelable.Creator<NovidadeVO> {
            override fun createFromParcel(source: Parcel): NovidadeVO {
                return NovidadeVO(source)
            }

            override fun newArray(size: Int): Array<NovidadeVO?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The first two strings use !!, so a null title or message in the parcel throws
     * NullPointerException.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        source.readString()
    )
}
