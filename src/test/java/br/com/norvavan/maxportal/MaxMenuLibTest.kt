/*
 * Uses the login library as another app of the suite would, without the portal's own screens.
 * inicializar registers a content provider that serves the encryption key, IV and content, starts
 * the library and points its configuration at the local test server; most tests call it first.
 * logar sends encrypted credentials through logarSemTela and returns the response its callback
 * delivers. Tests cover key loading, saving and deleting the login file, refused sign-ins, screens
 * started for a result, image download, server tasks and push-token storage, and the After hook
 * clears static security state between tests.
 */
package br.com.norvavan.maxportal

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import br.com.norvavan.maxmenu.lib.login.modelo.ApiResponse
import br.com.norvavan.maxmenu.lib.login.modelo.ContinuarComoVO
import br.com.norvavan.maxmenu.lib.login.modelo.ResultadoComunicacaoVO
import br.com.norvavan.maxmenu.lib.login.modelo.TarefaVO
import br.com.norvavan.maxmenu.lib.login.modelo.TokenFcmVO
import br.com.norvavan.maxmenu.lib.login.modelo.UsuarioLoginVO
import br.com.norvavan.maxmenu.lib.maxseguranca.Seguranca
import br.com.norvavan.maxmenu.lib.maxseguranca.SegurancaContentResolver
import br.com.norvavan.maxmenu.lib.util.ConfiguracaoLib
import br.com.norvavan.maxmenu.lib.util.MaxMenuLib
import br.com.norvavan.maxmenu.lib.util.UtilLib
import com.google.gson.JsonElement
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.host.Telefone
import java.io.File
import java.io.IOException
import java.util.Date

/** Another app of the suite calling the login library. */
class MaxMenuLibTest : Cenario() {
    /**
     * A getter, so each use reads the current application of telefone.
     */
    private val app get() = telefone.app
    /**
     * The e-mail the server returns for the first test user, which also names the login file.
     */
    private val email = "ana.vendas@aurora.com.br"

    /** The security content provider that the suite's other app offers. */
    class ProvedorSeguranca : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query returns the same single row, whatever the URI or selection, so any lookup by
         * the library gets the key and IV from Telefone.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("chave", "vetor", "content")).apply { addRow(arrayOf(Telefone.CHAVE, Telefone.IV, "conteudo-auth")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun inicializar() {
        // The provider must be registered under this authority before MaxMenuLib.inicializar runs,
        // so the library finds it when it loads keys.
        Robolectric.setupContentProvider(ProvedorSeguranca::class.java, "br.com.velvador.criptografiacontentprovider")
        MaxMenuLib.inicializar(app)
        // Inside apply, a plain porta is the configuration's own property, so the test's port must
        // be reached through this@MaxMenuLibTest; with the address, an empty baseRest and version
        // v1, this gives the library its request URL.
        ConfiguracaoLib(app).apply { endereco = "http://127.0.0.1"; porta = "${this@MaxMenuLibTest.porta}"; baseRest = ""; versaoApi = "v1" }
    }

    /**
     * Seguranca keeps these values in static fields, so without this reset a later test would
     * start with the content read here.
     */
    @After
    fun limparSeguranca() { Seguranca.content = null; Seguranca.CONTENT_FILE = null }

    /**
     * The callback must run before logarSemTela returns; otherwise resposta is still null and the
     * double-bang throws. Login and password are encrypted with the server's cipher, and bruto is
     * passed on unchanged.
     */
    private fun logar(login: String, senha: String, hash: String = "", bruto: Boolean = false): ApiResponse {
        var resposta: ApiResponse? = null
        MaxMenuLib.logarSemTela(UsuarioLoginVO(servidor.criptografar(login), servidor.criptografar(senha), hashLiberacao = hash), bruto) { resposta = it }
        return resposta!!
    }

    /**
     * The cast holds only for a successful answer parsed into the library's model.
     */
    private fun resultado() = logar("ana.vendas", "senha123").result as ResultadoComunicacaoVO

    @Test
    fun inicializarLeChavesDoProvedor() {
        // Clearing the key and IV first shows that the later values come from the provider.
        Seguranca.CHAVE = null
        Seguranca.vetorInicializacao = null
        MaxMenuLib.inicializar(app)
        // With no provider registered yet, loading keys leaves the key null.
        SegurancaContentResolver().inicializarSeguranca(app.contentResolver)
        assertNull(Seguranca.CHAVE)
        inicializar()
        assertEquals(Telefone.IV, Seguranca.vetorInicializacao)
        assertEquals("conteudo-auth", Seguranca.content)
        assertEquals("conteudo-auth", Seguranca.getContentFile())
        // Once the provider's key is loaded, the library and the server produce the same
        // ciphertext for the same text.
        assertEquals(servidor.criptografar("ana.vendas"), Seguranca().criptografar("ana.vendas"))
    }

    @Test
    fun logarSemTelaGravaLoginQueSairApaga() {
        inicializar()
        // No login file exists before the first sign-in.
        assertNull(UtilLib.getNomeArquivoLogin(app))
        assertEquals(email, resultado().data.usuario.email)
        // With bruto set, a success carries the unparsed JSON instead of the model.
        assertTrue((logar("ana.vendas", "senha123", bruto = true) as ApiResponse.Ok).result is JsonElement)
        assertEquals(email, MaxMenuLib.getResultadoLoginMaxPortal()?.data?.usuario?.email)
        // The same saved login is also found when asked for through another app's package name.
        assertEquals(email, MaxMenuLib.getResultadoLoginComPackageName("br.com.norvavan.maxpedido")?.data?.usuario?.email)
        // The logged-in flag is set by hand, so the test can see that sair and the package
        // deletion each clear it.
        UtilLib.setPrefLogado(app, true)
        MaxMenuLib.sair()
        assertNull(MaxMenuLib.getResultadoLoginMaxPortal())
        assertFalse(UtilLib.getPrefLogado(app))

        // Signs in again, so the package deletion has a file to remove.
        resultado()
        UtilLib.setPrefLogado(app, true)
        MaxMenuLib.excluirArquivoComPackageName("br.com.norvavan.maxportal")
        assertNull(MaxMenuLib.getResultadoLoginComPackageName("br.com.norvavan.maxportal"))
        assertFalse(UtilLib.getPrefLogado(app))
    }

    @Test
    fun logarSemTelaRecusas() {
        inicializar()
        // A wrong password returns BadRequest with the server's message text.
        assertEquals("Usuário ou senha inválidos", (logar("ana.vendas", "errada") as ApiResponse.BadRequest).msg)
        assertTrue(logar("diego.bloqueado", "bloq000") is ApiResponse.Forbidden)
        // The same blocked user, sent with a release hash, gets the supervised form of the
        // refusal.
        assertTrue(logar("diego.bloqueado", "bloq000", "LIBERA30") is ApiResponse.ForbiddenSupervisonado)
        servidor.stop()
        // With the server stopped, the failure comes out as an IOException, not as an ApiResponse.
        assertThrows(IOException::class.java) { logar("ana.vendas", "senha123") }
    }

    @Test
    fun telasDeLoginESenhaParaResultado() {
        // A bare activity acts as the calling app; only the intents it starts are checked, so
        // inicializar is not needed.
        val chamador = Robolectric.buildActivity(Activity::class.java).setup().get()
        MaxMenuLib.exibirTelaLogin(chamador)
        MaxMenuLib.logarComTela(chamador, true, UsuarioLoginVO("login-cifrado"))
        MaxMenuLib.exibirTelaRedefinirSenha(chamador, true)
        MaxMenuLib.exibirTelaRedefinirSenhaComPackageName(chamador, false, "br.com.norvavan.maxpedido")
        // The shadow gives the latest start first and null when none are left, so the sequence
        // ends by itself and reversing restores the call order.
        val pedidos = generateSequence { shadowOf(chamador).nextStartedActivityForResult }.toList().reversed()
        // Login screens are started with request code 9100 and password screens with 9300; the
        // package prefix is removed so only the class name is compared.
        assertEquals(listOf(".LoginActivity" to 9100, ".LoginActivity" to 9100, ".RedefinirSenhaActivity" to 9300, ".RedefinirSenhaActivity" to 9300),
            pedidos.map { it.intent.component!!.className.removePrefix("br.com.norvavan.maxmenu.lib.login") to it.requestCode })
        val (login, comUsuario, senha, senhaPacote) = pedidos.map { it.intent }
        // The extra keyed by the portal's package name carries the caller's package, here the
        // portal's own.
        assertEquals("br.com.norvavan.maxportal", login.getStringExtra("br.com.norvavan.maxportal"))
        // The true argument and the given login reach the screen as these two extras.
        assertTrue(comUsuario.getBooleanExtra("BUILDCONFIG-BUILD", false))
        assertEquals("login-cifrado", comUsuario.getParcelableExtra<UsuarioLoginVO>("USUARIO_LOGIN")?.login)
        // Passing true to exibirTelaRedefinirSenha arrives as the LOGADO extra.
        assertTrue(senha.getBooleanExtra("LOGADO", false))
        assertEquals("br.com.norvavan.maxpedido", senhaPacote.getStringExtra("br.com.norvavan.maxportal"))
    }

    @Test
    fun carregarImagensProdutosSalvaUmaPorRotina() {
        inicializar()
        // The map has one entry per rotina code, holding the path of the saved image file.
        val mapa = MaxMenuLib.carregarImagensProdutos(app, servidor.criptografar("ana.vendas"), servidor.criptografar("senha123"), "imagens", ".png")
        assertEquals(setOf("1", "2", "3"), mapa.keys)
        assertTrue(mapa.values.all { File(it).length() > 0 })
        // Without credentials the result is an empty map.
        assertTrue(MaxMenuLib.carregarImagensProdutos(app, null, null, "imagens", ".png").isEmpty())
    }

    @Test
    fun tarefasDoServidorResolucaoEErros() {
        inicializar()
        val resultado = resultado()
        // Queues a task for this user on the test server under the given package.
        val tarefa = servidor.adicionarTarefa("ana.vendas", 3, "br.com.norvavan.maxgestao")
        var recebidas: List<TarefaVO>? = null
        // Results arrive through callbacks, so the test waits until the list is set.
        MaxMenuLib.efetuarBuscaTarefasDoServer(app, ContinuarComoVO(resultado), { recebidas = it }, {})
        assertTrue(telefone.esperar { recebidas != null })
        assertEquals(listOf(tarefa.codigo), recebidas!!.map { it.codigo })
        var sucesso = false
        MaxMenuLib.notificarResolucaoDaTarefaParaOServer(resultado.data.access_token!!, tarefa.codigo, null, Date(),
            resultado.data.usuario, { sucesso = true }, {})
        assertTrue(telefone.esperar { sucesso })
        // The server marks the task as processed once the resolution is sent.
        assertTrue(tarefa.processada)

        // Changing the token inside the shared result makes both calls below send a token the
        // server refuses, so each should reach its error callback once.
        resultado.data.access_token = "token-invalido"
        var erros = 0
        MaxMenuLib.efetuarBuscaTarefasDoServer(app, ContinuarComoVO(resultado), {}, { erros++ })
        MaxMenuLib.notificarResolucaoDaTarefaParaOServer("token-invalido", tarefa.codigo, null, Date(), resultado.data.usuario, {}, { erros++ })
        assertTrue(telefone.esperar { erros == 2 })
    }

    @Test
    fun tokenFCMGuardadoSoQuandoServidorAceita() {
        inicializar()
        val continuar = ContinuarComoVO(resultado())
        // No token is saved before the server accepts one.
        assertFalse(MaxMenuLib.verificarSeExisteTokenFCMSalvo(app))
        // The server refuses this token with code 999; the library only logs under FCMTOKEN, so
        // nothing is saved.
        MaxMenuLib.salvarTokenFCM(app, TokenFcmVO(999, "token-1", "id-1"), continuar)
        assertTrue(telefone.esperar { ShadowLog.getLogsForTag("FCMTOKEN").isNotEmpty() })
        assertFalse(MaxMenuLib.verificarSeExisteTokenFCMSalvo(app))

        // With 101, the code of this user's session in PrincipalTest, the server accepts, and the
        // token is stored both locally and on the server.
        MaxMenuLib.salvarTokenFCM(app, TokenFcmVO(101, "token-1", "id-1"), continuar)
        assertTrue(telefone.esperar { MaxMenuLib.verificarSeExisteTokenFCMSalvo(app) })
        assertEquals("token-1", servidor.usuario("ana.vendas").tokenFCM)
        // The update sends the new token and replaces both copies.
        MaxMenuLib.atualizarTokenFCM(app, "token-2", continuar)
        assertTrue(telefone.esperar { ConfiguracaoLib(app).tokenFCM.token == "token-2" })
        assertEquals("token-2", servidor.usuario("ana.vendas").tokenFCM)
    }
}
