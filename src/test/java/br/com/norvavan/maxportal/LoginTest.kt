/*
 * Drives the login screen on a simulated device and checks what a sign-in leaves behind: the login
 * file on external storage, rotina images in app storage, and a main screen listing the user's
 * rotinas. Most tests first call iniciar to reach the login screen, then submit credentials
 * through tocarEntrar or digitarLogin. arquivoLogin and abrirArquivo find and decrypt the saved
 * login file, and dialogo returns the dialog on top. Other tests cover a stored session that skips
 * the login screen, the hidden connection dialog, refused sign-ins and leaving the splash screen
 * early.
 */
package br.com.norvavan.maxportal

import android.app.AlertDialog
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Environment
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import br.com.norvavan.maxmenu.lib.api.ApiServiceLib
import br.com.norvavan.maxmenu.lib.login.LoginActivity
import br.com.norvavan.maxmenu.lib.login.modelo.UsuarioVO
import br.com.norvavan.maxportal.arquitetura.App
import br.com.norvavan.maxportal.services.LoginUnificadoService
import br.com.norvavan.maxportal.ui.activities.principal.PrincipalActivity
import br.com.norvavan.maxportal.ui.activities.splash.SplashActivity
import br.com.norvavan.maxportal.utils.Constantes
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.host.Telefone
import java.io.File
import java.net.ServerSocket
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class LoginTest : Cenario() {

    /**
     * The file is named after the e-mail the server returns with an .mxs suffix, not after the
     * login typed, so callers must pass the e-mail.
     */
    private fun arquivoLogin(email: String) =
        File(Environment.getExternalStorageDirectory(), "Maxima Sistemas/maxSolucoes/br.com.norvavan.maxportal/$email.mxs")

    /**
     * Reverses the storage format: the file text is Base64, and its bytes are AES/CBC with PKCS5
     * padding under the key and IV held by Telefone. A wrong key or a file saved as plain text
     * makes doFinal throw instead of returning text.
     */
    private fun abrirArquivo(arquivo: File): String {
        val cifra = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cifra.init(Cipher.DECRYPT_MODE, SecretKeySpec(Telefone.CHAVE.toByteArray(), "AES"), IvParameterSpec(Telefone.IV.toByteArray()))
        return String(cifra.doFinal(Base64.getDecoder().decode(arquivo.readText())))
    }

    /** Types the credentials and presses "Entrar", without waiting for a next screen. */
    private fun tocarEntrar(login: String, senha: String): LoginActivity {
        val tela = telefone.topo() as LoginActivity
        tela.findViewById<TextInputEditText>(R.id.login_activity_edt_login).setText(login)
        tela.findViewById<TextInputEditText>(R.id.login_activity_edt_senha).setText(senha)
        tela.findViewById<View>(R.id.login_activity_btn_entrar).performClick()
        return tela
    }

    /**
     * Null when no dialog was shown or the latest one has closed, so a dialog dismissed in an
     * earlier step is not picked up.
     */
    private fun dialogo(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    @Test
    fun entrarSalvaLoginImagensEListaRotinas() {
        // Before the first sign-in there is no saved login, so building the login user gives null.
        assertNull(LoginUnificadoService(telefone.app).montarUsuarioLogin())
        assertTrue(iniciar() is LoginActivity)
        assertTrue("Entrar" in telefone.textos())
        val principal = digitarLogin("ana.vendas", "senha123")
        // The screen itself is the failure message, so a wrong screen is named in the report.
        assertTrue("$principal", principal is PrincipalActivity)
        telefone.esperar(3000) { "maxGestão" in telefone.textos() }

        val arquivo = arquivoLogin("ana.vendas@aurora.com.br")
        // The user's name must be absent from the raw file and present after decryption, which
        // shows the file is stored encrypted.
        assertFalse(arquivo.readText().contains("Ana Souza"))
        assertTrue(abrirArquivo(arquivo).contains("\"nome\":\"Ana Souza\""))
        val imagens = File(telefone.app.filesDir, "imagens")
        // One image per rotina is saved under files/imagens, and both must have content.
        assertTrue(File(imagens, "ROTINA_1.png").length() > 0 && File(imagens, "ROTINA_2.png").length() > 0)
        val textos = telefone.textos()
        // The grid lists the user's rotinas but not the portal itself.
        assertTrue("$textos", "maxPedido" in textos && "maxGestão" in textos)
        assertFalse("$textos", "maxPortal" in textos)
    }

    @Test
    fun inicioComSessaoGuardadaAbrePrincipal() {
        entrar("ana.vendas", "senha123")
        // Closing every screen and clearing the in-memory result leaves only the saved file, so
        // the next start can reach the main screen only by reading it.
        telefone.telas.forEach { it.finish() }
        App.resultadoComunicacaoAtual = null

        val tela = iniciar()
        assertTrue("$tela", tela is PrincipalActivity)
        // The name can only come from the file, because the in-memory result was cleared.
        assertEquals("Ana Souza", App.resultadoComunicacaoAtual?.data?.usuario?.nome)
    }

    @Test
    fun cincoToquesNoLogoConfiguramAConexao() {
        // Port 0 asks the system for a free port, and the socket closes at once, leaving a port
        // where nothing listens, so sign-in fails until the dialog changes it.
        val portaErrada = ServerSocket(0).use { it.localPort }
        telefone.configurarRemoto(portaErrada)
        val login = iniciar() as LoginActivity
        val logo = login.findViewById<View>(R.id.logo_max_solucoes_login)
        // Each down/up pair is one tap, and five taps on the logo open the connection dialog.
        repeat(5) {
            logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
            logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        }
        val conexao = dialogo() as AlertDialog
        val campoPorta = conexao.findViewById<EditText>(R.id.dialog_conexao_porta)
        // The dialog starts with the configured port, here the unused one.
        assertEquals("$portaErrada", campoPorta.text.toString())
        campoPorta.setText("$porta")
        conexao.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The sign-in waits until the dialog has closed, so the new port is in place first.
        telefone.esperar { !conexao.isShowing }

        assertTrue(digitarLogin("ana.vendas", "senha123") is PrincipalActivity)

        // An address without a scheme, and the alternate server, are reached over HTTPS.
        assertTrue(ApiServiceLib(false, UsuarioVO(endereco = "servidor.example")).urlFormatada.startsWith("https://servidor.example:"))
        assertTrue(ApiServiceLib(true).urlFormatada.startsWith("https://"))
    }

    @Test
    fun voltarNoSplashOuNegarPermissoesDeVezNaoSegue() {
        val splash = telefone.abrir(SplashActivity::class.java)
        // Back is pressed only after the splash has decided to move on, so the test shows that
        // back cancels a pending redirect.
        assertTrue(telefone.esperar { splash.redirecionar })
        splash.onBackPressed()
        // Null means no next screen opened within 3000 ms.
        assertNull(telefone.seguir(3000))

        val permissoes = Constantes.STORAGE_PHONE_STATE_API33
        // Denying in the shadow application makes the second splash find these permissions not
        // granted.
        shadowOf(telefone.app).denyPermissions(*permissoes)
        val outro = telefone.abrir(SplashActivity::class.java)
        // Kept so the request made on opening can be compared after the denial.
        val pedido = shadowOf(outro).lastRequestedPermission
        outro.onRequestPermissionsResult(5487, permissoes, IntArray(permissoes.size) { PackageManager.PERMISSION_DENIED })
        telefone.esperar(500) { false }
        // The same object still being the last request means the denial led to no new permission
        // request.
        assertSame(pedido, shadowOf(outro).lastRequestedPermission)
    }

    @Test
    fun usuarioDeOutroAparelhoConfirmaEEntra() {
        iniciar()
        // On the test server this login is tied to another device, so a confirmation dialog comes
        // before sign-in goes on.
        tocarEntrar("bruno.gestor", "gestor456")
        assertTrue(telefone.esperar { getString(R.string.usuario_ja_vinculado) in telefone.textos() })
        (dialogo() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()

        // Confirming reopens the login screen first and only then the main screen.
        assertTrue(telefone.seguir() is LoginActivity)
        assertTrue(telefone.seguir() is PrincipalActivity)
        assertEquals("Bruno Lima", App.resultadoComunicacaoAtual?.data?.usuario?.nome)
    }

    @Test
    fun camposVaziosMostramErroSemPedido() {
        iniciar()
        // An empty login is refused on the device: the field gets an error and the button stays
        // usable.
        val tela = tocarEntrar("", "senha123")
        val botao = tela.findViewById<View>(R.id.login_activity_btn_entrar)
        assertEquals(getString(R.string.error_preencha_login), tela.findViewById<EditText>(R.id.login_activity_edt_login).error)
        assertTrue(botao.isEnabled)

        tocarEntrar("ana.vendas", "")
        assertEquals(getString(R.string.error_preencha_senha), tela.findViewById<EditText>(R.id.login_activity_edt_senha).error)
        assertTrue(botao.isEnabled)
        // The condition never holds, so the call only lets time pass; no finish and no server
        // message afterwards show that no request was sent.
        telefone.esperar(1500) { false }
        assertFalse(tela.isFinishing)
        assertFalse(telefone.textos().any { "inválidos" in it })
    }

    @Test
    fun senhaErradaMostraMensagemDoServidor() {
        iniciar()
        val tela = tocarEntrar("ana.vendas", "errada")
        // This text comes from the server's answer, not from a resource string.
        assertTrue(telefone.esperar { "Usuário ou senha inválidos" in telefone.textos() })
        assertFalse(tela.isFinishing)
        // A refused sign-in writes no login file.
        assertFalse(arquivoLogin("ana.vendas@aurora.com.br").exists())
    }

    @Test
    fun usuarioBloqueadoVeLoginNaoAutorizado() {
        iniciar()
        tocarEntrar("diego.bloqueado", "bloq000")
        // A blocked user sees both the not-authorised title and the block message, and no main
        // screen is opened.
        assertTrue(telefone.esperar { getString(R.string.login_nao_autorizado) in telefone.textos() })
        assertTrue(getString(R.string.msg_usuario_ja_vinculado_block) in telefone.textos())
        assertNull(telefone.telas.firstOrNull { it is PrincipalActivity })
    }

    /**
     * Reads resource strings through the application under test.
     */
    private fun getString(id: Int) = telefone.app.getString(id)
}
