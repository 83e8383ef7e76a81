// Stand-in for the Kotlin Android Extensions synthetics of layout detalhes_activity (the plugin can't run): views DetalhesActivity uses.
package kotlinx.android.synthetic.main.detalhes_activity

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import br.com.norvavan.maxportal.R
import com.google.android.material.appbar.CollapsingToolbarLayout

/**
 * Each property here calls findViewById on every read, whereas the Kotlin Android Extensions
 * synthetics keep each view they find in a per-activity cache and look it up only once.
 */
val Activity.toolbar_principal: Toolbar get() = findViewById(R.id.toolbar_principal)
val Activity.layout_menu_collapsing_toolbar: CollapsingToolbarLayout get() = findViewById(R.id.layout_menu_collapsing_toolbar)
val Activity.activity_pdv_appbar: View get() = findViewById(R.id.activity_pdv_appbar)
val Activity.btn_cancelar: View get() = findViewById(R.id.btn_cancelar)
val Activity.txt_abrir: View get() = findViewById(R.id.txt_abrir)
val Activity.txt_instalar: TextView get() = findViewById(R.id.txt_instalar)
val Activity.ll_versao_disponivel: View get() = findViewById(R.id.ll_versao_disponivel)
val Activity.layout_progress_bar: View get() = findViewById(R.id.layout_progress_bar)
val Activity.layout_btn_instalar: View get() = findViewById(R.id.layout_btn_instalar)
val Activity.progress_horizontal: ProgressBar get() = findViewById(R.id.progress_horizontal)
val Activity.txt_progress_percent_divider: TextView get() = findViewById(R.id.txt_progress_percent_divider)
val Activity.txt_progress_percent: TextView get() = findViewById(R.id.txt_progress_percent)
val Activity.txt_progress_size: TextView get() = findViewById(R.id.txt_progress_size)
val Activity.detalhes_activity_data: TextView get() = findViewById(R.id.detalhes_activity_data)
val Activity.detalhes_activity_nome_rotina: TextView get() = findViewById(R.id.detalhes_activity_nome_rotina)
val Activity.detalhes_activity_versao_rotina: TextView get() = findViewById(R.id.detalhes_activity_versao_rotina)
val Activity.detalhes_activity_versao_disponível_rotina: TextView get() = findViewById(R.id.detalhes_activity_versao_disponível_rotina)
val Activity.detalhes_activity_txv_descricao: TextView get() = findViewById(R.id.detalhes_activity_txv_descricao)
val Activity.detalhes_activity_imv_rotina: ImageView get() = findViewById(R.id.detalhes_activity_imv_rotina)
