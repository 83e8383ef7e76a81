/*
 * Collects user and company details through its setters into one Login, then shows the terms in a
 * dialog with a WebView. The first acceptance stores a copy of those details with the acceptance
 * time. It also clears the sent flag and registers the receiver that posts them. limparDados
 * unregisters that receiver again. Only the values present at acceptance are saved, so the setters
 * must run before the user accepts.
 */
package br.com.velvador.maxlgpd.lib.util

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import br.com.velvador.maxlgpd.lib.R
import br.com.velvador.maxlgpd.lib.data.Preferences
import br.com.velvador.maxlgpd.lib.model.Dados
import br.com.velvador.maxlgpd.lib.model.Login

class MaxLgpdLib(private val context: Context) {

    private val preferences = Preferences(context)
    private val login = Login()

    fun modoProducao(producao: Boolean) { login.producao = producao }

    fun nomeUsuario(nome: String) { login.nomeUsuario = nome }

    fun loginUsuario(loginUsuario: String) { login.loginUsuario = loginUsuario }

    fun codigoUsuario(codigo: String) { login.codigoUsuario = codigo }

    fun nomeEmpresa(nome: String) { login.nomeEmpresa = nome }

    fun codigoEmpresa(codigo: String) { login.codigoEmpresa = codigo }

    fun codigoMaxima(codigo: String) { login.codigoMaxima = codigo }

    fun nomeProduto(nome: String) { login.nomeProduto = nome }

    /**
     * Termos já aceitos respondem true na hora; sem callback (menu) os termos são exibidos de novo.
     */
    fun validarAceiteTermos(callback: ((Boolean) -> Unit)?) {
        if (callback != null && preferences.getTermosAceitos()) {
            callback(true)
            return
        }
        val view = LayoutInflater.from(context).inflate(R.layout.custom_view_webview, null)
        val progresso = view.findViewById<ProgressBar>(R.id.progress_horizontal)
        val webView = view.findViewById<WebView>(R.id.web_view)
        // The bar tracks page loading and hides once progress reaches 100.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progresso.progress = newProgress
                progresso.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }
        }
        webView.loadUrl(Dados().linkTermos)

        // The dialog is not cancelable, so it closes only through a button. Refusing reports false
        // to the callback, or reports nothing when the callback is null.
        AlertDialog.Builder(context)
            .setView(view)
            .setTitle(R.string.titulo_lgdp)
            .setMessage(R.string.msg_lgdp)
            .setCancelable(false)
            .setPositiveButton(R.string.li_aceito) { _, _ -> aceitarTermos(callback) }
            .setNegativeButton(R.string.nao_aceito) { _, _ -> callback?.invoke(false) }
            .show()
    }

    private fun aceitarTermos(callback: ((Boolean) -> Unit)?) {
        // Reexibidos pelo menu, os termos já aceitos mantêm os dados gravados no primeiro aceite.
        if (!preferences.getTermosAceitos()) {
            preferences.setTermosAceitos(true)
            // A new Login copies the current values, so setter calls made after acceptance don't
            // change what was stored.
            preferences.setDadosLogin(Login(login.nomeUsuario, login.loginUsuario, login.codigoUsuario,
                login.nomeEmpresa, login.codigoEmpresa, login.codigoMaxima,
                UtilApp.getCurrentUtcTime(), login.nomeProduto, login.producao))
            // A fresh acceptance resets the sent flag so the registered receiver will post the new
            // data.
            preferences.setDadosEnviados(false)
            UtilApp.registerReceiverLib(context)
        }
        callback?.invoke(true)
    }

    fun limparDados() {
        Preferences(context).limparDados()
        // Unregistering here means no pending acceptance is posted after the data is cleared.
        UtilApp.unregisterReceiverLib(context)
    }
}
