/*
 * Tests the main screen after sign-in: the grid of rotina cards, the drawer with account
 * switching, colour themes, opening installed apps and downloading missing ones, logout and the
 * broadcast that reloads rotinas. Helpers install other apps of the suite in the shadow package
 * manager, accept the terms dialog that may follow sign-in, and read the screen back as plain
 * strings: card texts joined by "|", four name fields, drawer accounts and login file names.
 * iniciadas empties the started-activity queue, so a test calls it once to drop earlier starts
 * before the action it checks. Account tests go through the whole flow of drawer item, splash,
 * login screen and main screen.
 */
package br.com.norvavan.maxportal

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import br.com.norvavan.maxmenu.lib.login.LoginActivity
import br.com.norvavan.maxmenu.lib.login.modelo.ResultadoComunicacaoVO
import br.com.norvavan.maxmenu.lib.login.modelo.RotinaVersaoVO
import br.com.norvavan.maxmenu.lib.maxseguranca.Seguranca
import br.com.norvavan.maxmenu.lib.util.UtilLib
import br.com.norvavan.maxportal.arquitetura.App
import br.com.norvavan.maxportal.ui.activities.detalhes.DetalhesActivity
import br.com.norvavan.maxportal.ui.activities.principal.PrincipalActivity
import br.com.norvavan.maxportal.ui.activities.splash.SplashActivity
import br.com.norvavan.maxportal.ui.adapter.AdapterMenu
import br.com.norvavan.maxportal.utils.Configuracoes
import br.com.norvavan.maxportal.utils.Constantes
import br.com.velvador.maxlgpd.lib.data.Preferences
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.Rotina
import java.io.File

class PrincipalTest : Cenario() {
    /**
     * Package of the rotina shown on the first card.
     */
    private val pedido = "br.com.norvavan.maxpedido"

    /** Installs a stand-in for another app of the suite, with a launcher activity unless [lancador] is false. */
    private fun instalar(pacote: String, versao: String, codigo: Long, lancador: Boolean = true) {
        // The version name and code let the grid compare the installed version with the server's.
        val pm = shadowOf(telefone.app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pacote; versionName = versao; longVersionCode = codigo
            applicationInfo = ApplicationInfo().apply { packageName = pacote }
        })
        // Without this entry nothing answers the launcher intent for the package, which is how a
        // test gets an installed app that cannot be opened.
        if (lancador) pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pacote),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pacote; name = "$pacote.Inicio" } })
    }

    /** The main screen that [tela] is, once the terms are accepted if they show. */
    private fun aceitar(tela: Activity?): PrincipalActivity {
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        // The terms dialog, if any, is confirmed before this pause, and the cast fails if the
        // given screen is not the main screen.
        telefone.esperar(500) { false }
        return tela as PrincipalActivity
    }

    /**
     * The result of entrar has to be the main screen.
     */
    private fun principal(login: String, senha: String) = aceitar(entrar(login, senha))

    /** Adds an account from the drawer: the splash, then the login screen, then the main screen of the new user. */
    private fun adicionarConta(tela: Activity, login: String, senha: String): PrincipalActivity {
        // The first seguir reaches the splash screen and is not checked; the login screen must
        // come next.
        menu(tela, R.id.menu_adicionar_usuario)
        telefone.seguir()
        assertTrue(telefone.seguir() is LoginActivity)
        return aceitar(digitarLogin(login, senha))
    }

    /** The activities started since the last call. */
    private fun iniciadas() = generateSequence { shadowOf(telefone.app).nextStartedActivity }.toList()

    private fun menu(tela: Activity, id: Int) {
        // Runs the item's action as a tap would, then pauses so that started screens and dialogs
        // appear.
        tela.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        telefone.esperar(300) { false }
    }

    /**
     * Accounts sit in submenus, so every item of every submenu is collected, and top-level items
     * without one are skipped.
     */
    private fun contas(tela: Activity) = tela.findViewById<NavigationView>(R.id.nav_view).menu.let { m ->
        (0 until m.size()).mapNotNull { m.getItem(it).subMenu }.flatMap { s -> (0 until s.size()).map { s.getItem(it) } }
    }

    private fun grade(tela: Activity) = tela.findViewById<RecyclerView>(R.id.layout_list_menu_rcv_menu)

    /**
     * A hidden grid returns an empty list. Each laid-out row joins the visible ones of its five
     * fields, so an uninstalled rotina reads name|Não instalado|version| - |INSTALAR.
     */
    private fun cartoes(tela: Activity): List<String> = grade(tela).let { g ->
        if (!g.isShown) return emptyList()
        (0 until g.childCount).map { i ->
            listOf(R.id.text_view_label_card, R.id.txt_menu_principal_activity_versao_rotina,
                R.id.txt_menu_principal_activity_versao_disponivel_rotina, R.id.txt_menu_principal_activity_ambiente_rotina,
                R.id.txt_menu_principal_activity_botao_instalar)
                .map { g.getChildAt(i).findViewById<TextView>(it) }.filter { it.isShown }.joinToString("|") { it.text }
        }
    }

    /**
     * A missing view gives the string "null", because Kotlin's toString on a null receiver returns
     * it.
     */
    private fun nomes(tela: Activity) = listOf(R.id.layout_menu_txt_nome_usuario, R.id.layout_menu_txt_nome_cliente,
        R.id.layout_menu_txt_nome_usuario_header, R.id.layout_menu_txt_nome_cliente_header).map { tela.findViewById<TextView>(it)?.text.toString() }

    /**
     * Empty when the directory does not exist, since listFiles then returns null.
     */
    private fun arquivosLogin() = File(UtilLib.getDiretorio(telefone.app, false, telefone.app.packageName)).listFiles()?.map { it.name } ?: emptyList()

    /**
     * A tall screen lets the grid lay out every card, because cartoes counts only laid-out rows.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    fun gradeMostraRotinasDoUsuario() {
        // Installed at 3.2.0 and 2.4.0 against 3.2.0 and 2.5.1 from the server, so the first card
        // has no button and the second offers an update.
        instalar(pedido, "3.2.0", 320)
        instalar("br.com.norvavan.maxgestao", "2.4.0", 240)
        servidor.usuario("ana.vendas").apply {
            // With a null client name the screen shows the word Cliente instead.
            cliente.nome = null
            // A rotina the device lacks, so its card shows Não instalado and an install button.
            rotinas.add(Rotina("maxFarma", 5, 140, "1.4.0", "br.com.norvavan.maxfarma", ""))
        }
        val tela = principal("ana.vendas", "senha123")
        assertEquals(listOf("maxPedido|3.2.0|3.2.0|Produção (1)", "maxGestão|2.4.0|2.5.1|Homologação (2)|ATUALIZAR",
            "maxFarma|Não instalado|1.4.0| - |INSTALAR"), cartoes(tela))
        assertEquals(listOf("Ana Souza", "Cliente", "Ana Souza", "Cliente"), nomes(tela))

        // A row reused for a rotina that is not installed shows its button again.
        val adaptador = grade(tela).adapter as AdapterMenu
        // A new holder is bound first to the installed rotina, which hides the button, then to the
        // uninstalled one.
        val linha = adaptador.createViewHolder(grade(tela), adaptador.getItemViewType(0))
        adaptador.bindViewHolder(linha, 0)
        adaptador.bindViewHolder(linha, 2)
        assertEquals(View.VISIBLE, linha.itemView.findViewById<View>(R.id.txt_menu_principal_activity_botao_instalar).visibility)
    }

    @Test
    fun coresDoTopoMudamEFicamAposReiniciar() {
        var tela: Activity = principal("ana.vendas", "senha123")
        // Choosing green changes both the app bar and the drawer header backgrounds.
        tela.findViewById<View>(R.id.linear_layout_muda_fundo_verde).performClick()
        val fundos = { t: Activity -> listOf(R.id.activity_pdv_appbar, R.id.linear_layout_base_drawer).map { shadowOf(t.findViewById<View>(it).background).createdFromResId } }
        assertEquals(listOf(R.drawable.img_fundo_toolbar_verde, R.drawable.img_fundo_toolbar_verde), fundos(tela))
        // Reopening through the splash builds a new main screen, which must read the saved colour.
        tela = telefone.abrir(SplashActivity::class.java).let { telefone.seguir()!! }
        assertEquals(listOf(R.drawable.img_fundo_toolbar_verde, R.drawable.img_fundo_toolbar_verde), fundos(tela))
        tela.findViewById<View>(R.id.linear_layout_muda_fundo_rosa).performClick()
        assertEquals(listOf(R.drawable.img_fundo_toolbar_rosa, R.drawable.img_fundo_toolbar_rosa), fundos(tela))
    }

    @Test
    fun rotinaInstaladaAbreOApp() {
        instalar(pedido, "3.2.0", 320)
        val tela = principal("ana.vendas", "senha123")
        // Deleting both files first means the reads below pass only if the click writes them.
        tela.deleteFile("BoringOldRecipes.pdf"); tela.deleteFile("FileMXS.pdf")
        // Drops the starts made during sign-in.
        iniciadas()
        grade(tela).getChildAt(0).performClick()
        val aberto = iniciadas().single()
        assertEquals(pedido, aberto.component?.packageName)
        assertEquals("br.com.norvavan.maxportal", aberto.getStringExtra("CALLER_ID"))
        assertEquals("Ana Souza", aberto.getParcelableExtra<ResultadoComunicacaoVO>("RESULTADO")!!.data.usuario.nome)
        // The first file holds the key and IV joined by a colon, the second the content string,
        // both read from Seguranca.
        assertEquals("${Seguranca.getCHAVE()}:${Seguranca.getVetorInicializacao()}", tela.openFileInput("BoringOldRecipes.pdf").reader().readText())
        assertEquals(Seguranca.getContentFile(), tela.openFileInput("FileMXS.pdf").reader().readText())
        instalar(pedido, "3.10.0", 310) // newer than the released 3.2.0: opened, not offered as an update
        grade(tela).getChildAt(0).performClick()
        assertEquals(pedido, iniciadas().single().component?.packageName)
        instalar("br.com.norvavan.maxgestao", "2.5.1", 251, lancador = false) // current, but nothing to launch
        grade(tela).getChildAt(1).performClick()
        assertEquals(emptyList<Intent>(), iniciadas())
    }

    @Test
    fun semResultadoAvisaENaoAbre() {
        instalar(pedido, "3.2.0", 320)
        val tela = principal("ana.vendas", "senha123")
        // With the shared result cleared, the click has nothing to pass to the app.
        App.resultadoComunicacaoAtual = null
        iniciadas()
        grade(tela).getChildAt(0).performClick()
        assertEquals("Sem resultado de comunicação!", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Intent>(), iniciadas())
    }

    @Test
    fun rotinaAusenteAbreDetalhesEInstalarBaixa() {
        val tela = principal("ana.vendas", "senha123")
        iniciadas()
        // The second card is a rotina not installed here, so a click opens its details instead of
        // an app.
        grade(tela).getChildAt(1).performClick()
        val detalhes = iniciadas().single()
        assertEquals(DetalhesActivity::class.java.name, detalhes.component?.className)
        assertEquals("maxGestão", detalhes.getParcelableExtra<RotinaVersaoVO>("ROTINA_VERSAO")!!.nomeRotina)
        // Opens that details screen, so the next start is the one from the install button.
        telefone.seguir()
        // The install button starts details with iniciarInstalacao set, and the APK appears in the
        // app's directory once downloaded.
        grade(tela).getChildAt(1).findViewById<View>(R.id.txt_menu_principal_activity_botao_instalar).performClick()
        val baixando = telefone.seguir() as DetalhesActivity
        assertTrue(baixando.intent.getBooleanExtra("iniciarInstalacao", false))
        assertTrue("download", telefone.esperar { File(Constantes.getDirectory(baixando), "maxgestao.apk").exists() })
    }

    @Test
    fun trocaDeContaELimite() {
        val ana = principal("ana.vendas", "senha123")
        val carla = adicionarConta(ana, "carla.nova", "vazio789")
        // This user has no rotinas, so the grid is hidden and the empty state shows.
        assertFalse("grade vazia", grade(carla).isShown)
        assertTrue("estado vazio", carla.findViewById<View>(R.id.linear_layout_empty_state).isShown)
        // Both accounts appear in the drawer; sorting keeps the check independent of their order.
        assertEquals(listOf("Ana Souza", "Carla Mendes"), contas(carla).map { it.title.toString() }.sorted())
        assertEquals(listOf("Carla Mendes", "Atacado Boa Vista", "Carla Mendes", "Atacado Boa Vista"), nomes(carla))
        // Choosing the other account's item switches the whole screen to that user.
        menu(carla, contas(carla).first { it.title == "Ana Souza" }.itemId)
        assertEquals(listOf("Ana Souza", "Distribuidora Aurora Ltda", "Ana Souza", "Distribuidora Aurora Ltda"), nomes(carla))
        assertEquals(2, cartoes(carla).size)
        // Unblocking the user on the server lets it sign in as a third account.
        servidor.usuario("diego.bloqueado").bloqueado = false
        val diego = adicionarConta(carla, "diego.bloqueado", "bloq000")
        iniciadas()
        // With three accounts signed in, adding another shows the limit error and starts nothing.
        menu(diego, R.id.menu_adicionar_usuario)
        assertTrue(telefone.textos().toString(), diego.getString(R.string.erro_quantidade_usuarios) in telefone.textos())
        assertEquals(emptyList<Intent>(), iniciadas())
    }

    @Test
    fun sairDaContaAtualEDeTodas() {
        val carla = adicionarConta(principal("ana.vendas", "senha123"), "carla.nova", "vazio789")
        // Each account has its own login file.
        assertEquals(2, arquivosLogin().size)
        menu(carla, R.id.menu_sair_conta_atual)
        assertEquals(listOf("ana.vendas@aurora.com.br.mxs"), arquivosLogin())
        // Only the session keyed 101, the first account's, remains.
        assertEquals(setOf(101), Configuracoes(telefone.app).sessoesUsuarios!!.keys)
        assertTrue(telefone.seguir() is SplashActivity)
        assertTrue(telefone.seguir() is LoginActivity)
        // Leaving one account keeps the terms accepted.
        assertTrue(Preferences(telefone.app).getTermosAceitos())
        val outra = aceitar(digitarLogin("carla.nova", "vazio789"))
        assertEquals(2, arquivosLogin().size)
        // Leaving every account deletes all files and sessions, resets the terms and cancels the
        // background sign-in work.
        menu(outra, R.id.menu_sair_todas_contas)
        assertEquals(emptyList<String>(), arquivosLogin())
        assertTrue(Configuracoes(telefone.app).sessoesUsuarios.isNullOrEmpty())
        telefone.seguir()
        assertTrue(telefone.seguir() is LoginActivity)
        assertFalse(Preferences(telefone.app).getTermosAceitos())
        assertTrue(WorkManager.getInstance(telefone.app).getWorkInfosForUniqueWork("loginSilencioso").get().all { it.state == WorkInfo.State.CANCELLED })
    }

    @Test
    fun atualizacaoRecarregaELogoutSaiPeloBroadcast() {
        val tela = principal("ana.vendas", "senha123")
        // A rotina with a null code, which the reload must cope with.
        val semCodigo = RotinaVersaoVO("maxSemCodigo", null, 1, null, null, null, "1.0.0", true, "br.com.norvavan.semcodigo", null)
        // Drops the first rotina and appends the new one in the shared result the screen reloads
        // from.
        App.resultadoComunicacaoAtual!!.data.apply { rotinaVersao = rotinaVersao.drop(1) + semCodigo }
        // The update broadcast makes the screen rebuild its grid from that result and show a
        // toast.
        telefone.app.sendBroadcast(Intent("br.com.norvavan.maxportal.UPDATEROTINAS").putExtra("TipoAtualizacao", "atualizacao"))
        telefone.esperar(500) { false }
        assertEquals(tela.getString(R.string.recarregar_rotinas_toast), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("maxGestão", "maxSemCodigo"), cartoes(tela).map { it.substringBefore('|') })
        // The logout broadcast names the user by code, 101 here, and that user's login file is
        // removed.
        telefone.app.sendBroadcast(Intent("br.com.norvavan.maxportal.UPDATEROTINAS").putExtra("TipoAtualizacao", "logout").putExtra("CODIGO_USUARIO", 101))
        telefone.esperar(500) { false }
        assertEquals(emptyList<String>(), arquivosLogin())
        telefone.seguir()
        assertTrue(telefone.seguir() is LoginActivity)
    }

    @Test
    fun permissoesNegadasDeVezAbremConfiguracoesSemPedirDeNovo() {
        val tela = principal("ana.vendas", "senha123")
        val permissoes = Constantes.STORAGE_PHONE_STATE_API33
        shadowOf(telefone.app).denyPermissions(*permissoes)
        iniciadas()
        // All permissions come back denied while the app still lacks them, so the screen opens the
        // app settings instead of asking again.
        tela.onRequestPermissionsResult(5487, permissoes, IntArray(permissoes.size) { PackageManager.PERMISSION_DENIED })
        telefone.esperar(500) { false }
        assertTrue(iniciadas().single().component!!.className.endsWith("AppSettingsDialogHolderActivity"))
        // No permission request was made.
        assertNull(shadowOf(tela).lastRequestedPermission)
    }

    @Test
    fun sobreEBaseDeConhecimento() {
        val tela = principal("ana.vendas", "senha123")
        iniciadas()
        // The knowledge base item opens its web page directly.
        menu(tela, R.id.menu_base_de_conhecimento)
        assertEquals("http://basedeconhecimento.empresa.example/", iniciadas().single().dataString)
        // The about item shows a dialog whose social buttons open web pages.
        menu(tela, R.id.menu_sobre_a_velvador)
        assertTrue(telefone.textos().toString(), telefone.textos().any { it.startsWith("A Velvador desenvolve") })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.linear_layout_social_linkedin).performClick()
        assertEquals("https://www.linkedin.com/company/empresaexemplo/", iniciadas().single().dataString)
    }
}
