/*
 * Exercises DetalhesActivity, which opens from a routine card on the main grid. The test user
 * signs in with an extra routine that has an unknown package and no download link. The tests check
 * installed against offered versions and the theme colour, and the limit date delivered through
 * Room's LiveData. They also cover downloading through to the installer intent, cancelling, and
 * the toasts for a missing link or an unreachable server. detalhes signs in once per test on first
 * use, so packages installed before it are already visible to the main screen.
 */
package br.com.norvavan.maxportal

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.norvavan.maxportal.data.AppDatabase
import br.com.norvavan.maxportal.data.entity.AtualizacaoEntity
import br.com.norvavan.maxportal.ui.activities.detalhes.DetalhesActivity
import br.com.norvavan.maxportal.utils.Constantes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.Rotina
import java.io.File
import java.util.GregorianCalendar
import kotlin.concurrent.thread

class DetalhesTest : Cenario() {
    private lateinit var principal: Activity

    @Test
    fun detalhesMostramRotinaEDescricaoDoPacote() {
        // The package is installed before the first detalhes call, so the screen is expected to
        // show both 2.4.0 and 2.5.1 along with ATUALIZAR.
        instalar("br.com.norvavan.maxgestao", "2.4.0")
        var tela = detalhes("maxGestão")
        val textos = telefone.textos(tela)
        for (texto in listOf("maxGestão", "2.4.0", "2.5.1", "ATUALIZAR", "MaxGestão: indicadores e acompanhamento da equipe de vendas."))
            assertTrue("$texto em $textos", texto in textos)
        assertEquals(0xFF6A1B9A.toInt(), fundo(tela))

        tela.finish()
        // maxNovo is added only on the server side and has no installed package, so the screen
        // shows Não instalado with a different colour.
        tela = detalhes("maxNovo")
        assertTrue(telefone.textos(tela).toString(), "Não instalado" in telefone.textos(tela))
        assertTrue(telefone.textos(tela).toString(), telefone.textos(tela).any { it.startsWith("A Velvador desenvolve") })
        assertEquals(0xFF00838F.toInt(), fundo(tela))
    }

    @Test
    fun dataLimiteGravadaPelaSincronizacaoAparece() {
        instalar("br.com.norvavan.maxgestao", "2.4.0")
        val tela = detalhes("maxGestão")
        val abrir = tela.findViewById<View>(R.id.txt_abrir)
        assertEquals(View.VISIBLE, abrir.visibility)
        // GregorianCalendar months start at zero, so (2020, 1, 1) is 1 February 2020, which the
        // screen shows as 1/2/2020. The row uses the signed-in login and routine code 2.
        val entidade = AtualizacaoEntity(tela.result!!.data.usuario!!.login!!, "2.5.1", GregorianCalendar(2020, 1, 1).time, 2)
        // Room rejects DAO calls on the main thread unless the builder allows them, and this one
        // doesn't. The insert therefore runs on a separate thread, and join waits for it.
        thread { AppDatabase.getInstance(tela)!!.AtualizacaoDao().addAtualizacaoLogin(entidade) }.join()
        assertTrue(telefone.esperar { tela.findViewById<TextView>(R.id.detalhes_activity_data).text.toString() == "1/2/2020" })
        // Once a limit date is known, the open link is hidden.
        assertEquals(View.GONE, abrir.visibility)
    }

    @Test
    fun instalarDaTelaPrincipalBaixaEAbreOInstalador() {
        entrarComRotinas()
        card("maxPedido").findViewById<View>(R.id.txt_menu_principal_activity_botao_instalar).performClick()
        val tela = telefone.seguir() as DetalhesActivity
        val instalador = instalador(tela)!!
        assertEquals(Intent.ACTION_VIEW, instalador.action)
        assertEquals("application/vnd.android.package-archive", instalador.type)
        assertTrue(instalador.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("br.com.norvavan.maxportal.fileprovider", instalador.data!!.authority)
        assertTrue("${instalador.data}", instalador.data!!.path!!.endsWith("/maxpedido.apk"))
        // The full 64 KiB must be on disk in the app's download directory, with progress at 100%.
        assertEquals(64 * 1024L, File(Constantes.getDirectory(tela), "maxpedido.apk").length())
        assertEquals("100%", tela.findViewById<TextView>(R.id.txt_progress_percent).text.toString())
    }

    @Test
    fun cancelarParaODownload() {
        val tela = detalhes("maxPedido")
        tela.findViewById<View>(R.id.txt_instalar).performClick()
        assertEquals(View.VISIBLE, tela.findViewById<View>(R.id.layout_progress_bar).visibility)
        tela.findViewById<View>(R.id.btn_cancelar).performClick()
        // With the download cancelled, no installer intent may appear within two seconds, and the
        // install button returns.
        assertNull(instalador(tela, 2000))
        assertEquals(View.VISIBLE, tela.findViewById<View>(R.id.layout_btn_instalar).visibility)
    }

    @Test
    fun semCaminhoOuSemConexaoAvisa() {
        var tela = detalhes("maxNovo")
        tela.findViewById<View>(R.id.txt_instalar).performClick()
        assertEquals("Erro ao baixar o aplicativo, caminho não cadastrado", ShadowToast.getTextOfLatestToast())

        tela.finish()
        tela = detalhes("maxPedido")
        // Stopping the server makes the download fail, which must end in the connection toast.
        servidor.stop()
        tela.findViewById<View>(R.id.txt_instalar).performClick()
        assertTrue(telefone.esperar { ShadowToast.getTextOfLatestToast() == "Não foi possível fazer o download. Verifique sua conexão." })
    }

    /** Signs ana in, with a routine of an unknown package and no download link added to her list. */
    private fun entrarComRotinas() {
        servidor.usuario("ana.vendas").rotinas.add(Rotina("maxNovo", 9, 100, "1.0.0", "br.com.exemplo.novo"))
        principal = entrar("ana.vendas", "senha123")!!
    }

    private fun detalhes(nome: String): DetalhesActivity {
        // isInitialized lets each test sign in lazily, after any packages it installs first.
        if (!::principal.isInitialized) entrarComRotinas()
        card(nome).performClick()
        return telefone.seguir() as DetalhesActivity
    }

    /** The grid card of routine [nome], scrolling the grid until it shows. */
    private fun card(nome: String): View {
        val lista = principal.findViewById<RecyclerView>(R.id.layout_list_menu_rcv_menu)
        var posicao = 0
        var card: View? = null
        telefone.esperar {
            card = (0 until lista.childCount).map { lista.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.text_view_label_card)?.text == nome }
            // Each miss scrolls one position further, wrapping by the item count; with 6 items the
            // positions run 0 to 5, then 0 again. maxOf keeps the modulus at least 1 when the
            // adapter is missing or empty.
            if (card == null) lista.scrollToPosition(posicao++ % maxOf(lista.adapter?.itemCount ?: 1, 1))
            card != null
        }
        return card!!
    }

    /** The installer intent the screen starts, if one comes within [limiteMs]. */
    private fun instalador(tela: Activity, limiteMs: Long = 15000): Intent? {
        var intent: Intent? = null
        telefone.esperar(limiteMs) {
            intent = generateSequence { shadowOf(tela).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            intent != null
        }
        return intent
    }

    private fun instalar(pacote: String, versao: String) = shadowOf(telefone.app.packageManager).installPackage(
        PackageInfo().apply { packageName = pacote; versionName = versao; applicationInfo = ApplicationInfo().apply { packageName = pacote } })

    private fun fundo(tela: Activity) = (tela.findViewById<View>(R.id.activity_pdv_appbar).background as GradientDrawable).color!!.defaultColor
}
