package br.com.norvavan.maxportal

import br.com.norvavan.maxmenu.lib.login.LoginActivity
import org.junit.Assert.assertTrue
import org.junit.Test

class InicioTest : Cenario() {
    @Test
    fun inicioSemSessaoAbreLogin() {
        val tela = iniciar()
        assertTrue("$tela", tela is LoginActivity)
        assertTrue(telefone.textos().toString(), "Entrar" in telefone.textos())
    }
}
