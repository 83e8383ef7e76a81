/*
 * Shows the launcher's main screen: a grid of routines (excluding code 3), a drawer listing stored
 * accounts, a chosen toolbar theme, and permission and terms checks. onCreate builds the views,
 * applies the theme and starts the terms check. solicitarPermissoes, run from onResume once a user
 * is logged in, loads the accounts and routines. Picking an account or an update broadcast goes
 * through setConfiguracoesUsuario. That method writes App.resultadoComunicacaoAtual and the
 * last-selected code, then rebuilds the grid through CarregarRotinas. Clicking a routine either
 * opens the installed app or opens DetalhesActivity. The receiver and EventBus subscription are
 * active only between onStart and onStop.
 */
package br.com.norvavan.maxportal.ui.activities.principal

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.norvavan.maxmenu.lib.login.modelo.ResultadoComunicacaoVO
import br.com.norvavan.maxmenu.lib.login.modelo.RotinaVersaoVO
import br.com.norvavan.maxmenu.lib.maxseguranca.Seguranca
import br.com.norvavan.maxmenu.lib.util.MaxMenuLib
import br.com.norvavan.maxmenu.lib.util.UtilLib
import br.com.norvavan.maxportal.R
import br.com.norvavan.maxportal.arquitetura.App
import br.com.norvavan.maxportal.modelos.EventoReiniciar
import br.com.norvavan.maxportal.services.LoginUnificadoService
import br.com.norvavan.maxportal.ui.activities.detalhes.DetalhesActivity
import br.com.norvavan.maxportal.ui.activities.splash.SplashActivity
import br.com.norvavan.maxportal.ui.adapter.AdapterMenu
import br.com.norvavan.maxportal.utils.Configuracoes
import br.com.norvavan.maxportal.utils.Constantes
import br.com.norvavan.maxportal.utils.CryptoFileUtils
import br.com.norvavan.maxportal.utils.Util
import br.com.norvavan.maxportal.utils.verificarProdutoPreviamenteInicializado
import br.com.norvavan.maxportal.utils.VerificaInstalacaoApp
import br.com.velvador.maxlgpd.lib.util.MaxLgpdLib

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import java.io.BufferedReader
import java.io.File
import java.io.FileReader

import kotlin.io.forEachLine

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.alert
import org.jetbrains.anko.longToast

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

import timber.log.Timber

class PrincipalActivity : AppCompatActivity(), AdapterMenu.OnClickItemListener, NavigationView.OnNavigationItemSelectedListener, EasyPermissions.PermissionCallbacks {

    companion object {
        /**
         * Preferences key for the toolbar theme index. Values 0 to 3 each select one toolbar
         * drawable, and any other value leaves the theme unchanged.
         */
        private const val TEMA: String = "TEMA"
    }

    private lateinit var loginUnificadoService: LoginUnificadoService
    lateinit var adapter: AdapterMenu
    lateinit var config : Configuracoes
    /**
     * Number of account files that decrypted and parsed in setMenuUsuarios.
     * validarQuantidadeMaxUsuarios compares it with the configured limit.
     */
    var qtdUsuarios : Int = 0
    /**
     * Guards setMenuUsuarios so the accounts submenu is added only once, even though onCreate and
     * solicitarPermissoes can both call it.
     */
    private var usuarioCarregado: Boolean = false
    /**
     * Built when the activity object is constructed, so MaxMenuLib.contexto must already be set by
     * then. It holds the theme index and ULTIMO_USUARIO_SELECIONADO.
     */
    private val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(MaxMenuLib.contexto)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_principal))

        //Inicializar Configuracoes
        config = Configuracoes(this)
        loginUnificadoService = LoginUnificadoService(this)

        //Remove a rotina de código 3 da lista exibida
        var listRotinas = config.rotinas?.run {
            mutableListOf<RotinaVersaoVO>().apply {
                this@run.forEach {
                    if (it.codigoRotina == null || it.codigoRotina != 3) add(it)
                }
            }
        }
        if (listRotinas != null) {
            // The adapter is not attached to the RecyclerView here; CarregarRotinas creates and
            // attaches the one that is shown.
            adapter = AdapterMenu(listRotinas, this, this)
        }

        //Inicializando recyclerview
        val gridLayoutManager = GridLayoutManager(this, resources.getInteger(R.integer.qt_coluna_lista_comum))
        findViewById<RecyclerView>(R.id.layout_list_menu_rcv_menu).layoutManager = gridLayoutManager

        // A null list does not equal 0, so when config.rotinas is null the else branch runs and
        // the grid stays visible until CarregarRotinas updates it.
        if (listRotinas?.size == 0) {
            findViewById<RecyclerView>(R.id.layout_list_menu_rcv_menu).visibility = View.GONE
            findViewById<LinearLayout>(R.id.linear_layout_empty_state).visibility = View.VISIBLE
        } else {
            findViewById<RecyclerView>(R.id.layout_list_menu_rcv_menu).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.linear_layout_empty_state).visibility = View.GONE
        }

        //Toolbar e drawer
        val toggle = ActionBarDrawerToggle(this, findViewById<DrawerLayout>(R.id.drawer_layout), findViewById<Toolbar>(R.id.toolbar_principal), 0, 0)
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()
        //Listeners
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        //Muda cor da toolbar da tela
        findViewById<View>(R.id.linear_layout_muda_fundo_preto).setOnClickListener {
            // Each swatch stores its theme index and then reapplies it right away, which also
            // hides the swatch just chosen.
            sharedPreferences.edit().putInt(TEMA, 0).apply()
            carregaBackgroundTopoPrincipal()
        }

        findViewById<View>(R.id.linear_layout_muda_fundo_verde).setOnClickListener {
            sharedPreferences.edit().putInt(TEMA, 1).apply()
            carregaBackgroundTopoPrincipal()
        }

        findViewById<View>(R.id.linear_layout_muda_fundo_azul).setOnClickListener {
            sharedPreferences.edit().putInt(TEMA, 2).apply()
            carregaBackgroundTopoPrincipal()
        }

        findViewById<View>(R.id.linear_layout_muda_fundo_rosa).setOnClickListener {
            sharedPreferences.edit().putInt(TEMA, 3).apply()
            carregaBackgroundTopoPrincipal()
        }

        // Runs on every onCreate, before the theme and permission steps, passing the values
        // Seguranca supplies.
        CryptoFileUtils.salvarChaves(this, Seguranca.getCHAVE(), Seguranca.getVetorInicializacao())
        CryptoFileUtils.salvarArquivoAuth(this, Seguranca.getContentFile())

        carregaBackgroundTopoPrincipal()

        // On API 30 and above, the prompt is shown only when the app lacks all-files storage
        // access. Nothing here waits for the user's answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                App.exibirMensagemPermissaoManageExternalStorage(this)
            }
        }

        // Loads the accounts early only if storage access is already granted. Otherwise
        // solicitarPermissoes does it after the grant.
        if (loginUnificadoService.temPermisssaoArmazenamento()) {
            setMenuUsuarios()
        }

        LoginUnificadoService.agendarWorkPeriodicos(this)

        // The terms check runs last, so the screen is already built when MaxLgpdLib shows its
        // flow.
        exibirTermos()
    }

    override fun onResume() {
        super.onResume()
        // Without a logged-in user, the app is restarted, this screen is finished, and the method
        // returns before permissions are requested. That way, account loading never runs on an
        // empty session.
        if (!loginUnificadoService.temUsuarioLogado()) {
            loginUnificadoService.reiniciarAplicativo()
            longToast("Reabrindo a tela de Login")
            finish()
            return
        }
        solicitarPermissoes()
    }

    //Configura a biblioteca de LGPD com os dados do usuário atual e valida o aceite dos termos
    private fun exibirTermos() {
        // Does nothing unless both the current communication result and its data exist. Inside the
        // inner run, usuario and cliente come from that data object.
        App.resultadoComunicacaoAtual?.run {
            data?.run {
                val usuario = usuario
                val empresa = cliente
                val maxLgpdLib = MaxLgpdLib(this@PrincipalActivity)
                maxLgpdLib.modoProducao(true)
                maxLgpdLib.nomeUsuario(usuario.nome ?: "")
                // The stored login is decrypted before being passed on. A null result becomes an
                // empty string.
                maxLgpdLib.loginUsuario(Seguranca().descriptografar(usuario.login) ?: "")
                maxLgpdLib.codigoUsuario(usuario.codigo.toString())

                maxLgpdLib.nomeEmpresa(empresa.nome ?: "")
                maxLgpdLib.codigoEmpresa(empresa.codigo.toString())
                maxLgpdLib.codigoMaxima(empresa.codigoMaxima.toString())

                maxLgpdLib.nomeProduto(getString(R.string.app_name))

                // The library reports the user's answer to analisarAceite.
                maxLgpdLib.validarAceiteTermos(::analisarAceite)
            }
        }
    }

    private fun analisarAceite(aceitou: Boolean) {
        // Refusing the terms closes this screen. Accepting leaves it open.
        if (!aceitou) finish()
    }

    /**
     * Attaches a click handler to each social link in the given view, if that view is present.
     * Missing views are skipped through the safe calls.
     */
    fun instanciaListenersRedesSociais(view: View) {
        view.findViewById<TextView>(R.id.textview_social_site)?.setOnClickListener {
            iniciaIntentSocial("https://empresa.example")
        }
        view.findViewById<LinearLayout>(R.id.linear_layout_social_facebook)?.setOnClickListener {
            iniciaIntentSocial("https://www.facebook.com/empresaexemplo")
        }
        view.findViewById<LinearLayout>(R.id.linear_layout_social_linkedin)?.setOnClickListener {
            iniciaIntentSocial("https://www.linkedin.com/company/empresaexemplo/")
        }
        view.findViewById<LinearLayout>(R.id.linear_layout_social_instagram)?.setOnClickListener {
            iniciaIntentSocial("http://www.instagram.com/empresaexemplo")
        }
        view.findViewById<LinearLayout>(R.id.linear_layout_social_pinterest)?.setOnClickListener {
            iniciaIntentSocial("https://br.pinterest.com/empresaexemplo/")
        }
        view.findViewById<LinearLayout>(R.id.linear_layout_social_youtube)?.setOnClickListener {
            iniciaIntentSocial("https://www.youtube.com/empresaexemplo")
        }
        view.findViewById<LinearLayout>(R.id.linear_layout_social_spotify)?.setOnClickListener {
            iniciaIntentSocial("https://open.spotify.com/show/empresaexemplo")
        }
        view.findViewById<LinearLayout>(R.id.linear_layout_social_podcast)?.setOnClickListener {
            iniciaIntentSocial("https://soundcloud.com/empresaexemplo")
        }
    }

    fun iniciaIntentSocial(link: String) {
        // Starts a generic ACTION_VIEW intent, so any app that handles the link's scheme can open
        // it.
        this.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    private fun carregaBackgroundTopoPrincipal() {
        // The current theme index picks the app bar drawable, and only the matching swatch is
        // hidden. For example, index 2 sets the third drawable and hides only
        // linear_layout_muda_fundo_azul.
        when (sharedPreferences.getInt(TEMA, 0)) {
            0 -> {
                findViewById<AppBarLayout>(R.id.activity_pdv_appbar).background = ContextCompat.getDrawable(this, R.drawable.img_fundo_toolbar)
                findViewById<View>(R.id.linear_layout_muda_fundo_preto).visibility = View.GONE
                findViewById<View>(R.id.linear_layout_muda_fundo_verde).visibility = View.VISIBLE
                findViewById<View>(R.id.linear_layout_muda_fundo_azul).visibility = View.VISIBLE
                findViewById<View>(R.id.linear_layout_muda_fundo_rosa).visibility = View.VISIBLE
            }
            1 -> {
                findViewById<AppBarLayout>(R.id.activity_pdv_appbar).background = ContextCompat.getDrawable(this, R.drawable.img_fundo_toolbar_verde)
                findViewById<View>(R.id.linear_layout_muda_fundo_preto).visibility = View.VISIBLE
                findViewById<View>(R.id.linear_layout_muda_fundo_verde).visibility = View.GONE
                findViewById<View>(R.id.linear_layout_muda_fundo_azul).visibility = View.VISIBLE
                findViewById<View>(R.id.linear_layout_muda_fundo_rosa).visibility = View.VISIBLE
            }
            2 -> {
                findViewById<AppBarLayout>(R.id.activity_pdv_appbar).background = ContextCompat.getDrawable(this, R.drawable.img_fundo_toolbar_azul)
                findViewById<View>(R.id.linear_layout_muda_fundo_preto).visibility = View.VISIBLE
                findViewById<View>(R.id.linear_layout_muda_fundo_verde).visibility = View.VISIBLE
                findViewById<View>(R.id.linear_layout_muda_fundo_azul).visibility = View.GONE
                findViewById<View>(R.id.linear_layout_muda_fundo_rosa).visibility = View.VISIBLE
            }
            3 -> {
                findViewById<AppBarLayout>(R.id.activity_pdv_appbar).background = ContextCompat.getDrawable(this, R.drawable.img_fundo_toolbar_rosa)
                findViewById<View>(R.id.linear_layout_muda_fundo_preto).visibility = View.VISIBLE
                findViewById<View>(R.id.linear_layout_muda_fundo_verde).visibility = View.VISIBLE
                findViewById<View>(R.id.linear_layout_muda_fundo_azul).visibility = View.VISIBLE
                findViewById<View>(R.id.linear_layout_muda_fundo_rosa).visibility = View.GONE
            }
        }
        // The drawer header is updated after the app bar so both always show the same theme.
        carregaBackgroundTopoDrawer()
    }

    private fun carregaBackgroundTopoDrawer() {
        when (sharedPreferences.getInt(TEMA, 0)) {
            0 -> {
                // Safe calls are used because the drawer header views may not be inflated yet.
                // onCreateOptionsMenu calls this again later.
                findViewById<LinearLayout>(R.id.linear_layout_base_drawer)?.background = ContextCompat.getDrawable(this, R.drawable.img_fundo_toolbar)
            }
            1 -> {
                findViewById<LinearLayout>(R.id.linear_layout_base_drawer)?.background = ContextCompat.getDrawable(this, R.drawable.img_fundo_toolbar_verde)
            }
            2 -> {
                findViewById<LinearLayout>(R.id.linear_layout_base_drawer)?.background = ContextCompat.getDrawable(this, R.drawable.img_fundo_toolbar_azul)
            }
            3 -> {
                findViewById<LinearLayout>(R.id.linear_layout_base_drawer)?.background = ContextCompat.getDrawable(this, R.drawable.img_fundo_toolbar_rosa)
            }
        }
    }

    private fun setMenuUsuarios() {
        try {
            // An earlier success makes this a no-op. The catch below resets the flag, so a failed
            // load is tried again on the next call.
            if (this.usuarioCarregado) {
                return
            }
            val subMenu = findViewById<NavigationView>(R.id.nav_view).menu.addSubMenu(getString(R.string.titulo_contas))

            var resultadoComunicacao: ResultadoComunicacaoVO? = null

            val usuario = sharedPreferences.getString("ULTIMO_USUARIO_SELECIONADO", null)
            // When this activity was opened with USUARIONOVO true, the saved last user is not
            // matched below, so the current global result is kept.
            val buscarUsuarios = intent.getBooleanExtra("USUARIONOVO", false)

            val file = if (packageName.isEmpty()) {
                File(UtilLib.getDiretorioPadrao(MaxMenuLib.contexto, false))
            } else {
                File(UtilLib.getDiretorio(MaxMenuLib.contexto, false, packageName))
            }
            // A missing or unreadable directory yields no files, so the submenu stays empty and
            // qtdUsuarios keeps its previous value.
            val arquivos = file.listFiles() ?: emptyArray()
            // Quantidade de contas adicionadas ao menu; o id de cada item é a posição do seu arquivo
            var indice = 0
            for (arquivo in arquivos) {
                // Each account file holds one encrypted string. Lines are joined with no separator
                // before decryption.
                val reader = BufferedReader(FileReader(arquivo.absoluteFile))
                val text = StringBuilder()
                reader.forEachLine { text.append(it) }
                reader.close()

                val criptografado = text.toString()

                try {
                    // A file that fails to decrypt or parse is logged and skipped. It is neither
                    // counted nor added to the menu.
                    val resultado = Gson().fromJson(Seguranca().descriptografar(criptografado), ResultadoComunicacaoVO::class.java) ?: ResultadoComunicacaoVO()

                    // The menu id is the file's position plus 1. setUsuarioAtual subtracts 1 to
                    // find the same file again. For example, the third file gets id 3.
                    indice++
                    subMenu.add(Menu.NONE, arquivos.indexOf(arquivo) + 1, 1, resultado.data.usuario.nome)

                    qtdUsuarios = indice

                    if (!buscarUsuarios) {
                        // Selects the account whose user code matches the saved code. If several
                        // match, the last one in file order wins.
                        if (!usuario.isNullOrEmpty() && usuario == resultado.data.usuario.codigo.toString()) {
                            resultadoComunicacao = resultado
                        }
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }

            // Falls back to the current global result when no stored account matched. This call
            // also rebuilds the routine grid.
            setConfiguracoesUsuario(resultadoComunicacao ?: App.resultadoComunicacaoAtual)

            this.usuarioCarregado = true
        } catch (e: Exception) {
            Timber.e(e)
            this.usuarioCarregado = false
        }
    }

    override fun OnClickItem(item: Any) {
        // The adapter passes an Any, which is cast to RotinaVersaoVO without a check.
        val rotina = item as RotinaVersaoVO
        selecionarRotina(rotina)
    }

    /**
     * Metodo para iniciar a execução da rotina conforme o clique sobre a rotina.
     * @param rotina - Objeto RotinaVersaoVO - Rotina
     */
    private fun selecionarRotina(rotina: RotinaVersaoVO){
        // Routines with no package name are ignored. An app that is installed and up to date opens
        // directly. Otherwise the details screen opens with the routine, its image path and the
        // current result.
        val verificaInstalacaoApp = VerificaInstalacaoApp()
        val resultado: ResultadoComunicacaoVO? = App.resultadoComunicacaoAtual

        val packageName = rotina.packageName
        if (packageName != null){
            if (verificaInstalacaoApp.isAppInstalado(this, packageName) && verificaInstalacaoApp.isAppAtualizado(this, packageName, rotina.versao)){
                abrirAppRotina(packageName, resultado)
                return
            }
            val intent = getIntent(this, DetalhesActivity::class.java, rotina, montarCaminhoImagem(rotina.codigoRotina.toString()), resultado)

            // A SHORTCUT extra on this activity's intent is forwarded to the details screen.
            if (this.intent.hasExtra("SHORTCUT")) {
                intent.putExtra("SHORTCUT", this.intent.getStringExtra("SHORTCUT"))
            }

            startActivity(intent)
        }
    }
    override fun OnClickItemButton(item: Any) {
        val rotina = item as RotinaVersaoVO
        iniciarInstalacaoAtualizacao(rotina)

        // The toast is shown even when the routine opens directly or has no package name.
        Toast.makeText(this, "Iniciando download...", Toast.LENGTH_SHORT).show()
    }
    /**
     * Follows the same path as selecionarRotina. The only difference is that the details intent
     * carries iniciarInstalacao set to true.
     */
    private fun iniciarInstalacaoAtualizacao(rotina: RotinaVersaoVO){
        val verificaInstalacaoApp = VerificaInstalacaoApp()
        val resultado: ResultadoComunicacaoVO? = App.resultadoComunicacaoAtual

        val packageName = rotina.packageName
        if (packageName != null){
            if (verificaInstalacaoApp.isAppInstalado(this, packageName) && verificaInstalacaoApp.isAppAtualizado(this, packageName, rotina.versao)){
                abrirAppRotina(packageName, resultado)
                return
            }
            val intent = getIntent(this, DetalhesActivity::class.java, rotina, montarCaminhoImagem(rotina.codigoRotina.toString()), resultado)

            if (this.intent.hasExtra("SHORTCUT")) {
                intent.putExtra("SHORTCUT", this.intent.getStringExtra("SHORTCUT"))
            }

            intent.putExtra("iniciarInstalacao", true)

            startActivity(intent)
        }
    }

    private fun abrirAppRotina(packageName: String, resultadoComunicacaoVO: ResultadoComunicacaoVO?) {
        // Forwards the SHORTCUT extra when present and null otherwise. It also passes whether the
        // product was already initialized.
        if (intent.hasExtra("SHORTCUT")) {
            Util.abrirApp(this, packageName, resultadoComunicacaoVO, intent.getStringExtra("SHORTCUT"), verificarProdutoPreviamenteInicializado(packageName))
        } else {
            Util.abrirApp(this, packageName, resultadoComunicacaoVO, null, verificarProdutoPreviamenteInicializado(packageName))
        }
    }

    /**
     * Packs the routine, image path and result as extras. Inside apply, packageName resolves to
     * this activity's own package, which is sent as CALLER_ID.
     */
    private fun getIntent(context: Context, classe: Class<*>, rotina: RotinaVersaoVO, caminhoImagem: String, resultado: ResultadoComunicacaoVO?): Intent =
         Intent(context, classe).putExtra("ROTINA_VERSAO", rotina)
            .putExtra("CAMINHO_IMAGEM", caminhoImagem)
            .putExtra("RESULTADO_COMUNICACAO", resultado).apply {
                putExtra("CALLER_ID", packageName.toString())
            }

    private fun irParaTelaSplash(usuarioNovo: Boolean) {
        val intent = Intent(this, SplashActivity::class.java)
        // These flags clear the current task, so SplashActivity becomes the only screen. finish
        // also closes this one.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // SplashActivity receives the flag telling it whether a new account is being added.
        intent.putExtra("USUARIONOVO", usuarioNovo)
        startActivity(intent)
        finish()
    }

    private fun CarregarRotinas() {
        val rotinas = config.rotinas
        if (rotinas != null) {
            // Refreshes the stored image paths before the adapter is built.
            prepararImagens(rotinas)
            //Remove a rotina de código 3 da lista exibida
            val listRotinas = mutableListOf<RotinaVersaoVO>()
            rotinas.forEach {
                if (it.codigoRotina == null || it.codigoRotina != 3) listRotinas.add(it)
            }
            //Adapter
            adapter = AdapterMenu(listRotinas, this, this)

            adapter.notifyDataSetChanged()
            findViewById<RecyclerView>(R.id.layout_list_menu_rcv_menu).adapter = adapter
            // An empty filtered list and a null rotinas both show the empty-state layout instead
            // of the grid.
            findViewById<RecyclerView>(R.id.layout_list_menu_rcv_menu).visibility = if (listRotinas.isEmpty()) View.GONE else View.VISIBLE
            findViewById<LinearLayout>(R.id.linear_layout_empty_state).visibility = if (listRotinas.isEmpty()) View.VISIBLE else View.GONE
        } else {
            findViewById<RecyclerView>(R.id.layout_list_menu_rcv_menu).visibility = View.GONE
            findViewById<LinearLayout>(R.id.linear_layout_empty_state).visibility = View.VISIBLE
        }
    }

    private fun prepararImagens(rotinas: List<RotinaVersaoVO>){
        val configuracoes = Configuracoes(this)
        val imagensRotinas = configuracoes.imagensRotinas

        // When the stored map exists, each routine with a code gets its image path under the
        // code's string key. Routines without a code are skipped.
        if(imagensRotinas != null) {
            rotinas.forEach {
                it.codigoRotina?.let { codigo -> imagensRotinas[codigo.toString()] = montarCaminhoImagem(codigo.toString()) }
            }
        }

        // The map is written back even when it was null.
        configuracoes.imagensRotinas = imagensRotinas
    }

    private fun montarCaminhoImagem(codigo: String): String{
        // The path is filesDir/imagens/ROTINA_<codigo>.png. For example, code 12 gives
        // .../imagens/ROTINA_12.png, and the absolute path is returned only if that file exists.
        val pasta = File(filesDir, "imagens")
        val arquivo = File(pasta, "ROTINA_$codigo.png")

        return if (arquivo.exists()) arquivo.absolutePath else ""
    }

    private fun configurarVersao() {
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            // The result looks like "v. <versionName>". It is written to both version fields, if
            // they exist.
            val versionName: String = "v. ${packageInfo?.versionName}"
            findViewById<TextView>(R.id.version_name)?.let { it.text = versionName }
            findViewById<TextView>(R.id.content_version_name)?.let { it.text = versionName }

        } catch (e: PackageManager.NameNotFoundException) {
            Timber.e(e)
        }
    }

    /**
     * EventBus delivers this event only while the activity is registered, between onStart and
     * onStop. It restarts the screen with the same intent.
     */
    @Subscribe
    fun restartActivity(evento: EventoReiniciar) {
        finish()
        startActivity(intent)
    }

    private val recebedorBroadcasts = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only the UPDATEROTINAS action is handled. Other actions are ignored.
            when (intent?.action) {
                "br.com.norvavan.maxportal.UPDATEROTINAS" -> recarregaRotinasExibidas(intent)
            }
        }
    }

    override fun onStart() {
        super.onStart()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above, the receiver is registered as not exported. It is always
            // unregistered in onStop, so it only listens while the activity is visible.
            registerReceiver(recebedorBroadcasts, IntentFilter("br.com.norvavan.maxportal.UPDATEROTINAS"), Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(recebedorBroadcasts, IntentFilter("br.com.norvavan.maxportal.UPDATEROTINAS"))
        }

        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(recebedorBroadcasts)
        EventBus.getDefault().unregister(this)
    }

    override fun onBackPressed() {
        // Back first closes an open drawer. Only when the drawer is closed does it run the default
        // behaviour.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * This also refreshes the drawer header with version, names and theme. Calling
     * invalidateOptionsMenu makes it run again.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        configurarVersao()
        configurarNomeHeader()
        carregaBackgroundTopoDrawer()
        return super.onCreateOptionsMenu(menu)
    }

    private fun configurarNomeHeader(){
        val resultadoComunicacaoVO = App.resultadoComunicacaoAtual

        val nomeCliente = resultadoComunicacaoVO?.data?.cliente?.nome
        findViewById<TextView>(R.id.layout_menu_txt_nome_usuario_header)?.text = resultadoComunicacaoVO?.data?.usuario?.nome

        // A null or empty client name shows the fixed label "Cliente" instead.
        if (nomeCliente != null && nomeCliente != ""){
            findViewById<TextView>(R.id.layout_menu_txt_nome_cliente_header)?.text = nomeCliente
        }
        else{
            findViewById<TextView>(R.id.layout_menu_txt_nome_cliente_header)?.text = "Cliente"
        }
    }

    fun refreshActionBarMenu(activity: Activity) {
        // Triggers onCreateOptionsMenu, which refreshes the header after an account switch.
        activity.invalidateOptionsMenu()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_adicionar_usuario -> {
                validarQuantidadeMaxUsuarios()
            }
            R.id.menu_alterar_senha -> {
                MaxMenuLib.exibirTelaRedefinirSenha(this, false)
            }
            R.id.menu_base_de_conhecimento -> {
                iniciaIntentSocial("http://basedeconhecimento.empresa.example/")
            }
            R.id.menu_sair_conta_atual -> {
                // Clears the current account's data. What follows is decided by Util.
                Util.limparDadosUsuarioAtual(MaxMenuLib.contexto)
            }
            R.id.menu_sair_todas_contas -> {
                Util.limparDadosCompleto(MaxMenuLib.contexto)
            }
            R.id.menu_sobre_a_velvador -> {
                val alertLayout = LayoutInflater.from(this).inflate(R.layout.content_alert_redes_sociais, null)

                AlertDialog.Builder(this)
                    .setView(alertLayout)
                    .setTitle(R.string.menu_sobre_a_velvador)
                    .setNegativeButton("Fechar") { dialog, _ -> dialog.dismiss() }
                    .show()

                alertLayout.findViewById<TextView>(R.id.text_view_descricao_velvador).text = Html.fromHtml(resources.getString(R.string.desc_velvador))

                instanciaListenersRedesSociais(alertLayout)
            }
            // No callback is passed, so a refusal here does not close the screen as analisarAceite
            // would.
            R.id.menu_termos_e_condicoes -> MaxLgpdLib(this).validarAceiteTermos(null)
            else -> {
                // Any item without a fixed id is taken to be an account entry added by
                // setMenuUsuarios.
                setUsuarioAtual(item)
            }
        }
        // The drawer is closed after every selection, and the event is always reported as handled.
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
        return true
    }

    private fun validarQuantidadeMaxUsuarios() {
        // Adding an account is allowed only while the count is below the limit. For example, with
        // a limit of 3, two accounts go to the splash screen and three show the alert.
        if (qtdUsuarios < config.qtdMaximaLoginSimultaneo) {
            irParaTelaSplash(true)
        } else {
            val textoAlerta = getString(R.string.erro_quantidade_usuarios)
            alert(textoAlerta, "Alerta!"){
                positiveButton(android.R.string.ok){
                }
            }.show()
        }
    }

    private fun setUsuarioAtual(item: MenuItem) {
        val file = if (packageName.isEmpty()) {
            File(UtilLib.getDiretorioPadrao(MaxMenuLib.contexto, false))
        } else {
            File(UtilLib.getDiretorio(MaxMenuLib.contexto, false, packageName))
        }
        // Reverses the id scheme from setMenuUsuarios. The file list order must match the one used
        // when the menu was built.
        val index = item.itemId - 1
        file.listFiles().run {
            if (index >= 0 && index < size) {
                get(item.itemId - 1)!!.run {
                    absoluteFile.run {
                        val reader = BufferedReader(FileReader(this))
                        val text = StringBuilder()

                        reader.forEachLine { text.append(it) }
                        reader.close()

                        val criptografado = text.toString()

                        Gson().fromJson(Seguranca().descriptografar(criptografado), ResultadoComunicacaoVO::class.java).let {
                            // The account is switched only if the decrypted user's name contains
                            // the clicked item's title. Otherwise nothing changes.
                            if (it.data.usuario.nome!!.contains(item.title.toString())) {
                                App.resultadoComunicacaoAtual = it

                                setConfiguracoesUsuario(it)

                                refreshActionBarMenu(this@PrincipalActivity)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun setConfiguracoesUsuario(result: ResultadoComunicacaoVO?) {
        // Becomes the session result that the rest of the screen reads, even when it is null.
        App.resultadoComunicacaoAtual = result

        // Saves the user code as a string so setMenuUsuarios can find this account next time.
        sharedPreferences.edit().putString("ULTIMO_USUARIO_SELECIONADO", result?.data?.usuario?.codigo.toString()).apply()

        result?.let {
            // The session is registered through a service built on the library context, not
            // through this activity's field.
            LoginUnificadoService(MaxMenuLib.contexto).adicionarSessao(it)
        }

        val nomeCliente = result?.data?.cliente?.nome
        findViewById<TextView>(R.id.layout_menu_txt_nome_usuario).text = result?.data?.usuario?.nome

        if (nomeCliente != null && nomeCliente != ""){
            findViewById<TextView>(R.id.layout_menu_txt_nome_cliente).text = nomeCliente
        }
        else{
            findViewById<TextView>(R.id.layout_menu_txt_nome_cliente).text = "Cliente"
        }

        // Rebuilds the grid from config.rotinas after every account change.
        CarregarRotinas()
    }

    private fun recarregaRotinasExibidas(intent: Intent?){
        // The intent is assumed non-null. TipoAtualizacao selects between reloading routines and
        // logging out one user.
        when (intent!!.getStringExtra("TipoAtualizacao")) {
            "atualizacao" -> {
                Toast.makeText(applicationContext, getString(R.string.recarregar_rotinas_toast), Toast.LENGTH_SHORT).show()
                // Reapplies the current account, which also rebuilds the grid. The visibility
                // check below then runs on the same code-3 filter.
                setConfiguracoesUsuario(App.resultadoComunicacaoAtual)

                var rotinasExibidas: ArrayList<RotinaVersaoVO> = arrayListOf()

                config.rotinas?.forEach {//Remove a rotina de código 3 da lista exibida
                    if (it.codigoRotina == null || it.codigoRotina != 3) {
                        rotinasExibidas.add(it)
                    }
                }

                if (rotinasExibidas.size == 0) {
                    findViewById<RecyclerView>(R.id.layout_list_menu_rcv_menu).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.linear_layout_empty_state).visibility = View.VISIBLE
                } else {
                    findViewById<RecyclerView>(R.id.layout_list_menu_rcv_menu).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.linear_layout_empty_state).visibility = View.GONE
                }
                return
            }

            "logout" -> {
                // A missing CODIGO_USUARIO defaults to 0, and only positive codes are cleared.
                val codigoUsuario = intent.getIntExtra("CODIGO_USUARIO", 0)

                if (codigoUsuario > 0) Util.limparDadoUsuario(MaxMenuLib.contexto, codigoUsuario)
            }
        }
    }

    /**
     * EasyPermissions calls this method again once every permission for this request code is
     * granted.
     */
    @AfterPermissionGranted(Constantes.RC_STORAGE_PHONE_STATE)
    private fun solicitarPermissoes() {
        // Chooses the permission set by API level, with a separate set for API 33 and above.
        val permissoes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Constantes.STORAGE_PHONE_STATE_API33 else Constantes.STORAGE_PHONE_STATE
        if (EasyPermissions.hasPermissions(this, *permissoes)) {
            // Order matters here. Accounts load first, which may set the global result. The grid
            // is rebuilt, and then the current result is reapplied, rebuilding the grid once more.
            setMenuUsuarios()
            CarregarRotinas()
            setConfiguracoesUsuario(App.resultadoComunicacaoAtual)
        } else {
            EasyPermissions.requestPermissions(
                this,
                "O aplicativo necessita de algumas permissões para funcionar. Favor permiti-las a seguir.",
                Constantes.RC_STORAGE_PHONE_STATE, *permissoes
            )
        }
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the results to EasyPermissions, which calls the granted/denied callbacks and the
        // annotated method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        Timber.d("Permissões garantidas")
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        // After a permanent denial, the dialog sends the user to the app settings. Otherwise the
        // request is repeated after 100 ms on the main thread.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this)
                .setTitle("Permissões necessárias")
                .setRationale("Para o correto funcionamento deste aplicativo é necessário que todas as permissões sejam concedidas.\nVamos abrir a tela de configurações para você modificar as permissões do Aplicativo.")
                .build()
                .show()
        } else {
            Handler(Looper.getMainLooper()).postDelayed({
                solicitarPermissoes()
            }, 100)
        }
    }
}
