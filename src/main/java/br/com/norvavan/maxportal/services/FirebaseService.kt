/*
 * Wraps Firebase to fetch this installation's ID and the FCM messaging token, and sends that token
 * to the server. The two fetch methods are asynchronous and report through a callback with the
 * value, or with null when the task fails. atualizarTokenFCMServidor instead blocks while its
 * request runs.
 */
package br.com.norvavan.maxportal.services

import br.com.norvavan.maxmenu.lib.api.ApiServiceLib
import br.com.norvavan.maxportal.api.ApiFactory
import br.com.norvavan.maxportal.modelos.TokenFCM

import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging

import java.io.IOException

import timber.log.Timber

class FirebaseService {

    private val install: FirebaseInstallations = FirebaseInstallations.getInstance()
    private val messaging: FirebaseMessaging = FirebaseMessaging.getInstance()

    fun obterIdInstalacao(retorno: (idInstalacao: String?) -> Unit) {
        install.id.addOnCompleteListener {
            if (it.isSuccessful) {
                retorno.invoke(it.result)
                Timber.d("ID Firebase da Instalação: ${it.result}")
            } else {
                Timber.e("Não foi possível obter o ID Firebase da Instalação")
                retorno.invoke(null)
            }
        }
    }

    fun obterTokenFCM(retorno: (tokenFCM: String?) -> Unit) {
        messaging.token.addOnCompleteListener {
            if (it.isSuccessful) {
                retorno.invoke(it.result)
            } else {
                Timber.e("Não foi possível obter o Token FCM")
                retorno.invoke(null)
            }
        }
    }

    @Throws(IOException::class)
    fun atualizarTokenFCMServidor(codigoUsuario: Int, tokenFCM: String, idFCM: String): Boolean {
        val service = ApiFactory(ApiServiceLib().urlFormatada).service

        // Sends under API version "v1"; execute() blocks until the response arrives, and an
        // IOException from it propagates to the caller.
        val retorno = service.enviarToken("v1", TokenFCM(codigoUsuario, tokenFCM, idFCM)).execute()

        // Only status 200 counts as success; any other code, including other 2xx codes, returns
        // false.
        if (retorno.code() == 200) {
            Timber.i("FCM Token: Enviado com Sucesso")
            return true
        }

        Timber.e("FCM Token: Falha ao Sincronizar Token")
        return false
    }

}
