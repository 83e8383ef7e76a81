/*
 * Tests the login library's password change screen as the portal opens it. preencher types the
 * three fields and presses the button; verTexto waits for a text and lists the screen's texts when
 * it fails; logar tries a sign-in through the library. Tests cover a change from the drawer that
 * rewrites both the saved login and the server password, local field checks, logged-in mode with a
 * locked login, and the screen closing when it has no login file or no package name.
 */
package br.com.norvavan.maxportal

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.EditText
import br.com.norvavan.maxmenu.lib.login.RedefinirSenhaActivity
import br.com.norvavan.maxmenu.lib.login.modelo.ApiResponse
import br.com.norvavan.maxmenu.lib.login.modelo.ResultadoComunicacaoVO
import br.com.norvavan.maxmenu.lib.login.modelo.UsuarioLoginVO
import br.com.norvavan.maxmenu.lib.maxseguranca.Seguranca
import br.com.norvavan.maxmenu.lib.util.MaxMenuLib
import br.com.norvavan.maxportal.ui.activities.principal.PrincipalActivity
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.io.File

class RedefinirSenhaTest : Cenario() {

    private fun texto(id: Int) = telefone.app.getString(id)

    /** Types the three fields (typing clears a field's error) and presses the button. */
    private fun preencher(tela: Activity, login: String, atual: String, nova: String) {
        for ((id, valor) in listOf(R.id.redefinir_senha_activity_edt_login to login,
                R.id.redefinir_senha_activity_edt_senha_atual to atual, R.id.redefinir_senha_activity_edt_senha_nova to nova))
            tela.findViewById<EditText>(id).apply { setText(valor); error = null }
        tela.findViewById<View>(R.id.redefinir_senha_activity_btn_alterar_senha).performClick()
    }

    private fun verTexto(tela: Activity, texto: String) {
        // The wait may end without the text, so the assertion checks again and prints the screen's
        // texts on failure.
        telefone.esperar { texto in telefone.textos(tela) }
        assertTrue("${telefone.textos(tela)}", texto in telefone.textos(tela))
    }

    /**
     * Null when the field shows no error.
     */
    private fun erro(tela: Activity, id: Int) = tela.findViewById<EditText>(id).error?.toString()

    private fun logar(login: String, senha: String): ApiResponse {
        var resposta: ApiResponse? = null
        // Encrypts with the library's own Seguranca instead of the server's cipher, so it uses the
        // keys the app has loaded.
        val seguranca = Seguranca()
        // As in MaxMenuLibTest, the callback must run before logarSemTela returns.
        MaxMenuLib.logarSemTela(UsuarioLoginVO(seguranca.criptografar(login), seguranca.criptografar(senha))) { resposta = it }
        return resposta!!
    }

    @Test
    fun alterarSenhaPeloMenuGravaNovaSenha() {
        val principal = entrar("ana.vendas", "senha123") as PrincipalActivity
        // Calls the drawer handler directly with the menu item instead of tapping it.
        principal.onNavigationItemSelected(principal.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.menu_alterar_senha))
        val tela = telefone.seguir() as RedefinirSenhaActivity

        preencher(tela, "ana.vendas", "senha123", "nova456")
        verTexto(tela, texto(R.string.success_senha_alterada_sucesso))

        val arquivo = File(Environment.getExternalStorageDirectory(), "Maxima Sistemas/maxSolucoes/br.com.norvavan.maxportal/ana.vendas@aurora.com.br.mxs")
        val seguranca = Seguranca()
        // The login file is decrypted and parsed back into the result model, and the password
        // stored inside it is encrypted again.
        val salvo = Gson().fromJson(seguranca.descriptografar(arquivo.readText()), ResultadoComunicacaoVO::class.java)
        assertEquals("nova456", seguranca.descriptografar(salvo.data.usuario.senha))
        // After the change the server accepts only the new password.
        assertTrue(logar("ana.vendas", "nova456") is ApiResponse.Ok)
        assertTrue(logar("ana.vendas", "senha123") is ApiResponse.BadRequest)
    }

    @Test
    fun camposVaziosESenhasIguaisNaoEnviam() {
        val principal = entrar("ana.vendas", "senha123")!!
        MaxMenuLib.exibirTelaRedefinirSenha(principal, false)
        val tela = telefone.seguir() as RedefinirSenhaActivity

        // All three empty fields get their own error at the same time.
        preencher(tela, "", "", "")
        assertEquals(texto(R.string.error_preencha_login), erro(tela, R.id.redefinir_senha_activity_edt_login))
        assertEquals(texto(R.string.error_preencha_senha), erro(tela, R.id.redefinir_senha_activity_edt_senha_atual))
        assertEquals(texto(R.string.error_preencha_nova_senha), erro(tela, R.id.redefinir_senha_activity_edt_senha_nova))

        preencher(tela, "ana.vendas", "senha123", "")
        // Once a field is filled, the error that preencher cleared does not come back.
        assertNull(erro(tela, R.id.redefinir_senha_activity_edt_login))
        assertNull(erro(tela, R.id.redefinir_senha_activity_edt_senha_atual))
        assertEquals(texto(R.string.error_preencha_nova_senha), erro(tela, R.id.redefinir_senha_activity_edt_senha_nova))

        // A new password equal to the current one is refused on the device, and the button stays
        // usable.
        preencher(tela, "ana.vendas", "senha123", "senha123")
        verTexto(tela, texto(R.string.error_senhas_iguais))
        assertTrue(tela.findViewById<View>(R.id.redefinir_senha_activity_btn_alterar_senha).isEnabled)
    }

    @Test
    fun logadoTravaLoginESenhaAtualErradaMostraMensagem() {
        val principal = entrar("ana.vendas", "senha123")!!
        // Passing true opens the screen in logged-in mode for the given package.
        MaxMenuLib.exibirTelaRedefinirSenhaComPackageName(principal, true, "br.com.norvavan.maxportal")
        val tela = telefone.seguir() as RedefinirSenhaActivity

        val login = tela.findViewById<EditText>(R.id.redefinir_senha_activity_edt_login)
        // In logged-in mode the login is taken from the saved file, filled in and locked.
        assertFalse(login.isEnabled)
        assertEquals("ana.vendas", login.text.toString())
        assertTrue(telefone.textos(tela).containsAll(listOf("Distribuidora Aurora Ltda", "Ana Souza")))

        preencher(tela, "ana.vendas", "errada", "nova456")
        // This message comes from the server.
        verTexto(tela, "Login ou senha atual incorretos")
        assertFalse(tela.isFinishing)
    }

    @Test
    fun semLoginOuSemPacoteFecha() {
        val login = iniciar()!!
        // The login screen has no saved login yet, so the password screen closes at once with a
        // toast.
        MaxMenuLib.exibirTelaRedefinirSenha(login, false)
        assertTrue(telefone.seguir()!!.isFinishing)
        assertEquals(texto(R.string.text_sem_arquivo_login), ShadowToast.getTextOfLatestToast())

        digitarLogin("ana.vendas", "senha123")
        // An intent without the package extra makes the screen close with a different toast.
        val tela = telefone.abrir(RedefinirSenhaActivity::class.java, Intent(telefone.app, RedefinirSenhaActivity::class.java))
        assertTrue(tela.isFinishing)
        assertEquals(texto(R.string.text_sem_package_name), ShadowToast.getTextOfLatestToast())
    }
}
