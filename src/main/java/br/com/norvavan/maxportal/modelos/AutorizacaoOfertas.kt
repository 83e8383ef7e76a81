/*
 * Eight mutable Boolean flags, all defaulting to false, made Parcelable so an instance can be
 * passed between Android components.
 */
package br.com.norvavan.maxportal.modelos

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Built with no arguments, every flag is false, and callers set the ones they need.
 */
@Parcelize
data class AutorizacaoOfertas(var max_pedido:Boolean = false,
                              var max_catalogo: Boolean = false,
                              var max_farma: Boolean = false,
                              var max_promotor: Boolean = false,
                              var max_b2b: Boolean = false,
                              var max_com: Boolean = false,
                              var max_motorista: Boolean = false,
                              var max_pronta_entrega: Boolean = false) : Parcelable
