/*
 * Drives the update offer from the splash screen. Remote config announces version 97 at a download
 * link, and each test answers the resulting dialog. Accepting opens AtualizacaoActivity, which
 * downloads from the local server and starts the package installer. Declining goes on to login. A
 * bad or missing link shows an error and leads back through the splash to a retry.
 */
package br.com.norvavan.maxportal

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import br.com.norvavan.maxmenu.lib.login.LoginActivity
import br.com.norvavan.maxportal.ui.activities.atualizacao.AtualizacaoActivity
import br.com.norvavan.maxportal.ui.activities.splash.SplashActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AtualizacaoTest : Cenario() {

    @Test
    fun versaoNovaEBaixadaEInstalada() {
        // With forca_atualizacao_versao also set to 97, the dialog is expected to show no Fazer
        // depois option.
        val dialogo = oferecer("http://127.0.0.1:$porta/apk/maxportal.apk", "forca_atualizacao_versao" to "97")
        assertTrue(telefone.textos().toString(), "Nova versão disponível" in telefone.textos())
        assertFalse("Fazer depois" in telefone.textos())
        dialogo.getActionButton(WhichButton.POSITIVE).performClick()
        val tela = telefone.seguir() as AtualizacaoActivity
        var instalador: Intent? = null
        assertTrue(telefone.esperar {
            // nextStartedActivity pops one started intent per call and returns null when none is
            // left, which ends the sequence. This drains the intents until the installer's
            // ACTION_VIEW appears, and esperar retries until it does.
            instalador = generateSequence { shadowOf(tela).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            instalador != null
        })
        assertEquals("application/vnd.android.package-archive", instalador!!.type)
        assertEquals("br.com.norvavan.maxportal.fileprovider", instalador!!.data!!.authority)
        assertTrue("${instalador!!.data}", instalador!!.data!!.path!!.endsWith("/maxportal.apk"))
        assertTrue(instalador!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // A screen closed while its download runs is no longer told of its progress.
        val fechada = Robolectric.buildActivity(AtualizacaoActivity::class.java, Intent(telefone.app, AtualizacaoActivity::class.java)
            .putExtra("att_url_versao", "http://127.0.0.1:$porta/apk/maxportal.apk")).create().destroy().get()
        // A condition that is never true makes esperar simply run two seconds of work. This gives
        // the download time to report to the destroyed screen.
        telefone.esperar(2000) { false }
        // The percent divider keeps its empty text, showing that no progress reached the destroyed
        // activity.
        assertEquals("", fechada.findViewById<TextView>(R.id.txt_progress_percent_divider).text.toString())
    }

    @Test
    fun fazerDepoisSegueParaOLogin() {
        val dialogo = oferecer("http://127.0.0.1:$porta/apk/maxportal.apk")
        dialogo.getActionButton(WhichButton.NEGATIVE).performClick()
        val tela: Activity? = telefone.seguir()
        assertTrue("$tela", tela is LoginActivity)
    }

    @Test
    fun linkInvalidoVoltaAoSplashEFalhaOfereceNovaTentativa() {
        val primeiro = oferecer("link inválido")
        primeiro.getActionButton(WhichButton.POSITIVE).performClick()
        assertTrue(telefone.seguir() is AtualizacaoActivity)
        assertEquals("O link de download é inválido", ShadowToast.getTextOfLatestToast())

        // Pointing remote config at a missing file before returning to the splash makes the next
        // offer fail in the download itself, not at link validation.
        telefone.configurarRemoto(porta, valores("http://127.0.0.1:$porta/apk/inexistente.apk"))
        assertTrue(telefone.seguir() is SplashActivity)
        // Waits until a new dialog, not the first one, is showing.
        assertTrue(telefone.esperar { ShadowDialog.getLatestDialog().let { it != primeiro && it?.isShowing == true } })
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        assertTrue(telefone.seguir() is AtualizacaoActivity)
        assertTrue(telefone.textos().toString(), telefone.esperar { "Erro no download" in telefone.textos() })

        // A link that the downloader can't start (no scheme) also ends in the retry dialog.
        oferecer("127.0.0.1:$porta/apk/maxportal.apk").getActionButton(WhichButton.POSITIVE).performClick()
        assertTrue(telefone.seguir() is AtualizacaoActivity)
        assertTrue(telefone.textos().toString(), telefone.esperar { "Erro no download" in telefone.textos() })
    }

    /**
     * Map addition lets an extra with the same key override the base values.
     */
    private fun valores(url: String, vararg extras: Pair<String, String>) =
        mapOf("att_ultima_versao_code" to "97", "att_url_versao" to url) + extras

    /** Starts the launcher with remote config offering version 97 at [url]; returns the update dialog. */
    private fun oferecer(url: String, vararg extras: Pair<String, String>): MaterialDialog {
        telefone.configurarRemoto(porta, valores(url, *extras))
        telefone.abrir(SplashActivity::class.java)
        assertTrue(telefone.esperar { ShadowDialog.getLatestDialog()?.isShowing == true })
        return ShadowDialog.getLatestDialog() as MaterialDialog
    }
}
