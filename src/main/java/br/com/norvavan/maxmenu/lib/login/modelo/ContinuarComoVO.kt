/*
 * Pairs a communication result with a list of news items and parcels them by hand; writeToParcel
 * and the Parcel constructor must handle the same fields in the same order.
 */
package br.com.norvavan.maxmenu.lib.login.modelo

import android.os.Build
import android.os.Parcel
import android.os.Parcelable

data class ContinuarComoVO(var resultadoComunicacaoVO: ResultadoComunicacaoVO,
                           var novidades: List<NovidadeVO>) : Parcelable {
    constructor(resultadoComunicacaoVO: ResultadoComunicacaoVO) :
            this(resultadoComunicacaoVO, emptyList())

    /**
     * Throws NullPointerException, through the !! assertions, if either value reads back as null.
     */
    constructor(source: Parcel) : this(
        when {
            // The class-typed readParcelable overload exists only from API 33, so older devices
            // use the classloader-only form.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> {
                source.readParcelable(
                    ResultadoComunicacaoVO::class.java.classLoader
                )
            }
            else -> {
                source.readParcelable(
                    ResultadoComunicacaoVO::class.java.classLoader,
                    ResultadoComunicacaoVO::class.java
                )
            }
        }!!,
        source.createTypedArrayList(NovidadeVO.CREATOR)!!)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(resultadoComunicacaoVO, 0)
        // Written after the result so that it matches the constructor's read order.
        dest.writeTypedList(novidades)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ContinuarComoVO> = object : Parcelable.Creator<ContinuarComoVO> {
            override fun createFromParcel(source: Parcel): ContinuarComoVO = ContinuarComoVO(source)

            override fun newArray(size: Int): Array<ContinuarComoVO?> = arrayOfNulls(size)
        }
    }
}
