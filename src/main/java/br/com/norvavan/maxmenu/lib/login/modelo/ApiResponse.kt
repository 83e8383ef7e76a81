/*
 * Represents an API call outcome as a closed set of subclasses, so a when expression over them
 * needs no else branch.
 */
package br.com.norvavan.maxmenu.lib.login.modelo

sealed class ApiResponse(val ok: Boolean,
                         val msg: String? = null,
                         val result: Any? = null) {
    /**
     * The only variant with ok true; msg is always null here.
     */
    class Ok(resultVal: Any?) :
        ApiResponse(true, null, resultVal)

    class Forbidden(msgVal: String?) :
        ApiResponse(false, msgVal)

    class ForbiddenSupervisonado(msgVal: String?) :
        ApiResponse(false, msgVal)

    class BadRequest(msgVal: String?) :
        ApiResponse(false, msgVal)

    class NetworkOrRequestError(msgVal: String?) :
        ApiResponse(false, msgVal)
}
