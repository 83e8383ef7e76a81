/*
 * Robolectric tests that drive background sync, Firebase push commands and server tasks against
 * the test server, then check the WorkManager outcome, stored data, notifications and whether the
 * session ended. Most tests log in with entrar first and then change the server's data for ana. A
 * sync is started either by calling Util.atualizarDados directly or by a push, which is an Intent
 * carrying "TipoMensagem" and "Dados" extras delivered to FCMService. Work is found by tag, and
 * the ids that existed before the action are excluded, so earlier runs such as the one started by
 * login never count as the awaited run.
 */
package br.com.norvavan.maxportal

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import br.com.norvavan.maxmenu.lib.util.UtilLib
import br.com.norvavan.maxportal.arquitetura.events.FCMService
import br.com.norvavan.maxportal.arquitetura.events.FCMUtils
import br.com.norvavan.maxportal.data.AppDatabase
import br.com.norvavan.maxportal.data.entity.AtualizacaoEntity
import br.com.norvavan.maxportal.utils.Configuracoes
import br.com.norvavan.maxportal.utils.DateUtils
import br.com.norvavan.maxportal.utils.Util
import br.com.norvavan.maxportal.worker.LogoutWorker
import com.google.firebase.messaging.FirebaseMessagingService
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.Rotina
import java.io.File

/** Background sync, push commands and server tasks. */
class SincronizacaoTest : Cenario() {
    private val app get() = telefone.app
    private val ana get() = servidor.usuario("ana.vendas")
    /**
     * The session file of ana's account in the directory UtilLib.getDiretorio gives; the tests
     * treat its presence as being logged in.
     */
    private val arquivo get() = File(UtilLib.getDiretorio(app, false, "br.com.norvavan.maxportal"), "ana.vendas@aurora.com.br.mxs")
    private val wm get() = WorkManager.getInstance(app)

    /**
     * Titles of the notifications held by the Robolectric shadow of the NotificationManager, so
     * the checks match any notification still listed, not only the newest one.
     */
    private fun titulos() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE) }

    /**
     * The two waits run in order and && short-circuits, so the wait for the "Logout" notification
     * starts only after the session file and the stored sessions are gone; the result is false if
     * either wait returns false.
     */
    private fun deslogou() = telefone.esperar { !arquivo.exists() && Configuracoes(app).sessoesUsuarios.isNullOrEmpty() } &&
        telefone.esperar { "Logout" in titulos() }

    /** Waits for the first work with [tag] that was not among [antes] to end. */
    private fun nova(tag: String, antes: List<Any>): WorkInfo {
        var nova: WorkInfo? = null
        // The lambda reassigns nova on every poll, so after the wait it holds the latest snapshot
        // of the first work not in antes; isFinished covers SUCCEEDED, FAILED and CANCELLED alike.
        telefone.esperar(120000) { nova = wm.getWorkInfosByTag(tag).get().firstOrNull { it.id !in antes }; nova?.state?.isFinished == true }
        // Throws if no new work with the tag appeared during the wait.
        return nova!!
    }

    private fun sincronizar(): WorkInfo {
        // The ids are captured before the trigger, so a sync already enqueued, for example by the
        // login, is not mistaken for this one.
        val antes = wm.getWorkInfosByTag("atualizacao").get().map { it.id }
        Util.atualizarDados(app)
        return nova("atualizacao", antes)
    }

    /** Firebase delivers an intent to the app's messaging service. */
    private fun entregar(intent: Intent) = Robolectric.buildService(FCMService::class.java, intent).create().startCommand(0, 1)

    /**
     * The type goes as a string extra, as in a real data message; dados defaults to empty for
     * types that carry no payload.
     */
    private fun push(tipo: Int, dados: String = "") =
        entregar(Intent(FirebaseMessagingService.ACAO_MENSAGEM).putExtra("TipoMensagem", "$tipo").putExtra("Dados", dados))

    @Test
    fun sincronizacaoGravaPrazoENotificaNovaVersaoERemocao() {
        entrar("ana.vendas", "senha123")
        // Raises ana's first routine on the server to version 3.3.0 (code 330) with an update
        // deadline, and the next line adds a second routine, so one sync should both store the
        // deadline and announce a new version.
        ana.rotinas[0].apply { versao = "3.3.0"; codigoVersao = 330; dataLimiteAtualizacao = "2031-01-15T10:00" }
        ana.rotinas.add(Rotina("maxFarma", 5, 140, "1.4.0", "br.com.norvavan.maxfarma", "", "", "", true, 1, "Produção", "2031-02-01T08:00"))
        assertEquals(WorkInfo.State.SUCCEEDED, sincronizar().state)

        var prazo: AtualizacaoEntity? = null
        // The query is keyed by the server's encrypted form of the login; observeForever needs no
        // lifecycle, and the observer copies each emitted row into prazo.
        AppDatabase.getInstance(app)!!.AtualizacaoDao().consultaDataLimite(servidor.criptografar("ana.vendas"), 1).observeForever { prazo = it }
        // The LiveData emits asynchronously, so the test polls until the stored version matches
        // instead of reading prazo right away.
        assertTrue(telefone.esperar { prazo?.versao == "3.3.0" })
        assertEquals(DateUtils.parseDate("2031-01-15T10:00"), prazo!!.dataLimite)
        assertTrue("Atualização disponível" in titulos())
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "br.com.norvavan.maxportal.UPDATEROTINAS" })

        // Dropping the maxFarma routine added above should make the next sync post the "Remoção de
        // versão" notification.
        ana.rotinas.removeAt(1)
        sincronizar()
        assertTrue(telefone.esperar { "Remoção de versão" in titulos() })
    }

    @Test
    fun sincronizacaoDeslogaUsuarioBloqueado() {
        entrar("ana.vendas", "senha123")
        assertTrue(arquivo.exists())
        ana.bloqueado = true
        sincronizar()
        assertTrue(deslogou())
    }

    @Test
    fun sincronizacaoComServidorForaTentaTresVezesEFalha() {
        entrar("ana.vendas", "senha123")
        servidor.stop()
        val fim = sincronizar()
        // Because nova waits for a finished state, it returns only after the last retry has
        // failed, not on the first failed attempt.
        assertEquals(WorkInfo.State.FAILED, fim.state)
        assertEquals(4, fim.runAttemptCount) // the first run and three retries
    }

    @Test
    fun pushTipo4DeslogaApenasQuandoNomeiaEsteAparelho() {
        // No user is stored before login, so any user seen later comes from entrar.
        assertEquals(0, FCMUtils.carregarListaUsuarios(app).size)
        entrar("ana.vendas", "senha123")
        // The first push names another device and must not log out; only the second, which carries
        // this device's idDevice, should.
        push(4, """{"CodigoUsuario":101,"IdentificadorUnico":"aparelho-outro-0001"}""")
        push(4, """{"CodigoUsuario":101,"IdentificadorUnico":"${Configuracoes(app).idDevice}"}""")
        assertTrue(deslogou())
        // Exactly one LogoutWorker run proves the push for the other device enqueued none;
        // WorkManager tags each request with its worker's class name.
        assertEquals(1, wm.getWorkInfosByTag(LogoutWorker::class.java.name).get().size)
    }

    @Test
    fun pushTipo1Sincroniza() {
        entrar("ana.vendas", "senha123")
        val antes = wm.getWorkInfosByTag("atualizacao").get().map { it.id }
        push(1)
        assertEquals(WorkInfo.State.SUCCEEDED, nova("atualizacao", antes).state)
    }

    @Test
    fun pushTipo5TarefaTipo3MarcaEAvisaAutorizacao() {
        entrar("ana.vendas", "senha123")
        // Sets up a type-3 task on the server for the maxgestao package; the type-5 push then
        // makes the app fetch and handle the pending tasks.
        val tarefa = servidor.adicionarTarefa("ana.vendas", 3, "br.com.norvavan.maxgestao")
        push(5)
        // emptyList() is passed because no "notificacao" work exists before the push, so any such
        // work counts.
        assertEquals(WorkInfo.State.SUCCEEDED, nova("notificacao", emptyList()).state)
        assertTrue(telefone.esperar { tarefa.processada && "Autorização de pedido." in titulos() })
    }

    @Test
    fun tarefaTipo4DeslogaEOutrosTiposFicam() {
        entrar("ana.vendas", "senha123")
        val outra = servidor.adicionarTarefa("ana.vendas", 2)
        // Both tasks are pending when the push arrives, yet only the type-4 task is handled and it
        // ends the session, while the type-2 task stays unprocessed.
        val logout = servidor.adicionarTarefa("ana.vendas", 4)
        push(5)
        assertTrue(deslogou())
        assertTrue(logout.processada)
        assertFalse(outra.processada)
    }

    @Test
    fun novoTokenVaiAoServidorEFicaGuardado() {
        entrar("ana.vendas", "senha123")
        // A new-token delivery should send the token to the server under this device's idFirebase
        // and also keep it locally.
        entregar(Intent(FirebaseMessagingService.ACAO_NOVO_TOKEN).putExtra("token", "token-novo"))
        assertEquals(WorkInfo.State.SUCCEEDED, nova("tokenFCM", emptyList()).state)
        assertEquals("token-novo", ana.tokenFCM)
        assertEquals(Configuracoes(app).idFirebase, ana.idFCM)
        assertEquals("token-novo", Configuracoes(app).tokenFCM)
    }
}
