/*
 * Robolectric tests of supervised access: five taps on the client name open a dialog for a hash,
 * and a valid hash lets the login through for a limited time. That login schedules an AlarmManager
 * alarm, and when it fires, AlarmeLoginService ends the session and returns to SplashActivity. The
 * tests stand in for the system twice over: rodarJob runs a JobIntentService's queued job the way
 * JobScheduler would, and reiniciarAparelho clears every alarm and then runs the boot job, which
 * must restore a still-valid alarm or drop an expired one. Other tests check that a second
 * supervised login is refused while one is pending and that an expired hash schedules nothing.
 */
package br.com.norvavan.maxportal

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.DialogInterface
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.core.app.JobIntentService
import br.com.norvavan.maxmenu.lib.util.UtilLib
import br.com.norvavan.maxportal.services.AlarmeBootLoginService
import br.com.norvavan.maxportal.services.AlarmeLoginService
import br.com.norvavan.maxportal.services.LoginUnificadoService
import br.com.norvavan.maxportal.ui.activities.principal.PrincipalActivity
import br.com.norvavan.maxportal.ui.activities.splash.SplashActivity
import br.com.norvavan.maxportal.utils.Configuracoes
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Date

class SupervisionadoTest : Cenario() {
    private val app get() = telefone.app
    private val alarmes get() = app.getSystemService(AlarmManager::class.java)
    private val arquivo get() = File(UtilLib.getDiretorio(app, false, "br.com.norvavan.maxportal"), "ana.vendas@aurora.com.br.mxs")

    /** Five taps on the client name, the hash in its dialog, then the credentials and "Entrar". */
    private fun entrarComHash(hash: String) {
        val login = iniciar()!!
        val nome = login.findViewById<View>(R.id.redefinir_senha_activity_nome_cliente)
        // Only ACTION_UP events are sent, five of them, which is what opens the hash dialog on the
        // client name view.
        repeat(5) { nome.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0)) }
        // Takes the newest dialog and assumes it is the AlertDialog holding R.id.dialog_hash; any
        // other kind of dialog makes the cast throw.
        val dialogo = ShadowDialog.getLatestDialog() as AlertDialog
        dialogo.findViewById<EditText>(R.id.dialog_hash).setText(hash)
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waiting for the dialog to close lets the hash be handled before the credentials are
        // typed and "Entrar" is pressed.
        telefone.esperar { !dialogo.isShowing }
        login.findViewById<TextInputEditText>(R.id.login_activity_edt_login).setText("ana.vendas")
        login.findViewById<TextInputEditText>(R.id.login_activity_edt_senha).setText("senha123")
        login.findViewById<View>(R.id.login_activity_btn_entrar).performClick()
    }

    /** The system runs the job that a JobIntentService enqueued, as JobScheduler would. */
    private fun rodarJob(classe: Class<out JobIntentService>, id: Int, intent: Intent) {
        val agendador = app.getSystemService(JobScheduler::class.java)
        // Passes only once the scheduler holds a job under this id whose service is the given
        // class, which proves the app enqueued the work.
        assertTrue(telefone.esperar { agendador.getPendingJob(id)?.service?.className == classe.name })
        // Cancelling the job keeps it from also running on its own, so the work below runs exactly
        // once.
        agendador.cancel(id)
        // onHandleWork is looked up on JobIntentService, where it is abstract and protected;
        // invoke dispatches to the override of classe on a freshly created instance, on the test
        // thread.
        JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }.invoke(Robolectric.buildService(classe).create().get(), intent)
    }

    /** A reboot: alarms are gone, then the boot broadcast. */
    private fun reiniciarAparelho() {
        // Every scheduled alarm is cancelled first, so any alarm that exists after the boot job
        // was scheduled by that job.
        shadowOf(alarmes).scheduledAlarms.forEach { alarmes.cancel(it.operation) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        rodarJob(AlarmeBootLoginService::class.java, AlarmeBootLoginService.JOB_ID, Intent(Intent.ACTION_BOOT_COMPLETED))
    }

    private fun texto(id: Int) = telefone.esperar { app.getString(id) in telefone.textos() }

    @Test
    fun loginSupervisionadoAgendaAlarmeQueDesloga() {
        // In these tests, "LIBERA30" grants a 30-minute supervised session, which the trigger-time
        // check below relies on.
        entrarComHash("LIBERA30")
        assertTrue(telefone.seguir() is PrincipalActivity)
        val config = Configuracoes(app)
        assertTrue(ShadowToast.showedToast("Alarme agendado para o usuário 101 - ${config.dataHoraAlarme}"))
        val alarme = shadowOf(alarmes).scheduledAlarms.single()
        // With a 30-minute grant, the trigger time minus now minus 1,800,000 ms must be under
        // 60,000 ms; for example, a trigger 1,830,000 ms from now leaves 30,000 and passes.
        assertTrue(Math.abs(alarme.triggerAtTime - Date().time - 30 * 60000) < 60000)
        assertTrue(arquivo.exists())

        shadowOf(alarmes).fireAlarm(alarme)
        rodarJob(AlarmeLoginService::class.java, AlarmeLoginService.JOB_ID, Intent(app, AlarmeLoginService::class.java))
        // After the logout job, the session file is gone, no session is stored and the supervised
        // user code is back to 0.
        assertTrue(telefone.esperar { !arquivo.exists() && config.sessoesUsuarios.isNullOrEmpty() && config.codigoUsuarioLoginSupervisionado == 0 })
        assertTrue(telefone.esperar { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .any { it.extras.getString(Notification.EXTRA_TITLE) == "Logout" } })
        // nextStartedActivity removes each entry it returns, so the wait walks the started
        // activities until SplashActivity shows up.
        assertTrue(telefone.esperar { shadowOf(app).nextStartedActivity?.component?.className == SplashActivity::class.java.name })
    }

    @Test
    fun reinicioReagendaEnquantoValidoECancelaDepois() {
        val config = Configuracoes(app)
        // Schedules a 30-minute alarm for user 101 straight through the service, with no login, so
        // only the stored alarm state feeds the reboot.
        LoginUnificadoService(app).agendarAlarme(30, 101)
        val hora = config.dataHoraAlarme.time
        reiniciarAparelho()
        // After the reboot, the alarm fires at the stored time rather than 30 minutes from the
        // reboot.
        assertEquals(hora, shadowOf(alarmes).scheduledAlarms.single().triggerAtTime)

        // Moving the stored alarm time one minute into the past makes the next boot drop the alarm
        // and clear the supervised user.
        config.dataHoraAlarme = Date(Date().time - 60000)
        reiniciarAparelho()
        assertTrue(shadowOf(alarmes).scheduledAlarms.isEmpty())
        assertEquals(0, config.codigoUsuarioLoginSupervisionado)
    }

    @Test
    fun segundoSupervisionadoMostraEmAndamento() {
        // A pending alarm for user 102 means a supervised session is already under way, so ana's
        // supervised login must be refused.
        LoginUnificadoService(app).agendarAlarme(30, 102)
        entrarComHash("LIBERA30")
        assertTrue(texto(R.string.acesso_supervisionado_andamento))
        assertFalse(arquivo.exists())
        // Still exactly one alarm, so the refused login neither replaced the existing alarm nor
        // added one.
        assertEquals(1, shadowOf(alarmes).scheduledAlarms.size)
    }

    @Test
    fun hashVencidoMostraAcessoExpirou() {
        entrarComHash("VENCIDO01")
        // An expired hash shows the expiry message and leaves no alarm behind.
        assertTrue(texto(R.string.msg_acesso_expirou))
        assertTrue(shadowOf(alarmes).scheduledAlarms.isEmpty())
    }
}
