/*
 * User session holder whose arguments all have defaults, so SessaoUsuario() gives an empty
 * session. Only codigoUsuario cannot change afterwards.
 */
package br.com.norvavan.maxportal.modelos

import java.util.Date

class SessaoUsuario (
    val codigoUsuario: Int? = null,
    var nome: String? = null,
    var email: String? = null,
    var codigoCliente: Int? = null,
    var codigoClienteMaxima: Int? = null,
    var loginSupervisonado: Boolean = false,
    var dataHoraAlarme: Date? = null
) {

}
