/*
 * Declares a class with no properties or members, so its instances carry only their type.
 */
package br.com.norvavan.maxportal.modelos

class EventoReiniciar
