// Stand-in for the Kotlin Android Extensions synthetics of layout redefinir_senha_activity_padrao (the plugin can't run): views RedefinirSenhaActivity uses.
package kotlinx.android.synthetic.main.redefinir_senha_activity_padrao

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import br.com.norvavan.maxportal.R
import br.com.simplepass.loadingbutton.customViews.CircularProgressButton

/**
 * Every read calls findViewById again, unlike the plugin's synthetics, which cache each view per
 * activity.
 */
val Activity.redefinir_senha_activity_toolbar: Toolbar get() = findViewById(R.id.redefinir_senha_activity_toolbar)
val Activity.redefinir_senha_activity_btn_alterar_senha: CircularProgressButton get() = findViewById(R.id.redefinir_senha_activity_btn_alterar_senha)
val Activity.redefinir_senha_activity_btn_voltar: View get() = findViewById(R.id.redefinir_senha_activity_btn_voltar)
val Activity.redefinir_senha_activity_edt_login: TextView get() = findViewById(R.id.redefinir_senha_activity_edt_login)
val Activity.redefinir_senha_activity_edt_senha_atual: TextView get() = findViewById(R.id.redefinir_senha_activity_edt_senha_atual)
val Activity.redefinir_senha_activity_edt_senha_nova: TextView get() = findViewById(R.id.redefinir_senha_activity_edt_senha_nova)
val Activity.redefinir_senha_activity_nome_cliente: TextView get() = findViewById(R.id.redefinir_senha_activity_nome_cliente)
val Activity.redefinir_senha_activity_nome_usuario: TextView get() = findViewById(R.id.redefinir_senha_activity_nome_usuario)
