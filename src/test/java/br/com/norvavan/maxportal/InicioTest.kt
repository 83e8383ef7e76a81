package br.com.norvavan.maxportal

import br.com.norvavan.maxmenu.lib.login.LoginActivity
import br.com.norvavan.maxportal.ui.activities.splash.SplashActivity
import br.com.norvavan.maxportal.utils.Constantes
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.host.Telefone
import stubs.server.ServidorStub

@RunWith(RobolectricTestRunner::class)
class InicioTest {
    private val servidor = ServidorStub(0, Telefone.CHAVE, Telefone.IV)
    private lateinit var telefone: Telefone

    @Before
    fun ligar() {
        val porta = servidor.start()
        telefone = Telefone()
        telefone.prepararAparelho(Constantes.STORAGE_PHONE_STATE_API33 + Constantes.STORAGE_PHONE_STATE)
        telefone.configurarRemoto(porta)
    }

    @After
    fun desligar() = servidor.stop()

    @Test
    fun inicioSemSessaoAbreLogin() {
        telefone.abrir(SplashActivity::class.java)
        val tela = telefone.seguir()
        assertTrue("$tela", tela is LoginActivity)
        assertTrue(telefone.textos().toString(), "Entrar" in telefone.textos())
    }
}
