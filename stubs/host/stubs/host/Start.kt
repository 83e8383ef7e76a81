// Stand-in for launching the app on a phone: `mvn test -Dtest=Start [-Dlogin=.. -Dsenha=..]` starts the sign-in server
// stand-in, boots the app under Robolectric from its launcher activity and prints each screen that shows.
package stubs.host

import br.com.norvavan.maxportal.R
import br.com.norvavan.maxportal.ui.activities.splash.SplashActivity
import br.com.norvavan.maxportal.utils.Constantes
import com.google.android.material.textfield.TextInputEditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.ServidorStub

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun iniciar() {
        val servidor = ServidorStub(0, Telefone.CHAVE, Telefone.IV)
        val porta = servidor.start()
        try {
            val telefone = Telefone()
            telefone.prepararAparelho(Constantes.STORAGE_PHONE_STATE_API33 + Constantes.STORAGE_PHONE_STATE)
            telefone.configurarRemoto(porta)
            mostrar(telefone, telefone.abrir(SplashActivity::class.java).let { telefone.seguir() ?: it })
            val login = System.getProperty("login") ?: return
            val tela = telefone.topo()!!
            tela.findViewById<TextInputEditText>(R.id.login_activity_edt_login).setText(login)
            tela.findViewById<TextInputEditText>(R.id.login_activity_edt_senha).setText(System.getProperty("senha", ""))
            tela.findViewById<android.view.View>(R.id.login_activity_btn_entrar).performClick()
            val proxima = telefone.seguir()
            // A phone's main looper runs on its own, but here queued main-thread work runs only
            // while esperar idles it. The condition is never true, so the wait lasts the full 3
            // seconds.
            telefone.esperar(3000) { false }
            mostrar(telefone, proxima ?: telefone.topo())
        } finally {
            servidor.stop()
        }
    }

    private fun mostrar(telefone: Telefone, tela: android.app.Activity?) {
        println("== Tela: ${tela?.javaClass?.simpleName}")
        telefone.textos(tela).forEach { println("   $it") }
    }
}
