/*
 * Models a user's identity, company and product data, and converts it to and from a flat JSON
 * object whose keys match the property names. Preferences persists a Login through toStringJson
 * and rebuilds it with fromJson, so the two methods must stay in step: a key renamed in one but
 * not the other breaks the saved login.
 */
package br.com.velvador.maxlgpd.lib.model

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

class Login(
    var nomeUsuario: String = "",
    var loginUsuario: String = "",
    var codigoUsuario: String = "",
    var nomeEmpresa: String = "",
    var codigoEmpresa: String = "",
    var codigoMaxima: String = "",
    val dataAceite: String = "",
    var nomeProduto: String = "",
    var producao: Boolean = false
) : Serializable {

    companion object {
        @Throws(JSONException::class)
        fun fromJson(jsonString: String): Login? {
            val jsonObject = JSONObject(jsonString)

            val nome = jsonObject.getString("nomeUsuario")
            val login = jsonObject.getString("loginUsuario")
            val codigoUsuario = jsonObject.getString("codigoUsuario")
            val nomeEmpresa = jsonObject.getString("nomeEmpresa")
            val codigoEmpresa = jsonObject.getString("codigoEmpresa")
            val codigoMaxima = jsonObject.getString("codigoMaxima")
            val dataAceite = jsonObject.getString("dataAceite")
            val nomeProduto = jsonObject.getString("nomeProduto")
            val producao = jsonObject.getBoolean("producao")

            return Login(
                nome,
                login,
                codigoUsuario,
                nomeEmpresa,
                codigoEmpresa,
                codigoMaxima,
                dataAceite,
                nomeProduto,
                producao
            )
        }
    }

    /**
     * producao is written as a JSON boolean, which matches getBoolean in fromJson. Empty strings
     * are kept as "", so they survive the round trip.
     */
    fun toStringJson(): String {
        val jsonObject = JSONObject()

        jsonObject.put("nomeUsuario", this.nomeUsuario)
        jsonObject.put("loginUsuario", this.loginUsuario)
        jsonObject.put("codigoUsuario", this.codigoUsuario)
        jsonObject.put("nomeEmpresa", this.nomeEmpresa)
        jsonObject.put("codigoEmpresa", this.codigoEmpresa)
        jsonObject.put("codigoMaxima", this.codigoMaxima)
        jsonObject.put("dataAceite", this.dataAceite)
        jsonObject.put("nomeProduto", this.nomeProduto)
        jsonObject.put("producao", this.producao)

        return jsonObject.toString()
    }
}
