/*
 * Runs the login screen: it requires the portal package extra from the caller and can auto-submit
 * an encrypted UsuarioLoginVO passed in the intent; otherwise it validates the typed fields.
 * Credentials are encrypted with Seguranca, written into the shared usuarioLoginVO and sent
 * through LoginService, whose ApiResponse callback either hands a result back to the caller and
 * finishes, or shows a snackbar and stays open. Five quick taps on hidden targets, or a debug-only
 * menu, open dialogs that edit connection settings, set a supervised-login hash for the next
 * submission or show an admin-login field. Results travel on the activity's own intent through
 * setResult.
 */
package br.com.norvavan.maxmenu.lib.login

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import br.com.norvavan.maxmenu.lib.login.modelo.ApiResponse
import br.com.norvavan.maxmenu.lib.login.modelo.LoginService
import br.com.norvavan.maxmenu.lib.login.modelo.ResultadoComunicacaoVO
import br.com.norvavan.maxmenu.lib.login.modelo.UsuarioLoginVO
import br.com.norvavan.maxmenu.lib.maxseguranca.Seguranca
import br.com.norvavan.maxmenu.lib.util.ConfiguracaoLib
import br.com.norvavan.maxmenu.lib.util.permissaoArmazenamentoConcebida
import br.com.norvavan.mxsolucoes.R
import br.com.simplepass.loadingbutton.customViews.CircularProgressButton

import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class LoginActivity : AppCompatActivity() {

    // Dialog Conexão
    private var startMillis: Long = 0
    /**
     * Number of taps in the current three-second window that begins at startMillis. Both tap
     * targets share this counter and startMillis, so taps on the logo and on the client name add
     * up together.
     */
    private var count: Int = 0
    /**
     * Set only from the supervised-hash dialog and kept in memory. It is sent as hashLiberacao on
     * the next login, or as an empty string while it is still null.
     */
    private var hashLoginSupervisionado: String? = null

    private var progressBar: ProgressDialog? = null
    /**
     * Comes from the caller's BUILDCONFIG-BUILD extra and stays false without it. It decides
     * whether the options menu with connection and admin-login items is inflated.
     */
    private var modoDebug: Boolean = false

    // Contexto
    private lateinit var contexto: Context

    /**
     * Set only when the caller passes USUARIO_LOGIN. If it was never set, logar cancels and
     * finishes the activity. On each submission its login, password, loginAdmin and hashLiberacao
     * are overwritten with encrypted values.
     */
    private lateinit var usuarioLoginVO: UsuarioLoginVO

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_activity_padrao)
        val toolbar = findViewById<Toolbar>(R.id.login_activity_toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) supportActionBar!!.title = ""
        contexto = this
        // The result is ignored here. verificarLogar checks it again before every login attempt.
        permissaoArmazenamentoConcebida()
        // Events
        findViewById<View>(R.id.logo_max_solucoes_login).setOnTouchListener { _, e ->
            verificarAberturaDialog(e)
            // Returning true consumes every touch event. verificarAberturaDialog itself reacts
            // only to ACTION_UP.
            true
        }
        findViewById<View>(R.id.redefinir_senha_activity_nome_cliente).setOnTouchListener { _, motionE ->
            verificarAberturaDialog(motionE, true)
            true
        }
        findViewById<View>(R.id.login_activity_btn_entrar).setOnClickListener { verificarLogar() }
        // Submits when Enter arrives as a KeyEvent, and only on ACTION_DOWN so one key press does
        // not log in twice. An IME action with a null event returns false and falls through to
        // default handling.
        findViewById<TextInputEditText>(R.id.login_activity_edt_senha).setOnEditorActionListener { _, _, event ->
            if (event != null) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    verificarLogar()
                    return@setOnEditorActionListener true
                }
            }
            false
        }
        // Redes Sociais
        findViewById<View>(R.id.textview_social_site).setOnClickListener { iniciaIntentSocial("https://empresa.example") }
        findViewById<View>(R.id.linear_layout_social_facebook).setOnClickListener { iniciaIntentSocial("https://www.facebook.com/empresaexemplo") }
        findViewById<View>(R.id.linear_layout_social_linkedin).setOnClickListener { iniciaIntentSocial("https://www.linkedin.com/company/empresaexemplo/") }
        findViewById<View>(R.id.linear_layout_social_instagram).setOnClickListener { iniciaIntentSocial("http://www.instagram.com/empresaexemplo") }
        findViewById<View>(R.id.linear_layout_social_pinterest).setOnClickListener { iniciaIntentSocial("https://br.pinterest.com/empresaexemplo/") }
        findViewById<View>(R.id.linear_layout_social_youtube).setOnClickListener { iniciaIntentSocial("https://www.youtube.com/empresaexemplo") }
        findViewById<View>(R.id.linear_layout_social_spotify).setOnClickListener { iniciaIntentSocial("https://open.spotify.com/show/SHOW_ID_EXEMPLO") }
        findViewById<View>(R.id.linear_layout_social_podcast).setOnClickListener { iniciaIntentSocial("https://soundcloud.com/podcastexemplo") }

        // Verifica se existe o package name informado pela MaxPortal
        if (!intent.hasExtra("br.com.norvavan.maxportal")) {
            Toast.makeText(this, getString(R.string.text_sem_package_name), Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // Na MaxPortal, o BuildConfig deve vir com a propriedade true ou false (Boolean)
        if (intent.hasExtra("BUILDCONFIG-BUILD")) {
            modoDebug = intent.getBooleanExtra("BUILDCONFIG-BUILD", false)
        }

        //Verifica se está logando automaticamente, vindo o usuário login e senha
        if (intent.hasExtra("USUARIO_LOGIN")) {

            // The typed getParcelableExtra overload exists only from API 33, so older versions use
            // the deprecated untyped call.
            usuarioLoginVO =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra("USUARIO_LOGIN", UsuarioLoginVO::class.java)!!
                else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra("USUARIO_LOGIN")!!

                }

            //Tem usuário e senha para preencher
            if (usuarioLoginVO.login.isNotEmpty() && usuarioLoginVO.password.isNotEmpty())
                verificarLogar(true)
        }
    }

    /**
     * Login goes ahead only while storage permission is granted, whether started by the button,
     * the Enter key or the intent.
     */
    private fun verificarLogar(logarAutomatico: Boolean = false) {
        if (permissaoArmazenamentoConcebida())
            logar(logarAutomatico)
    }

    private fun logar(logarAutomatico: Boolean) {

        // Guards the lateinit field: reading it uninitialized would throw, so the activity is
        // cancelled with a message instead.
        if (!this::usuarioLoginVO.isInitialized) {
            Log.e(TAG, "UsuarioLoginVO não foi inicializado")
            enviarResultado(Activity.RESULT_CANCELED, "UsuarioLoginVO não foi inicializado")
            finish()
            return
        }

        val seguranca = Seguranca()

        // Logando pela portal, já vem criptografado
        if (logarAutomatico) {

            // Values from the portal arrive encrypted. They are decrypted into the fields so the
            // shared encryption step below can read them back like typed input.
            findViewById<TextInputEditText>(R.id.login_activity_edt_login).setText(
                seguranca.descriptografar(usuarioLoginVO.login)
            )

            findViewById<TextInputEditText>(R.id.login_activity_edt_senha).setText(
                seguranca.descriptografar(usuarioLoginVO.password)
            )

        } else {

            // Verificações
            if (findViewById<TextInputEditText>(R.id.login_activity_edt_login).text!!
                    .isEmpty()
            ) {

                // When login is empty, the password is also flagged if it is empty too, so both
                // errors can show at once. Either way the method returns without calling the API.
                findViewById<TextInputEditText>(R.id.login_activity_edt_login).error =
                    getString(R.string.error_preencha_login)

                if (findViewById<TextInputEditText>(R.id.login_activity_edt_senha).text!!
                        .isEmpty()
                ) {

                    findViewById<TextInputEditText>(R.id.login_activity_edt_senha).error =
                        getString(R.string.error_preencha_senha)

                    return
                }
                return
            }

            if (findViewById<TextInputEditText>(R.id.login_activity_edt_senha).text!!
                    .isEmpty()
            ) {
                findViewById<TextInputEditText>(R.id.login_activity_edt_senha).error =
                    getString(R.string.error_preencha_senha)
                return
            }
        }

        // Mostra a animação de carregando
        findViewById<CircularProgressButton>(R.id.login_activity_btn_entrar).startAnimation()

        // Mapeando dados
        with(usuarioLoginVO) {
            // Input is trimmed before encryption and the ciphertext is trimmed again, so
            // surrounding whitespace never reaches the API.
            login =
                seguranca.criptografar(findViewById<TextInputEditText>(R.id.login_activity_edt_login).text.toString().trim())
                    .trim()
            password =
                seguranca.criptografar(findViewById<TextInputEditText>(R.id.login_activity_edt_senha).text.toString().trim())
                    .trim()
            // The admin login is sent only while its field is visible, which happens only through
            // the debug menu toggle. Otherwise an empty string is sent.
            loginAdmin =
                if (findViewById<TextInputEditText>(R.id.login_activity_edt_login_admin).visibility == View.VISIBLE) seguranca.criptografar(
                    findViewById<TextInputEditText>(R.id.login_activity_edt_login_admin).text.toString()
                        .trim()
                ).trim() else ""
            hashLiberacao = hashLoginSupervisionado?.trim() ?: ""
        }

        // Chamada a API
        LoginService(contexto)
            .logar(usuarioLoginVO) {
                // The callback drives the whole outcome: results that finish the activity and
                // errors that keep it open are both handled in analisarLoginComTela.
                analisarLoginComTela(it)
            }
    }

    private fun analisarLoginComTela(apiResponse: ApiResponse) {
        removerProgressDialog()
        // Ok, Forbidden and ForbiddenSupervisonado all return RESULT_OK and finish. The caller
        // tells them apart by the RESULTADO extra or by LOGIN_SUPERVISIONADO set to false or true.
        // BadRequest and network errors keep the screen open and show a snackbar only when msg is
        // not null.
        when (apiResponse) {
            is ApiResponse.Ok -> {
                finalizarAnimacaoBotao("#00D556", R.drawable.ic_confirma_progress_button)
                enviarResultado(RESULT_OK, apiResponse.result)
            }
            is ApiResponse.Forbidden -> {
                finalizarAnimacaoBotao("#FF008D", R.drawable.ic_erro_progress_button)
                enviarResultado(RESULT_OK, false)
            }
            is ApiResponse.ForbiddenSupervisonado -> {
                finalizarAnimacaoBotao("#FF008D", R.drawable.ic_erro_progress_button)
                enviarResultado(RESULT_OK, true)
            }
            is ApiResponse.BadRequest -> {
                finalizarAnimacaoBotao("#FF008D", R.drawable.ic_erro_progress_button)
                apiResponse.msg?.let { exibirSnackBar(it) }
            }
            is ApiResponse.NetworkOrRequestError -> {
                finalizarAnimacaoBotao("#FF008D", R.drawable.ic_erro_progress_button)
                apiResponse.msg?.let { exibirSnackBar(it) }
            }
        }
    }

    private fun finalizarAnimacaoBotao(cor: String, icone: Int) {
        // Para a animação de carregando
        findViewById<CircularProgressButton>(R.id.login_activity_btn_entrar).doneLoadingAnimation(
            Color.parseColor(cor),
            BitmapFactory.decodeResource(resources, icone)
        )

        // Tempo de duração da animação
        val handler = Handler()
        // Reverts the button 1500 ms after the done icon is shown, so a failed attempt leaves the
        // button usable again. In the success paths enviarResultado has already called finish by
        // then.
        handler.postDelayed({
            findViewById<CircularProgressButton>(R.id.login_activity_btn_entrar).revertAnimation()
        }, 1500)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Menu de conexão e login admin, apenas em modo debug
        if (modoDebug) menuInflater.inflate(R.menu.activity_login, menu)
        // In release mode nothing is inflated, so the connection and admin items cannot be reached
        // from the menu.
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (R.id.menu_login_activity_conexao == item.itemId) exibirDialogoConexao(this)

        if (R.id.menu_login_admin == item.itemId) {
            // A checkable menu item does not toggle itself, so the state is flipped by hand and
            // then used to show or hide the admin field.
            val checked = !item.isChecked
            item.isChecked = checked
            exibirCampoAdmin(checked)
        }
        return super.onOptionsItemSelected(item)
    }

    fun exibirCampoAdmin(isActive: Boolean) {
        if (isActive) {
            // The layout and the inner edit text are both toggled. logar checks the inner field's
            // visibility to decide whether loginAdmin is sent.
            findViewById<TextInputLayout>(R.id.text_input_login_activity_edt_login_admin).visibility =
                View.VISIBLE
            findViewById<TextInputEditText>(R.id.login_activity_edt_login_admin).visibility = View.VISIBLE
        } else {
            findViewById<TextInputLayout>(R.id.text_input_login_activity_edt_login_admin).visibility = View.GONE
            findViewById<TextInputEditText>(R.id.login_activity_edt_login_admin).visibility = View.GONE
        }
    }

    fun verificarAberturaDialog(event: MotionEvent, exibirDialogoHashAdmin: Boolean = false) {
        when (event.action) {
            MotionEvent.ACTION_UP -> {
                val currentTime = System.currentTimeMillis()
                // A new window opens on the first tap ever or when more than 3000 ms have passed
                // since the window began. For example, taps at 0, 600, 1200, 1800 and 2400 ms
                // reach count 5 and open the dialog. A sixth tap at 2900 ms makes count 6, so the
                // dialog does not open again. A tap at 3100 ms restarts count at 1.
                if (startMillis == 0L || (currentTime - startMillis > 3000)) {
                    startMillis = currentTime
                    count = 1
                } else // not first tap AND is within 3 seconds
                    count++
                if (count == 5) {
                    // The logo opens the connection dialog and the client name opens the
                    // supervised-hash dialog.
                    if (!exibirDialogoHashAdmin)
                        exibirDialogoConexao(this)
                    else
                        exibirDialogoHashLoginSupervisionado(this)
                }
            }
        }
    }

    fun exibirDialogoConexao(contexto: Context) {
        val alert = AlertDialog.Builder(contexto)
        val v = layoutInflater.inflate(R.layout.dialog_conexao, null)
        val endereco = v.findViewById<EditText>(R.id.dialog_conexao_endereco)
        val porta = v.findViewById<EditText>(R.id.dialog_conexao_porta)
        val basePath = v.findViewById<EditText>(R.id.dialog_conexao_base_rest)
        val versaoApi = v.findViewById<EditText>(R.id.dialog_conexao_versao_rest)
        // The fields are pre-filled from the saved configuration and written back only on OK.
        // Cancel leaves the configuration unchanged.
        val config = ConfiguracaoLib(contexto)
        endereco.setText(config.endereco)
        porta.setText(config.porta)
        basePath.setText(config.baseRest)
        versaoApi.setText(config.versaoApi)
        alert.setTitle(contexto.getString(R.string.title_conexao))
        alert.setView(v)
        alert.setPositiveButton(android.R.string.ok) { dialog, _ ->
            dialog.dismiss()
            config.endereco = endereco.text.toString()
            config.porta = porta.text.toString()
            config.baseRest = basePath.text.toString()
            config.versaoApi = versaoApi.text.toString()
        }
        alert.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
        alert.create()
        alert.show()
    }

    fun exibirDialogoHashLoginSupervisionado(contexto: Context) {
        val alert = AlertDialog.Builder(contexto)
        val v = layoutInflater.inflate(R.layout.dialog_hash_supervisionado, null)
        val hash = v.findViewById<EditText>(R.id.dialog_hash)
        // Shows the current hash so it can be edited. The new value only takes effect on the next
        // call to logar.
        hash.setText(hashLoginSupervisionado)
        alert.setTitle(contexto.getString(R.string.title_hash))
        alert.setView(v)
        alert.setPositiveButton(android.R.string.ok) { dialog, _ ->
            dialog.dismiss()
            hashLoginSupervisionado = hash.text.toString()
        }
        alert.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
        alert.create()
        alert.show()
    }

    fun removerProgressDialog() {
        // progressBar is dismissed only if it was assigned. It is called before every response is
        // handled.
        if (progressBar != null) progressBar?.dismiss()
    }

    fun exibirSnackBar(msg: String) {
        val snackbar = Snackbar.make(
            findViewById<View>(R.id.coordinator_layout_login),
            msg,
            BaseTransientBottomBar.LENGTH_LONG
        )
            .setAction("FECHAR") {}
        snackbar.setActionTextColor(Color.parseColor("#e57bb5"))
        snackbar.show()
    }

    fun enviarResultado(operacao: Int, dado: Any? = null) {
        // Only ResultadoComunicacaoVO and Boolean payloads are attached. Any other type, or null,
        // sends just the user object.
        if (dado != null) {
            if (dado is ResultadoComunicacaoVO) {
                // Limpando a base 64
                dado.data.rotinaVersao.forEach {
                    // Each routine's base64 image is cleared before the parcel is attached,
                    // because intent extras pass through the binder transaction buffer, which has
                    // a size limit.
                    it.imagemBase64 = null
                }
                intent.putExtra("RESULTADO", dado)
            } else if (dado is Boolean)
                intent.putExtra("LOGIN_SUPERVISIONADO", dado)
        }
        // After a submission this object holds the encrypted credentials, so the caller gets them
        // back in the same extra key it used as input.
        if (this::usuarioLoginVO.isInitialized)
            intent.putExtra("USUARIO_LOGIN", usuarioLoginVO)
        // The incoming intent is reused as the result, so the caller's original extras come back
        // along with the new ones.
        setResult(operacao, intent)
        finish()
    }

    fun iniciaIntentSocial(link: String) {
        // Opens the link in whatever app handles ACTION_VIEW for that URI.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        startActivity(intent)
    }

    companion object {
        /**
         * The fully qualified class name is used as the log tag.
         */
        private val TAG: String = LoginActivity::class.java.name
    }
}
