package br.com.norvavan.maxportal.ui.activities.splash

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity

import br.com.norvavan.maxmenu.lib.login.modelo.ClienteVO
import br.com.norvavan.maxmenu.lib.login.modelo.ResultadoComunicacaoVO
import br.com.norvavan.maxmenu.lib.login.modelo.UsuarioLoginVO
import br.com.norvavan.maxmenu.lib.login.modelo.UsuarioVO
import br.com.norvavan.maxmenu.lib.maxseguranca.Seguranca
import br.com.norvavan.maxmenu.lib.util.ConstantesLib
import br.com.norvavan.maxmenu.lib.util.MaxMenuLib
import br.com.norvavan.maxmenu.lib.util.UtilLib
import br.com.norvavan.maxportal.R
import br.com.norvavan.maxportal.arquitetura.App
import br.com.norvavan.maxportal.services.LoginUnificadoService
import br.com.norvavan.maxportal.ui.activities.atualizacao.AtualizacaoActivity
import br.com.norvavan.maxportal.ui.activities.principal.PrincipalActivity
import br.com.norvavan.maxportal.utils.Configuracoes
import br.com.norvavan.maxportal.utils.Constantes
import br.com.norvavan.maxportal.utils.CryptoFileUtils
import br.com.norvavan.maxportal.utils.Util
import br.com.norvavan.maxportal.utils.irParaTela

import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import java.io.IOException
import java.util.HashMap

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

import timber.log.Timber

/**
 * Implements Runnable so agendarRedirecionamento can post the activity itself as the delayed task.
 */
class SplashActivity : AppCompatActivity(), Runnable, EasyPermissions.PermissionCallbacks {

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    lateinit var config: Configuracoes
    lateinit var loginUnificadoService: LoginUnificadoService
    /**
     * Read from the USUARIONOVO extra and passed on to PrincipalActivity.
     */
    var novoUsuario: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //Verifica se foi concedida a permissão para administrar os arquivos
        solicitarPermissaoManagerExternalStorage()
    }

    /**
     * Processa a primeira tela depois da permissão de acesso aos arquivos aplicada
     */
    private fun proceedToNextScreen() {
        // Firebase must be initialized before Analytics and Remote Config are obtained.
        FirebaseApp.initializeApp(applicationContext) // Initialize Firebase
        // The layout must be set before iniciaVideo looks up the VideoView.
        setContentView(R.layout.activity_splash)
        iniciaVideo()

        //Iniciando a configuração
        config = Configuracoes(this)
        // These must be ready before the permission callbacks, because run and
        // atualizarConfigsRemotas use them.
        loginUnificadoService = LoginUnificadoService(this)

        novoUsuario = intent.getBooleanExtra("USUARIONOVO", false)

        //Inicia o Firebase Analytics...
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        solicitarPermissoes()
    }

    /**
     * Solicita a permissão para administrar todos os arquivos do celular para o App (Permissão especial não tratada pelo EasyPermission)
     */
    private fun solicitarPermissaoManagerExternalStorage() {
        // Without all-files access on Android 11 and later, only the message is shown and the
        // splash flow does not start here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            // Sem acesso: exibe a mensagem solicitando a permissão.
            App.exibirMensagemPermissaoManageExternalStorage(this)
        } else {
            proceedToNextScreen()
        }
    }

    /**
     * Inicia as configurações remotas
     */
    private fun iniciarRemoteConfig() {
        //Iniciando o RemoteConfig do Firebase...
        remoteConfig = FirebaseRemoteConfig.getInstance()
        // Fetches may repeat after 5 seconds. A fetch that takes longer than 2 seconds fails and
        // takes the cached-key path.
        val configSettings = FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(5).setFetchTimeoutInSeconds(2).build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        buscarConfiguracoes()
    }

    /**
     * Exibe uma mensagem e finaliza o app.
     */
    private fun erroLogin(){
        Toast.makeText(this, "Não foi possível inicializar o Firebase / FCM.\n" +
                "Verifique sua conexão e tente novamente.", Toast.LENGTH_LONG).show()
        Timber.e("Não foi possível inicializar o Firebase / FCM.\n" +
                "Verifique sua conexão e tente novamente.")
        // The wait happens off the main thread, so the toast stays visible until finish runs on
        // the UI thread.
        doAsync {
            Thread.sleep(6000)
            uiThread {
                finish()
            }
        }
    }

    /**
     * Assigned in iniciarRemoteConfig. Every reader runs after it.
     */
    private lateinit var remoteConfig: FirebaseRemoteConfig

    private fun buscarConfiguracoes() {
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        Timber.d("Remote Configs carregados")
                        atualizarConfigsRemotas()
                        verificarAtualizacao()
                    } else {
                        Timber.e("Erro ao carregar os Remotes Configs")
                        // On a failed or timed-out fetch, the key and IV saved by an earlier
                        // successful login are restored into Seguranca, so stored login files can
                        // still be read. first is the key and second is the IV.
                        if(CryptoFileUtils.existeEmCache(this)) {
                            CryptoFileUtils.lerChaveEmCache(this).apply {
                                Seguranca.setCHAVE(first)
                                Seguranca.setVetorInicializacao(second)
                            }
                        }
                        //Em caso de falha... agenda a abertura do menu.
                        agendarRedirecionamento()
                    }
                }
    }

    private fun verificarAtualizacao() {
        //Obtém os dados da atualização
        val titulo = remoteConfig.getString("att_titulo_msg_atualizacao")
        val mensagem = remoteConfig.getString("att_msg_atualizacao")
        val urlAtualizacao = remoteConfig.getString("att_url_versao")
        val ultimaVersao = remoteConfig.getLong("att_ultima_versao_code").toInt()
        val forcarAtualizacao = remoteConfig.getLong("forca_atualizacao_versao")

        // An update is offered only when the remote version code is above 96, the version code
        // this build also reports at login, and a download URL is set. A missing key reads as 0 or
        // empty, so no dialog appears.
        if (ultimaVersao > 96 && urlAtualizacao.isNotEmpty()) {
            //Oferece a atualização ao usuário...
            val dialog = MaterialDialog(this)
                    .title(text = titulo)
                    .message(text = mensagem)
                    .icon(R.mipmap.ic_launcher)
                    .cancelable(false)
                    .cancelOnTouchOutside(false)

            //Define o botão positivo...
            dialog.positiveButton(R.string.baixar_atualizar) {
                irParaTela(AtualizacaoActivity::class.java, false, hashMapOf(Pair("att_url_versao", urlAtualizacao)))
            }

            //Define o botão negativo... pulando o atualizar
            if (forcarAtualizacao <= 96) {
                dialog.negativeButton(R.string.fazer_depois) {
                    agendarRedirecionamento()
                }
            }
            dialog.show()
        } else {
            //Agenda abertura do menu.
            agendarRedirecionamento()
        }
    }

    private fun atualizarConfigsRemotas() {
        //Pegando o valor remoto do limite de usuários...
        val qtdMaximaUsuarioSimultaneo = remoteConfig.getLong("qtd_maxima_login_simultaneo")
        // Only values of 3 or more replace the stored limit. A missing key reads as 0 and keeps
        // the previous limit.
        if (qtdMaximaUsuarioSimultaneo >= 3) config.qtdMaximaLoginSimultaneo = qtdMaximaUsuarioSimultaneo.toInt()

        //Configurações de Produção...
        val enderecoAutenticador = remoteConfig.getString("endereco_autenticador")
        val portaAutenticador = remoteConfig.getString("porta_autenticador")
        val baseRestAutenticador = remoteConfig.getString("base_rest_autenticador")
        val versaoApiAutenticador = remoteConfig.getString("versao_api_autenticador")

        //Configurações de homologação...
        val enderecoAutenticadorHmg = remoteConfig.getString("endereco_autenticador_hmg")
        val portaAutenticadorHmg = remoteConfig.getString("porta_autenticador_hmg")
        val baseRestAutenticadorHmg = remoteConfig.getString("base_rest_autenticador_hmg")
        val versaoApiAutenticadorHmg = remoteConfig.getString("versao_api_autenticador_hmg")
        val versao_autenticador_hmg = remoteConfig.getString("versao_para_autenticador_hmg")

        //Configurações de Teste...
        val enderecoAutenticadorTst = remoteConfig.getString("endereco_autenticador_tst")
        val portaAutenticadorTst = remoteConfig.getString("porta_autenticador_tst")
        val baseRestAutenticadorTst = remoteConfig.getString("base_rest_autenticador_tst")
        val versaoApiAutenticadorTst = remoteConfig.getString("versao_api_autenticador_tst")
        val versao_autenticador_tst = remoteConfig.getString("versao_para_autenticador_tst")

        // The key and IV are replaced on every successful fetch, before any stored login is read.
        Seguranca.setCHAVE(remoteConfig.getString("crypto_key"))
        Seguranca.setVetorInicializacao(remoteConfig.getString("crypto_init"))

        //Define a autenticação...
        if (versao_autenticador_tst.isNotEmpty() && ("96" == versao_autenticador_tst)) {
            //Seta o endereço de validação calculado para o banco de dados e serviços REST...
            config.configuracaoLib.endereco = enderecoAutenticadorTst
            config.configuracaoLib.porta = portaAutenticadorTst
            config.configuracaoLib.baseRest = baseRestAutenticadorTst
            config.configuracaoLib.versaoApi = versaoApiAutenticadorTst
        } else if (versao_autenticador_hmg.isNotEmpty() && ("96" == versao_autenticador_hmg)) {
            //Seta o endereço de validação calculado para o banco de dados e serviços REST...
            config.configuracaoLib.endereco = enderecoAutenticadorHmg
            config.configuracaoLib.porta = portaAutenticadorHmg
            config.configuracaoLib.baseRest = baseRestAutenticadorHmg
            config.configuracaoLib.versaoApi = versaoApiAutenticadorHmg
        } else {
            //Seta o endereço final de validação no banco de dados e webservice...
            config.configuracaoLib.endereco = enderecoAutenticador
            config.configuracaoLib.porta = portaAutenticador
            config.configuracaoLib.baseRest = baseRestAutenticador
            config.configuracaoLib.versaoApi = versaoApiAutenticador
        }
    }

    /**
     * Prepara as configurações e agenda a troca de tela depois de 1 segundo
     */
    private fun agendarRedirecionamento() {
        // The Handler is bound to the main looper, because both callers run on the main thread.
        // The flag is set before run fires one second later.
        Handler().postDelayed(this, 1000)
        redirecionar = true
    }

    var redirecionar = false

    /**
     * Pressing back clears the flag that run checks.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        redirecionar = false
    }

    /**
     * Esse método recebe o agendamento e prepara a abertura do menu.
     */
    override fun run() {
        if (!redirecionar) {
            finish()
            return
        }
        // If loading the data fails, the message is shown and the screen closes after 6 seconds.
        loginUnificadoService.carregarDados { sucesso ->
            if (!sucesso) {
                erroLogin()
                return@carregarDados
            }
            // montarUsuarioLogin may return null, which inicializarLogin treats as a login error.
            inicializarLogin(loginUnificadoService.montarUsuarioLogin())
        }
    }

    private fun inicializarLogin(usuarioLoginVO: UsuarioLoginVO?) {
        if (usuarioLoginVO == null) {
            Timber.e("Algum dos dados está ou estão nulo(s): ID Firebase, Token Fcm ou Id Aparelho")
            erroLogin()
            return
        }

        // All-files access is checked again. Without it, the message is shown and the login is not
        // started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            // Sem acesso: exibe a mensagem solicitando a permissão.
            App.exibirMensagemPermissaoManageExternalStorage(this)
        } else {
            // This runs off the main thread. Anything touching views is posted back through
            // uiThread.
            doAsync {
                //Inicializa a lib.
                MaxMenuLib.inicializar(this@SplashActivity)

                // A new user always goes to the login screen and skips stored sessions.
                if (novoUsuario) {
                    //Inicia o processo de login...
                    MaxMenuLib.logarComTela(this@SplashActivity, false, usuarioLoginVO)
                } else {
                    // The last selected user is turned into an Int map key. toInt throws on a
                    // non-numeric value. If the user has an entry, that entry's file is read, and
                    // a null entry leads to the login screen. Without an entry, the last MaxPortal
                    // login is used.
                    val resultadoMaxSessao: ResultadoComunicacaoVO? = if(!config.ultimoUsuarioSelecionado.isNullOrEmpty()) {
                        val resultadoLogin = config.sessoesUsuarios?.containsKey(config.ultimoUsuarioSelecionado?.toInt()) ?: false

                        if(resultadoLogin) {
                            val arquivoEspecifico = config.sessoesUsuarios?.get(config.ultimoUsuarioSelecionado?.toInt())
                            arquivoEspecifico?.let { loginUnificadoService.obterResultaComunicacaoLoginEspecifico(it) }
                        }
                        else{
                            MaxMenuLib.getResultadoLoginMaxPortal()
                        }
                    } else {
                        //Obtém o resultado do último login do MaxPortal...
                        MaxMenuLib.getResultadoLoginMaxPortal()
                    }

                    // A stored session counts only when Seguranca.getContentFile() is non-null.
                    // Otherwise the login screen opens.
                    val resultadoMax = if(resultadoMaxSessao != null) {  if(Seguranca.getContentFile() != null) {resultadoMaxSessao} else {null} } else null

                    if (resultadoMax != null) {
                        //Caso o usuário já tenha feito login e tenha salvo. Abrirá o menu.
                        uiThread {
                            processarResultado(resultadoMax)
                            return@uiThread
                        }
                    } else {
                        //Inicia o processo de login...
                        MaxMenuLib.logarComTela(this@SplashActivity, false, usuarioLoginVO)
                    }
                }
            }
        }
    }

    /**
     * Callback (CallBack) dos retornos disparados pelas activitys ativadas.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A return with request code 16061 only re-runs the permission check and skips the login
        // handling below.
        if(requestCode == 16061) {
            solicitarPermissoes()
            return
        }
        if (ConstantesLib.INTENT_LOGIN == requestCode && RESULT_OK == resultCode) {
            //Verifica se existe um token válido...
            doAsync {
                // Only the presence of LOGIN_SUPERVISIONADO matters, not its value. Its presence
                // routes straight to the 403 handling.
                val loginSupervisionado = data?.hasExtra("LOGIN_SUPERVISIONADO")
                val usuarioLogin = data?.getParcelableExtra<UsuarioLoginVO>("USUARIO_LOGIN")
                val resultadoComunicao = data?.getParcelableExtra<ResultadoComunicacaoVO>("RESULTADO")

                val decodificado = loginUnificadoService.obterResultaComunicacaoLoginEspecifico( "${resultadoComunicao?.data?.usuario?.email}.mxs")
                uiThread {
                    if (loginSupervisionado == true) {
                        processarRetorno403(usuarioLogin)
                    } else {
                        // The current key, IV and content file are saved through CryptoFileUtils
                        // on every non-supervised return. The failed-fetch branch in
                        // buscarConfiguracoes reads the keys back through the same helper.
                        CryptoFileUtils.salvarChaves(
                            this@SplashActivity,
                            Seguranca.getCHAVE(),
                            Seguranca.getVetorInicializacao()
                        )
                        CryptoFileUtils.salvarArquivoAuth(this@SplashActivity, Seguranca.getContentFile())

                        if (decodificado != null) {
                            //Caso não seja um acesso supervisionado o menu será iniciado...
                            val identificadorUnico = decodificado.data.identificadorUnico
                            // Without identificadorUnico the menu opens directly. Otherwise the
                            // order is: device relink question, then an active supervised login
                            // blocks, then a positive expiry schedules an alarm before the menu
                            // opens.
                            if (identificadorUnico == null) {
                                fluxoFinal(decodificado)
                            } else {
                                if(identificadorUnico.solicitaIteracaoUsuario) {
                                    exibirMensagemInteracaoUsuario(decodificado)
                                }
                                else {
                                    //Valida se existe um acesso tipo supervisionado em andamento.
                                    if (config.codigoUsuarioLoginSupervisionado > 0) {
                                        //Exibe a mensagem para o usuário dizendo que existe um acesso supervisionado em andamento.
                                        exibirMensagemLoginSupervisionadoEmAndamento(
                                            decodificado
                                        )
                                    } else {
                                        if (identificadorUnico.tempoExpiracaoEmMinutos > 0) {
                                            config.hashLoginSupervisionado = usuarioLogin?.hashLiberacao

                                            //Agenda o alarme quando o token for liberado...
                                            loginUnificadoService.agendarAlarme(
                                                identificadorUnico.tempoExpiracaoEmMinutos,
                                                decodificado.data.usuario.codigo!!
                                            )

                                            Toast.makeText(this@SplashActivity, "Alarme agendado para o usuário ${decodificado.data.usuario.codigo} - ${config.dataHoraAlarme}", Toast.LENGTH_LONG).show()
                                        }
                                        fluxoFinal(decodificado)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return
        }
        // A cancelled result from any other request closes the splash.
        if (RESULT_CANCELED == resultCode) {
            finish()
        }
    }

    /**
     * Exibe uma mensagem perguntando se deseja que o usuário seja vinculado a outro dispositivo.
     *
     * @login -> Login do usuário para acessar o webservice de login.
     * @senha -> Senha do usuário para acessar o webservice de login.
     */
    private fun exibirMensagemInteracaoUsuario(login: String, senha: String){
        MaterialDialog(this).show {
            title(R.string.usuario_ja_vinculado)
            message(R.string.msg_usuario_ja_vinculado)
            icon(R.mipmap.ic_launcher)

            cancelable(false)
            cancelOnTouchOutside(false)

            //Caso o usuário aceite a mudança de dispositivo... tenta logar novamente...
            positiveButton(R.string.sim) {
                //Cria o objeto para tentar relogar no aplicativo...
                val usuarioLogin = loginUnificadoService.montarUsuarioLogin()?.apply {
                    this.login = login
                    password = senha
                    permiteAtualizarVinculo = true
                }
                usuarioLogin?.let { MaxMenuLib.logarComTela(this@SplashActivity, false, it) }
            }
            //Caso o usuário não aceite a mudança de dispositivo... encerra a tela de login...
            negativeButton(R.string.nao) {
                finish()
            }
        }
    }

    internal fun exibirMensagemLoginSupervisionadoEmAndamento(resultado: ResultadoComunicacaoVO) {
        // The user's stored "<email>.mxs" login file is removed before the dialog. OK closes the
        // screen.
        UtilLib.excluirArquivoLoginEspecifico(this, "br.com.norvavan.maxportal", "${resultado.data.usuario.email}.mxs")

        MaterialDialog(this).show {
            title(R.string.acesso_supervisionado_andamento)
            message(R.string.acesso_supervisonado)
            icon(R.mipmap.ic_launcher)

            cancelable(false)
            cancelOnTouchOutside(false)

            positiveButton(android.R.string.ok) {
                finish()
            }
        }
    }

    internal fun processarRetorno403(usuarioLoginVO: UsuarioLoginVO?) {
        usuarioLoginVO?.let {
            // A non-empty release hash means a supervised access has expired. An empty one means
            // the user is linked to another device.
            val mensagem: Int = if (usuarioLoginVO.hashLiberacao.isNotEmpty()) {
                //Caso esteja em andamento exibe essa mensagem...
                R.string.msg_acesso_expirou
            } else {
                //Esse usuário já está vinculado... deve solicitar liberação para outro e tentar novamente.
                R.string.msg_usuario_ja_vinculado_block
            }

            //Esse usuário não está autorizado para acessar.
            MaterialDialog(this).show {
                title(R.string.login_nao_autorizado)
                message(mensagem)
                icon(R.mipmap.ic_launcher)

                cancelable(false)
                cancelOnTouchOutside(false)

                positiveButton(android.R.string.ok) {
                    finish()
                }
            }
        }
    }

    /**
     * Método responsável por obter as imagens de configuração do MaxSolucoes
     * @param loginCriptografado -> Login do usuário autorizado para realizar download do arquivo.
     * @param senhaCriptografada -> Senha do usuário autorizado para realizar download do arquivo.
     */
    @Throws(Seguranca.SegurancaException::class, IOException::class)
    private fun carregarImagensProdutosMaxSolucoes(loginCriptografado: String?, senhaCriptografada: String?): HashMap<String, String>? {
        return MaxMenuLib.carregarImagensProdutos(contexto = this@SplashActivity, loginCriptografado = loginCriptografado, senhaCriptografada = senhaCriptografada, diretorio = "imagens", extensao = ".png")
    }

    internal fun irParaTelaPrincipal() {
        val principal = Intent(this, PrincipalActivity::class.java)
        // The flag is written into this screen's intent, and then all its extras are copied.
        // PrincipalActivity receives USUARIONOVO plus whatever started the splash.
        intent.putExtra("USUARIONOVO", novoUsuario)
        intent.extras?.let {
            principal.putExtras(it)
        }
        //Limpa a pilha de telas anteriores...
        principal.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(principal)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }

    internal fun processarResultado(resultado: ResultadoComunicacaoVO?) {
        val configAtual = Configuracoes(this)

        // With a null result nothing happens.
        if (resultado != null) {
            doAsync {
                //Adicionando sessão para o Multiusuários e baixando a imagem do resultado atual...
                try {

                    // Any exception here is treated as a session that already exists and is only
                    // logged.
                    loginUnificadoService.adicionarSessao(resultado)


                } catch (ex: Exception) {
                    Timber.i("Sessão do usuário já adicionada")
                } finally {
                    //Obtém as imagens de configuração do MaxSolucoes
                    try {
                        val imagensRotinas = carregarImagensProdutosMaxSolucoes(resultado.data.usuario.login, resultado.data.usuario.senha)
                        configAtual.imagensRotinas = imagensRotinas
                    } catch (ex: Exception) {
                        Timber.e(ex, "Erro ao baixar as imagens das rotinas")
                    }
                }

                // The current result is stored in App before the main screen starts.
                uiThread {
                    //Salva o resultado atual...
                    App.resultadoComunicacaoAtual = resultado

                    //Inicia a tela principal...
                    irParaTelaPrincipal()
                }
            }
        }
    }

    private fun iniciaVideo() {
        val videoView = findViewById<VideoView>(R.id.videoView)
        //formato formato = android.resource://project_package_name/raw/onde_esta_o_video;
        val uri = Uri.parse("android.resource://$packageName/${R.raw.logo_max}")

        videoView.setVideoURI(uri)
        // Restarting on completion makes the logo video loop. setZOrderOnTop draws its surface
        // above the window.
        videoView.setOnCompletionListener {
            videoView.start()
        }
        videoView.setVideoURI(uri)
        videoView.requestFocus()
        videoView.setZOrderOnTop(true)
        videoView.start()
    }

    private fun registrarEventoLogin(resultado: ResultadoComunicacaoVO) {
        val usuario: UsuarioVO = resultado.data.usuario
        val cliente: ClienteVO = resultado.data.cliente
        val parametros = Bundle().apply {
            putString("nome", usuario.nome)
            putString("login", usuario.login)
            putString("cliente", cliente.nome)
            // These are the same version values that the update and server checks compare against
            // "96".
            putString("version_code", "96")
            putString("version_name", "1.3.3")
            putString("flavor", "release")
        }

        firebaseAnalytics.logEvent("login", parametros)
    }

    internal fun exibirMensagemInteracaoUsuario(resultado: ResultadoComunicacaoVO) {
        UtilLib.excluirArquivoLoginEspecifico(this, "br.com.norvavan.maxportal", "${resultado.data.usuario.email}.mxs")
        exibirMensagemInteracaoUsuario(resultado.data.usuario.login.toString(), resultado.data.usuario.senha.toString())
    }

    internal fun fluxoFinal(resultado: ResultadoComunicacaoVO) {
        // The event is logged first. processarResultado continues in the background, so
        // Util.atualizarDados runs before the main screen opens.
        registrarEventoLogin(resultado)
        processarResultado(resultado)
        Util.atualizarDados(this)
    }

    /**
     * RC_STORAGE_PHONE_STATE must match the code passed to requestPermissions. EasyPermissions
     * calls this annotated method again once all permissions are granted, which then starts the
     * remote config.
     */
    @AfterPermissionGranted(Constantes.RC_STORAGE_PHONE_STATE)
    private fun solicitarPermissoes() {
        // Android 13 and later use a different permission set.
        val permissoes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Constantes.STORAGE_PHONE_STATE_API33
        else
            Constantes.STORAGE_PHONE_STATE

        if (EasyPermissions.hasPermissions(this, *permissoes)) iniciarRemoteConfig()
        else {
            EasyPermissions.requestPermissions(this, "O aplicativo necessita de algumas permissões para funcionar. Favor permiti-las a seguir.", Constantes.RC_STORAGE_PHONE_STATE, *permissoes)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    //PermissionCallbacks Override
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        Timber.d("Permissões garantidas")
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms))
            AppSettingsDialog.Builder(this)
                    .setTitle("Permissões necessárias")
                    .setRationale("Para o correto funcionamento deste aplicativo é necessário que todas as permissões sejam concedidas.\nVamos abrir a tela de configurações para você modificar as permissões do Aplicativo.")
                    .build().show()
        // Permissions are asked for again after 100 ms on every denial that the user may still
        // answer, so the flow does not continue until they are granted. A permanent denial waits
        // for the return from the settings screen (16061).
        else Handler(Looper.getMainLooper()).postDelayed({
            solicitarPermissoes()
        }, 100)
    }
}
