/*
 * Shows the details of one app routine passed in the launching intent, decides from the device's
 * installed packages whether to offer install, update or open, and downloads and installs its APK
 * on request. onCreate reads the extras and checks installation state. It closes the screen when
 * the package is installed and current; otherwise it resets the download UI, fills the views and
 * can start the install at once. Downloads run through FileDownloader: prepararDownload
 * initialises it and registers this activity as listener, the status callbacks switch the progress
 * layout through downloadAndamento, and completion hands the file to installApk. A deadline read
 * through the view model can hide the open button.
 */
package br.com.norvavan.maxportal.ui.activities.detalhes

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Html
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import br.com.norvavan.maxmenu.lib.login.modelo.ResultadoComunicacaoVO
import br.com.norvavan.maxmenu.lib.login.modelo.RotinaVersaoVO
import br.com.norvavan.maxmenu.lib.util.MaxMenuLib
import br.com.norvavan.maxportal.R
import br.com.norvavan.maxportal.arquitetura.App
import br.com.norvavan.maxportal.data.entity.AtualizacaoEntity
import br.com.norvavan.maxportal.modelos.EventoReiniciar
import br.com.norvavan.maxportal.services.LoginUnificadoService
import br.com.norvavan.maxportal.utils.Configuracoes
import br.com.norvavan.maxportal.utils.Constantes
import br.com.norvavan.maxportal.utils.DownloadListener
import br.com.norvavan.maxportal.utils.Util
import br.com.norvavan.maxportal.utils.VerificaInstalacaoApp
import br.com.norvavan.maxportal.utils.carregarStringNaPreferenciaCompartilhada
import br.com.norvavan.maxportal.utils.formatarData
import br.com.norvavan.maxportal.utils.installApk
import br.com.norvavan.maxportal.utils.salvarStringNaPreferenciaCompartilhada
import br.com.norvavan.maxportal.utils.verificarProdutoPreviamenteInicializado

import com.bumptech.glide.Glide

import java.io.File
import java.util.Calendar
import java.util.Timer

import kotlinx.android.synthetic.main.detalhes_activity.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.wlf.filedownloader.DownloadFileInfo
import org.wlf.filedownloader.FileDownloadConfiguration
import org.wlf.filedownloader.FileDownloader
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener

import timber.log.Timber

class DetalhesActivity : AppCompatActivity(), DownloadListener, OnFileDownloadStatusListener {
    /**
     * Assigned only when the intent has extras; onCreate reads nomeRotina right afterwards, so
     * starting without extras throws UninitializedPropertyAccessException.
     */
    lateinit var rotinaVersao: RotinaVersaoVO
    /**
     * Set in onCreate before inicializarViews runs, because the visibility of the version block,
     * the button label and the open button are all derived from it and from estaAtualizado.
     */
    var estaInstalado: Boolean = false
    var iniciarInstalacao: Boolean = false
    /**
     * Computed only when the package is installed, so it stays false for an absent app and the
     * button reads INSTALAR.
     */
    var estaAtualizado: Boolean = false
    var result: ResultadoComunicacaoVO? = null
    /**
     * An empty path makes configurarDescricoesRotina show the local logo for the routine code
     * instead of loading an image.
     */
    lateinit var caminhoImagem: String
    lateinit var config: Configuracoes
    lateinit var builder: FileDownloadConfiguration.Builder
    lateinit var repository: DetalhesRepository
    lateinit var viewModel: DetalhesViewModel
    /**
     * Read from MaxMenuLib.contexto when the activity object is constructed, not from the activity
     * itself; carregaFundoToolbar reads the TEMA key from it.
     */
    private val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(MaxMenuLib.contexto)
    private lateinit var loginUnificadoService: LoginUnificadoService


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.detalhes_activity)

        loginUnificadoService = LoginUnificadoService(this)

        repository = DetalhesRepository(this)
        viewModel = ViewModelProviders
            .of(this, ViewModelFactory(repository))
            .get(DetalhesViewModel::class.java)
        config = Configuracoes(this)

        val extras = intent.extras
        if (extras != null) {
            // The !! on both reads throws NullPointerException when the routine or the image path
            // extra is missing.
            rotinaVersao = extras.getParcelable<RotinaVersaoVO>("ROTINA_VERSAO")!!
            caminhoImagem = extras.getString("CAMINHO_IMAGEM")!!
            iniciarInstalacao = extras.getBoolean("iniciarInstalacao", false)
        }

        setSupportActionBar(toolbar_principal)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        toolbar_principal.setTitleTextAppearance(this, R.style.TextViewTituloBranco)
        toolbar_principal.setTitle(rotinaVersao.nomeRotina)

        // The cast is to a nullable type, so a missing extra leaves result null and later login
        // lookups fall back to an empty string.
        result = intent.extras?.get(
            "RESULTADO_COMUNICACAO"
        ) as ResultadoComunicacaoVO?

        btn_cancelar.setOnClickListener { v -> cancelarDownload() }

        // The string template turns a null package name into the text "null" before the
        // installation check.
        estaInstalado = VerificaInstalacaoApp().isAppInstalado(this, "${rotinaVersao.packageName}")
        if (estaInstalado) {
            estaAtualizado =
                VerificaInstalacaoApp().isAppAtualizado(this, "${rotinaVersao.packageName}", rotinaVersao.versao)
        }
        val semPacote = rotinaVersao.packageName == null || rotinaVersao.packageName!!.isEmpty()

        // The screen closes only when a package name exists and that package is installed and
        // current; the return keeps the remaining setup from running on a finishing activity.
        if (!semPacote && estaInstalado && estaAtualizado) {
            finish()
            return
        }

        // Both calls leave the install button visible and the downloader released before
        // prepararDownload initialises it again.
        downloadAndamento(false)
        cancelarDownload()
        inicializarViews()

        // Runs after inicializarViews so the progress layout it shows replaces an install button
        // that is already configured.
        if (iniciarInstalacao) {
            iniciarInstalacaoAtualizacao()
        }

        val login = result?.data?.usuario?.login ?: ""
        // A null routine code falls back to 21; the LiveData may itself be null, and then no
        // deadline is shown.
        val data = viewModel.consultaDataLimite(login, rotinaVersao.codigoRotina ?: 21)
        data?.observe(this, Observer<AtualizacaoEntity> { dados -> atualizarDataLimite(dados) })
    }

    override fun onResume() {
        super.onResume()

        // Checked on every resume, so returning to this screen after logging out restarts the app
        // and closes it.
        if (!loginUnificadoService.temUsuarioLogado()) {
            loginUnificadoService.reiniciarAplicativo()
            Toast.makeText(this, "Reabrindo a tela de Login", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * A null entity leaves the date and the open button untouched. Calendar.MONTH counts from
     * zero, so a March deadline reads 2 and is shown as 3. The comparison uses full timestamps, so
     * a deadline stored at midnight already hides the button during that day. The button is only
     * ever hidden here, never shown again.
     */
    fun atualizarDataLimite(dadosAtualizacao: AtualizacaoEntity?) {
        if (dadosAtualizacao != null) {
            val dataLimite = Calendar.getInstance()
            dataLimite.time = dadosAtualizacao.dataLimite
            val hoje = Calendar.getInstance()

            val dia = dataLimite[Calendar.DAY_OF_MONTH]
            val mes = dataLimite[Calendar.MONTH] + 1
            val ano = dataLimite[Calendar.YEAR]

            val texto: String = formatarData(dia, mes, ano)
            detalhes_activity_data.text = texto

            if (hoje.after(dataLimite)) {
                txt_abrir.visibility = View.GONE
            }
        }
    }

    /**
     * Cancelled and cleared when DownloadListener reports success.
     */
    internal var timer: Timer? = null

    /**
     * Failures while releasing are only logged; the progress layout is hidden only when no
     * exception occurs before that call.
     */
    private fun cancelarDownload() {
        try {
            FileDownloader.unregisterDownloadStatusListener(this)
            FileDownloader.release()
            downloadAndamento(false)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Both views are hidden only when the app is installed and up to date.
     */
    private fun inicializarViews() {
        configurarDescricoesRotina(rotinaVersao)
        ll_versao_disponivel.setVisibility(if (estaInstalado && estaAtualizado) View.GONE else View.VISIBLE)
        txt_instalar.setVisibility(if (estaInstalado && estaAtualizado) View.GONE else View.VISIBLE)

        prepararBotaoAbrir()
        prepararBotaoInstalar()
    }

    private fun prepararBotaoAbrir() {
        txt_abrir.visibility = if (estaInstalado) View.VISIBLE else View.GONE
        // The password prompt is skipped only when the stored last user equals the current one and
        // the product was started before. Example: user A opens after user B, the stored value B
        // differs, promptSenha stays true, then A is stored so A's next open depends on the
        // product check.
        txt_abrir.setOnClickListener { v ->
            var promptSenha = true
            val usuarioLogado: String? = App.getUsuarioLogado()
            if (usuarioLogado != null) {
                // Same user as last time: ask for the password only if the product was never started
                if (carregarStringNaPreferenciaCompartilhada("USUARIO_LOGADO_MAXSOLUCOES", "") == usuarioLogado) {
                    promptSenha = !verificarProdutoPreviamenteInicializado(rotinaVersao.packageName!!)
                }
                salvarStringNaPreferenciaCompartilhada("USUARIO_LOGADO_MAXSOLUCOES", usuarioLogado)
            } else {
                promptSenha = true
            }

            // A missing SHORTCUT extra is passed as null; the !! throws when the routine has no
            // package name.
            Util.abrirApp(this, rotinaVersao.packageName!!, result, intent.getStringExtra("SHORTCUT"), promptSenha)
        }
    }

    private fun prepararBotaoInstalar() {
        // ATUALIZAR appears only for an installed but outdated app, every other case reads
        // INSTALAR.
        txt_instalar.setText(if (estaInstalado && !estaAtualizado) "ATUALIZAR" else "INSTALAR")
        val icon = if (estaInstalado && !estaAtualizado) R.drawable.ic_atualizar else R.drawable.ic_instalar
        txt_instalar.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0)
        txt_instalar.setOnClickListener { iniciarInstalacaoAtualizacao() }
    }

    /**
     * The bar stays indeterminate until the first downloading callback fills the percentage. Any
     * exception from preparation or reStart restores the button, and the toast tells a missing
     * link apart from other errors.
     */
    private fun iniciarInstalacaoAtualizacao() {
        progress_horizontal.isIndeterminate = true
        txt_progress_percent_divider.text = ""
        txt_progress_percent.text = ""
        txt_progress_size.text = ""
        downloadAndamento(true)
        try {
            prepararDownload()
            FileDownloader.reStart(rotinaVersao.linkDownload)
        } catch (e: Exception) {
            downloadAndamento(false)
            if (rotinaVersao.linkDownload == null) {
                Toast.makeText(
                    applicationContext,
                    "Erro ao baixar o aplicativo, caminho não cadastrado",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                Toast.makeText(applicationContext, "Erro ao baixar o aplicativo", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Each call builds a new configuration with two retries and a 40000 ms connect timeout and
     * registers this listener again. Files go to Constantes.getDirectory, the same directory the
     * completion callback reads from.
     */
    private fun prepararDownload() {
        builder = FileDownloadConfiguration.Builder(applicationContext)
            .configRetryDownloadTimes(2)
            .configConnectTimeout(40000)
        builder.configFileDownloadDir(Constantes.getDirectory(this))
        val configuration = builder.build()
        FileDownloader.init(configuration)
        FileDownloader.registerDownloadStatusListener(this)
    }

    /**
     * Only a successful result touches the timer; a failure leaves it as it is.
     */
    override fun DownloadListener(isSucess: Boolean) {
        if (isSucess) {
            if (timer != null) {
                timer!!.cancel()
            }
            timer = null
        }
    }

    /**
     * Only unregisters the listener; exceptions from that call are logged as text.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            FileDownloader.unregisterDownloadStatusListener(this)
        } catch (e: Exception) {
            Timber.e(e.toString())
        }
    }

    /**
     * The installed version text comes from the package manager query, the available one from the
     * routine. Glide loads the image only when the path is non-empty and config.imagensRotinas is
     * not null, so a path with null imagensRotinas leaves the image view unchanged. Description
     * text and app bar background are chosen by a case-insensitive match against a fixed list of
     * package names; two names share one text, and unmatched or null names fall to the final
     * branch.
     */
    fun configurarDescricoesRotina(rotina: RotinaVersaoVO) {
        detalhes_activity_nome_rotina.text = rotina.nomeRotina
        detalhes_activity_versao_rotina.text =
            VerificaInstalacaoApp().obterVersaoAtualInstalada(this, "${rotinaVersao.packageName}")
        detalhes_activity_versao_disponível_rotina.text = rotina.versao

        if (caminhoImagem.length > 0) {
            if (config.imagensRotinas != null) {
                Glide.with(this)
                    .load(caminhoImagem)
                    .apply(Util.getRequestPadrao())
                    .into(detalhes_activity_imv_rotina)
            }
        } else {
            detalhes_activity_imv_rotina.setImageResource(config.getLogoRotinas(rotina.codigoRotina))
        }

        if ("br.com.norvavan.maxpedido".equals(rotina.packageName, ignoreCase = true)) {
            detalhes_activity_txv_descricao.text =
                Html.fromHtml(this.resources.getString(R.string.desc_maxpedido))
            activity_pdv_appbar.background = this.resources.getDrawable(R.drawable.img_fundo_oferta_vendas)
        } else if ("br.norvavan.catalogo".equals(rotina.packageName, ignoreCase = true)) {
            detalhes_activity_txv_descricao.text =
                Html.fromHtml(this.resources.getString(R.string.desc_maxcatalogo))
            activity_pdv_appbar.background = this.resources.getDrawable(R.drawable.img_fundo_oferta_vendas)
        } else if ("br.com.norvavan.maxgestao".equals(rotina.packageName, ignoreCase = true)) {
            detalhes_activity_txv_descricao.text =
                Html.fromHtml(this.resources.getString(R.string.desc_maxgestao))
            activity_pdv_appbar.background = this.resources.getDrawable(R.drawable.img_fundo_oferta_gestao)
        } else if ("portalexecutivosalespe.android".equals(rotina.packageName, ignoreCase = true)) {
            detalhes_activity_txv_descricao.text =
                Html.fromHtml(this.resources.getString(R.string.desc_maxprontaentrega))
            activity_pdv_appbar.background = this.resources.getDrawable(R.drawable.img_fundo_oferta_vendas)
        } else if ("portalexecutivosalesmed.android".equals(rotina.packageName, ignoreCase = true) ||
            "br.com.norvavan.maxfarma".equals(rotina.packageName, ignoreCase = true)
        ) {
            detalhes_activity_txv_descricao.text = Html.fromHtml(this.resources.getString(R.string.desc_maxfarma))
            activity_pdv_appbar.background = this.resources.getDrawable(R.drawable.img_fundo_oferta_vendas)
        } else if ("br.com.norvavan.portalexecutivodelivery".equals(rotina.packageName, ignoreCase = true)) {
            detalhes_activity_txv_descricao.text =
                Html.fromHtml(this.resources.getString(R.string.desc_maxmotorista))
            activity_pdv_appbar.background = this.resources.getDrawable(R.drawable.img_fundo_oferta_logistica)
        } else if ("maximasist.com.br.maxpromotor".equals(rotina.packageName, ignoreCase = true)) {
            detalhes_activity_txv_descricao.text =
                Html.fromHtml(this.resources.getString(R.string.desc_maxpromotor))
            activity_pdv_appbar.background = this.resources.getDrawable(R.drawable.img_fundo_oferta_trade)
        } else {
            detalhes_activity_txv_descricao.text =
                Html.fromHtml(this.resources.getString(R.string.desc_velvador))
            activity_pdv_appbar.background = this.resources.getDrawable(R.drawable.img_fundo_oferta_trade)
        }
        carregaFundoToolbar()
    }

    private fun carregaFundoToolbar() {
        // A missing key reads as 0; values outside 0 to 3 leave the layout's default scrim colour.
        when (sharedPreferences.getInt("TEMA", 0)) {
            0 -> layout_menu_collapsing_toolbar.setContentScrimColor(resources.getColor(R.color.colorPretoPrimary))
            1 -> layout_menu_collapsing_toolbar.setContentScrimColor(resources.getColor(R.color.colorVerdePrimary))
            2 -> layout_menu_collapsing_toolbar.setContentScrimColor(resources.getColor(R.color.colorAzulPrimary))
            3 -> layout_menu_collapsing_toolbar.setContentScrimColor(resources.getColor(R.color.colorRosaPrimary))
        }
    }

    /**
     * Makes the toolbar's up arrow act like the back button and reports the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        this.onBackPressed()
        return true
    }

    override fun onFileDownloadStatusWaiting(downloadFileInfo: DownloadFileInfo?) {
        Timber.d("")
    }

    override fun onFileDownloadStatusPreparing(downloadFileInfo: DownloadFileInfo?) {
        Timber.d("")
    }

    /**
     * Sizes are converted from bytes to MiB before the percentage. Example: 5242880 of 10485760
     * bytes gives 5.0 and 10.0, so 50 on the bar, "50%" as text and "5.0M/10.0M" as size. The !!
     * throws if the library passes no file info.
     */
    override fun onFileDownloadStatusDownloading(
        downloadFileInfo: DownloadFileInfo?,
        downloadSpeed: Float,
        remainingTime: Long
    ) {
        downloadAndamento(true)
        andamento = true
        txt_progress_percent_divider.text = " - "

        val valor_baixado = (downloadFileInfo!!.downloadedSizeLong / 1024F) / 1024
        val valor_total = (downloadFileInfo.fileSizeLong / 1024F) / 1024

        val porcentagem = ((valor_baixado / valor_total) * 100F)

        txt_progress_percent.text = "${Math.round(porcentagem * 100F) / 100F}%"

        progress_horizontal.max = 100
        progress_horizontal.isIndeterminate = false
        progress_horizontal.progress = porcentagem.toInt()
        // The final percentage text is truncated to a whole number, so 49.7 shows as "49%".
        txt_progress_percent.text = "${porcentagem.toInt()}%"

        // Rounds to two decimals by scaling: 3.14159 becomes round(314.159) = 314, then 3.14.
        txt_progress_size.text = "${Math.round(valor_baixado * 100F) / 100F}M/${Math.round(valor_total * 100F) / 100F}M"
    }

    /**
     * True while downloading callbacks arrive, reset to false by failure and completion.
     */
    var andamento = false
    /**
     * The fail reason is ignored; the button comes back and the same connection message is shown
     * for every failure.
     */
    override fun onFileDownloadStatusFailed(
        url: String?,
        downloadFileInfo: DownloadFileInfo?,
        failReason: OnFileDownloadStatusListener.FileDownloadStatusFailReason?
    ) {
        downloadAndamento(false)
        andamento = false

        Toast.makeText(
            this,
            "Não foi possível fazer o download. Verifique sua conexão.",
            Toast.LENGTH_LONG
        ).show()
    }

    override fun onFileDownloadStatusPrepared(downloadFileInfo: DownloadFileInfo?) {
        Timber.d("")
    }

    /**
     * The path is the directory string joined directly to the file name, so it is correct only
     * when getDirectory ends with a separator; installation starts before the button is restored.
     */
    override fun onFileDownloadStatusCompleted(downloadFileInfo: DownloadFileInfo?) {
        andamento = false
        val path = Constantes.getDirectory(this) + downloadFileInfo!!.fileName
        installApk(File(path))
        downloadAndamento(false)
    }

    override fun onFileDownloadStatusPaused(downloadFileInfo: DownloadFileInfo?) {
        Timber.d("")
    }

    /**
     * Keeps the progress layout and the install button mutually exclusive: exactly one of the two
     * is visible after each call.
     */
    fun downloadAndamento(andamento: Boolean) {
        if (andamento) {
            layout_progress_bar.visibility = View.VISIBLE
            layout_btn_instalar.visibility = View.GONE
        } else {
            layout_progress_bar.visibility = View.GONE
            layout_btn_instalar.visibility = View.VISIBLE
        }
    }

    /**
     * Registration in onStart pairs with unregistration in onStop, so EventoReiniciar events reach
     * tratarEventoReinicializar only while the screen is started; EventBus requires the annotated
     * method to exist for register to succeed.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault()
            .register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault()
            .unregister(this)
    }

    @Subscribe
    fun tratarEventoReinicializar(evento: EventoReiniciar) {

    }
}
