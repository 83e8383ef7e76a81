/*
 * An immutable record of two integer codes and a non-null name.
 */
package br.com.norvavan.maxportal.modelos

data class Cliente(val codigo: Int,
                   val codigoMaxima: Int,
                   val nome: String)
