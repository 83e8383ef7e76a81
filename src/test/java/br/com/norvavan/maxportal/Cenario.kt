package br.com.norvavan.maxportal

import android.app.Activity
import android.view.View
import br.com.norvavan.maxportal.ui.activities.splash.SplashActivity
import br.com.norvavan.maxportal.utils.Constantes
import com.google.android.material.textfield.TextInputEditText
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.host.Telefone
import stubs.server.ServidorStub

/** A phone with the app installed and the sign-in server stand-in running, for each test. */
@RunWith(RobolectricTestRunner::class)
abstract class Cenario {
    val servidor = ServidorStub(0, Telefone.CHAVE, Telefone.IV)
    lateinit var telefone: Telefone
    var porta = 0

    @Before
    fun ligar() {
        porta = servidor.start()
        telefone = Telefone()
        telefone.prepararAparelho(Constantes.STORAGE_PHONE_STATE_API33 + Constantes.STORAGE_PHONE_STATE)
        telefone.configurarRemoto(porta, remoto())
    }

    @After
    fun desligar() {
        telefone.desligar()
        servidor.stop()
    }

    /** Extra remote-config values for the test. */
    open fun remoto(): Map<String, String> = emptyMap()

    /** Opens the launcher and follows it to the first screen it shows. */
    fun iniciar(): Activity? {
        telefone.abrir(SplashActivity::class.java)
        return telefone.seguir()
    }

    /** Types the credentials into the login screen on top and presses "Entrar"; returns the next screen, if one opens, once the sync that the sign-in starts has had its moment. */
    fun digitarLogin(login: String, senha: String): Activity? {
        val tela = telefone.topo()!!
        tela.findViewById<TextInputEditText>(R.id.login_activity_edt_login).setText(login)
        tela.findViewById<TextInputEditText>(R.id.login_activity_edt_senha).setText(senha)
        tela.findViewById<View>(R.id.login_activity_btn_entrar).performClick()
        return telefone.seguir().also { telefone.aguardarTrabalho() }
    }

    /** Starts the app and signs in through the login screen. */
    fun entrar(login: String, senha: String): Activity? {
        iniciar()
        return digitarLogin(login, senha)
    }
}
