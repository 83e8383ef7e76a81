/*
 * Covers the terms dialog shown on the main screen after sign-in and the one-time upload of the
 * acceptance. Helpers find the showing dialog by its title and press its buttons or a drawer item,
 * then let 300 ms of work run. Another helper sends a connectivity broadcast to wake the upload
 * receiver. The tests cover accepting, refusing, signing out of the last account, and sending only
 * once a network exists.
 */
package br.com.norvavan.maxportal

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.webkit.WebView
import br.com.norvavan.maxmenu.lib.login.LoginActivity
import br.com.norvavan.maxportal.ui.activities.principal.PrincipalActivity
import br.com.norvavan.maxportal.ui.activities.splash.SplashActivity
import br.com.velvador.maxlgpd.lib.data.Preferences
import br.com.velvador.maxlgpd.lib.model.Dados
import br.com.velvador.maxlgpd.lib.util.UtilApp
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.server.RecebedorLgpd

class LgpdTest : Cenario() {
    private val titulo get() = telefone.app.getString(br.com.velvador.maxlgpd.lib.R.string.titulo_lgdp)

    /** The terms dialog showing over the screen. */
    private fun termos(): AlertDialog {
        val dialogo = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(telefone.textos().toString(), dialogo.isShowing && titulo in telefone.textos())
        return dialogo
    }

    private fun responder(dialogo: AlertDialog, botao: Int) {
        dialogo.getButton(botao).performClick()
        // A never-true condition makes esperar just run queued work for 300 ms, so the dialog's
        // effects settle before the next assertion.
        telefone.esperar(300) { false }
    }

    private fun menu(tela: PrincipalActivity, id: Int) {
        tela.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        telefone.esperar(300) { false }
    }

    private fun conexao() = telefone.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))

    @Test
    fun aceitarMantemPrincipalENaoPerguntaDeNovo() {
        val tela = entrar("ana.vendas", "senha123") as PrincipalActivity
        val dialogo = termos()
        assertEquals(Dados().linkTermos, shadowOf(dialogo.findViewById<WebView>(br.com.velvador.maxlgpd.lib.R.id.web_view)).lastLoadedUrl)
        responder(dialogo, DialogInterface.BUTTON_POSITIVE)
        assertFalse(tela.isFinishing)
        val login = Preferences(telefone.app).getDadosLogin()!!
        // The stored copy must hold the signed-in user's values, with the app name as product and
        // producao true.
        assertEquals(listOf("Ana Souza", "ana.vendas", "101", "Distribuidora Aurora Ltda", "10", "5010", tela.getString(R.string.app_name), "true"),
            with(login) { listOf(nomeUsuario, loginUsuario, codigoUsuario, nomeEmpresa, codigoEmpresa, codigoMaxima, nomeProduto, "$producao") })
        assertTrue(login.dataAceite.isNotBlank())
        // Accepting only schedules the upload: the flag stays false, and the receiver stays
        // registered until a send succeeds.
        assertFalse(Preferences(telefone.app).getDadosEnviados())
        assertTrue(UtilApp.isReceiverActive(telefone.app))

        val outra = telefone.abrir(SplashActivity::class.java).let { telefone.seguir() } as PrincipalActivity
        // Reopening the app after acceptance must raise no new dialog, so the latest one is still
        // the first. The menu entry then shows the terms anew.
        assertSame(dialogo, ShadowDialog.getLatestDialog())
        menu(outra, R.id.menu_termos_e_condicoes)
        assertNotSame(dialogo, termos())
    }

    @Test
    fun recusarFechaPrincipal() {
        val tela = entrar("ana.vendas", "senha123") as PrincipalActivity
        responder(termos(), DialogInterface.BUTTON_NEGATIVE)
        // Refusing closes the main screen and leaves the terms unaccepted.
        assertTrue(tela.isFinishing)
        assertFalse(Preferences(telefone.app).getTermosAceitos())
    }

    @Test
    fun saidaDaUltimaContaPedeOsTermosDeNovo() {
        val tela = entrar("ana.vendas", "senha123") as PrincipalActivity
        responder(termos(), DialogInterface.BUTTON_POSITIVE)
        menu(tela, R.id.menu_sair_conta_atual)
        telefone.seguir()
        // Two seguir calls are needed to reach the login screen. Signing back in must then ask for
        // the terms again.
        assertTrue(telefone.seguir() is LoginActivity)
        assertTrue(digitarLogin("ana.vendas", "senha123") is PrincipalActivity)
        termos()
    }

    @Test
    fun aceiteEnviadoUmaVezQuandoHaConexao() {
        val recebedor = RecebedorLgpd()
        // The receiver reads its target from this property. It points at the local recording
        // receiver and is cleared in finally so other tests are unaffected.
        System.setProperty("maxlgpd.envio.url", recebedor.start())
        try {
            entrar("ana.vendas", "senha123")
            val rede = shadowOf(telefone.app.getSystemService(ConnectivityManager::class.java))
            // With no active network, the broadcast after acceptance must post nothing.
            rede.setActiveNetworkInfo(null)
            responder(termos(), DialogInterface.BUTTON_POSITIVE)
            conexao()
            telefone.esperar(1000) { false }
            assertEquals(0, recebedor.recebidos.size)

            rede.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            conexao()
            // Once connected, the send must succeed, mark the data sent and unregister the
            // receiver. A later broadcast then posts nothing more.
            assertTrue(telefone.esperar { Preferences(telefone.app).getDadosEnviados() && !UtilApp.isReceiverActive(telefone.app) })
            assertTrue(recebedor.recebidos.single(), "\"nomeUsuario\":\"Ana Souza\"" in recebedor.recebidos.single())
            conexao()
            telefone.esperar(1000) { false }
            assertEquals(1, recebedor.recebidos.size)
        } finally {
            recebedor.stop()
            System.clearProperty("maxlgpd.envio.url")
        }
    }
}
