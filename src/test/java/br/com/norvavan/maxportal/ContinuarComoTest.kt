/*
 * Checks ContinuarComoActivity after a real sign-in. The screen is built from the stored login
 * result and shows the user's name, the company and a five-page pager. Pressing continue writes
 * the login, encrypted, under a folder named by the package extra, or by the portal's own package
 * when the extra is absent. It then returns RESULT_OK with the result parcel. A write failure
 * instead shows a message and keeps the screen open.
 */
package br.com.norvavan.maxportal

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.view.View
import androidx.viewpager.widget.ViewPager
import br.com.norvavan.maxmenu.lib.login.ContinuarComoActivity
import br.com.norvavan.maxmenu.lib.login.modelo.ContinuarComoVO
import br.com.norvavan.maxmenu.lib.login.modelo.ResultadoComunicacaoVO
import br.com.norvavan.maxmenu.lib.maxseguranca.Seguranca
import br.com.norvavan.maxmenu.lib.util.MaxMenuLib
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class ContinuarComoTest : Cenario() {

    @Test
    fun continuarComoSalvaLoginDoPacoteEDevolveResultado() {
        entrar("ana.vendas", "senha123")
        val intent = Intent(telefone.app, ContinuarComoActivity::class.java)
            .putExtra("CONTINUAR_COMO", ContinuarComoVO(MaxMenuLib.getResultadoLoginMaxPortal()!!))
            .putExtra("br.com.norvavan.maxportal", "br.com.norvavan.maxpedido")
        val tela = telefone.abrir(ContinuarComoActivity::class.java, intent)

        val textos = telefone.textos(tela)
        assertTrue("$textos", textos.containsAll(listOf("Continuar como Ana Souza", "Distribuidora Aurora Ltda", "Ana Souza", "Bem-vindo")))
        assertEquals(5, tela.findViewById<ViewPager>(R.id.pager).adapter!!.count)

        tela.findViewById<View>(R.id.activity_continuar_como_btn_continuar).performClick()
        val arquivo = File(Environment.getExternalStorageDirectory(), "Maxima Sistemas/maxSolucoes/br.com.norvavan.maxpedido/ana.vendas@aurora.com.br.mxs")
        // A fresh Seguranca has no key of its own; it decrypts with the static key and vector
        // shared across the process.
        assertTrue(Seguranca().descriptografar(arquivo.readText()).contains("\"nome\":\"Ana Souza\""))
        assertEquals(Activity.RESULT_OK, shadowOf(tela).resultCode)
        val resultado = shadowOf(tela).resultIntent.getParcelableExtra<ResultadoComunicacaoVO>("RESULTADO")
        assertEquals("Ana Souza", resultado!!.data.usuario.nome)
    }

    @Test
    fun semPacoteSalvaNoPortalEGravacaoFalhaAvisa() {
        entrar("ana.vendas", "senha123")
        val intent = Intent(telefone.app, ContinuarComoActivity::class.java)
            .putExtra("CONTINUAR_COMO", ContinuarComoVO(MaxMenuLib.getResultadoLoginMaxPortal()!!))
        val arquivo = File(Environment.getExternalStorageDirectory(), "Maxima Sistemas/maxSolucoes/br.com.norvavan.maxportal/ana.vendas@aurora.com.br.mxs")
        // Deleting first proves that this press creates the file, not the earlier sign-in.
        arquivo.delete()
        val tela = telefone.abrir(ContinuarComoActivity::class.java, intent)
        tela.findViewById<View>(R.id.activity_continuar_como_btn_continuar).performClick()
        assertTrue(arquivo.exists())

        arquivo.delete()
        // A directory at the file's path makes the write fail, which exercises the error message.
        arquivo.mkdir()
        val outra = telefone.abrir(ContinuarComoActivity::class.java, intent)
        outra.findViewById<View>(R.id.activity_continuar_como_btn_continuar).performClick()
        assertTrue(telefone.textos(outra).toString(), "Não foi possível salvar o arquivo de login. Tente novamente." in telefone.textos(outra))
        // The screen stays open after the failure so the user can try again.
        assertFalse(outra.isFinishing)
    }
}
