/*
 * Manages a device's login state by collecting the Firebase installation id, FCM token and a
 * device identifier into Configuracoes, and by keeping a per-user session map. montarUsuarioLogin
 * reads the three values that carregarDados stores, so it returns null until all of them are
 * present. A one-shot AlarmManager alarm aimed at AlarmeLoginReceiver is armed, re-armed and
 * cancelled, and the receiver component is enabled or disabled along with it. Saved login results
 * are read from a file, decrypted and parsed as JSON. Logout removes the user's file and session,
 * and once no session is left it also cancels background work and clears LGPD data.
 */
package br.com.norvavan.maxportal.services

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import br.com.norvavan.maxmenu.lib.login.modelo.ResultadoComunicacaoVO
import br.com.norvavan.maxmenu.lib.login.modelo.UsuarioLoginVO
import br.com.norvavan.maxmenu.lib.maxseguranca.Seguranca
import br.com.norvavan.maxmenu.lib.util.MaxMenuLib
import br.com.norvavan.maxmenu.lib.util.UtilLib
import br.com.norvavan.maxportal.ui.activities.splash.SplashActivity
import br.com.norvavan.maxportal.utils.Configuracoes
import br.com.norvavan.maxportal.utils.Constantes
import br.com.norvavan.maxportal.utils.CryptoFileUtils
import br.com.norvavan.maxportal.utils.Util
import br.com.norvavan.maxportal.worker.AtualizacaoWorker
import br.com.velvador.maxlgpd.lib.util.MaxLgpdLib

import com.google.gson.Gson

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.TimeUnit

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import pub.devrel.easypermissions.EasyPermissions

import timber.log.Timber

class LoginUnificadoService(val contexto: Context) {

    private val config = Configuracoes(contexto)

    /**
     * Chains three async lookups: installation id, then FCM token, then device identifier, and
     * saves each one to Configuracoes before the next starts. retorno(false) is called on an empty
     * id or token, and retorno(true) is called only after the identifier is stored.
     */
    fun carregarDados(retorno: (Boolean) -> Unit) {
        FirebaseService().apply {
            obterIdInstalacao {
                config.idFirebase = it
                if (it == null || it.isEmpty()) {
                    retorno(false)
                } else {
                    obterTokenFCM { token ->
                        if (token != null && token.isNotEmpty() && token != config.tokenFCM)
                            if (temUsuarioLogado())
                                Util.atualizarTokenFCMServidor(token)
                        config.tokenFCM = token
                        if (token == null || token.isEmpty())
                            retorno(false)
                        else
                            gerarIdentificadorUnico {
                                // Persisting the id here lets gerarIdentificadorUnico return it
                                // unchanged on later calls.
                                config.idDevice = it.toString()
                                retorno(true)
                            }
                    }
                }
            }
        }
    }

    /**
     * Null values in config become "" through orEmpty, so a missing field makes the result null
     * rather than a partial payload.
     */
    fun montarUsuarioLogin() : UsuarioLoginVO? {
        with(UsuarioLoginVO()) {
            idFCM = config.idFirebase.orEmpty()
            tokenFCM = config.tokenFCM.orEmpty()
            identificadorUnicoAparelho = config.idDevice.orEmpty()
            return if (idFCM.isNotEmpty() && tokenFCM.isNotEmpty() && identificadorUnicoAparelho.isNotEmpty()) {
                this
            } else {
                null
            }
        }
    }

    /**
     * Re-arms only when a supervised user code is stored and the saved time is neither the epoch
     * nor already past. For example, a saved time five minutes ago leads to desativarAlarme, which
     * also clears the user code.
     */
    fun reagendarAlarme() {
        val dataHoraAlarme = config.dataHoraAlarme
        val codigoUsuario = config.codigoUsuarioLoginSupervisionado
        if (codigoUsuario != 0 && dataHoraAlarme.time != 0L && !Date().after(config.dataHoraAlarme)) {
            agendarAlarme(dataHoraAlarme, codigoUsuario)
        } else {
            desativarAlarme()
        }
    }

    fun agendarAlarme(dataHoraAlarme: Calendar, codigoUsuario : Int) {
        // desativarAlarme resets the supervised user code to 0, so the code must be written after
        // this call, not before.
        desativarAlarme()
        config.codigoUsuarioLoginSupervisionado = codigoUsuario
        config.dataHoraAlarme = dataHoraAlarme.time
        val componente = ComponentName(contexto, AlarmeLoginReceiver::class.java)
        // The receiver is enabled here and disabled in desativarAlarme, so it is enabled only
        // between scheduling and cancelling.
        contexto.packageManager.setComponentEnabledSetting(componente, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        val alarmManager = contexto.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(contexto, AlarmeLoginReceiver::class.java)

        val pending = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code ALARME_REQUEST_CODE and this intent must match desativarAlarme exactly,
            // or cancel() will not find this alarm.
            PendingIntent.getBroadcast(contexto, Constantes.ALARME_REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getBroadcast(contexto, Constantes.ALARME_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        // This is a one-shot RTC_WAKEUP alarm on wall-clock time, and each new schedule follows
        // the cancel made above.
        alarmManager.set(AlarmManager.RTC_WAKEUP, dataHoraAlarme.timeInMillis, pending)
        Timber.i("Alarme agendado!")
    }

    fun agendarAlarme(dataHora: Date, codigoUsuario: Int) {
        val calendar = Calendar.getInstance()
        calendar.time = dataHora
        agendarAlarme(calendar, codigoUsuario)
    }

    fun agendarAlarme(minutos: Int, codigoUsuario: Int) {
        val calendar = Calendar.getInstance()
        // The offset counts from now. For example, minutos = 30 at 10:00 gives 10:30, and a
        // negative value gives a time in the past.
        calendar.add(Calendar.MINUTE, minutos)
        agendarAlarme(calendar, codigoUsuario)
    }

    fun desativarAlarme() {
        val componente = ComponentName(contexto, AlarmeLoginReceiver::class.java)
        contexto.packageManager.setComponentEnabledSetting(componente, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        val alarmManager = contexto.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(contexto, AlarmeLoginReceiver::class.java)

        val pending = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getBroadcast(contexto, Constantes.ALARME_REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getBroadcast(contexto, Constantes.ALARME_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        alarmManager.cancel(pending)
        // The saved dataHoraAlarme is left as is. Clearing only the user code is enough for
        // reagendarAlarme to disable instead of re-arm.
        config.codigoUsuarioLoginSupervisionado = 0
        Timber.i("Alarme Desativado!")
    }

    fun obterResultaComunicacaoLoginEspecifico(nomeArquivo: String): ResultadoComunicacaoVO? {
        val seguranca = Seguranca()
        return try {
            // For a missing file, obterArquivoLoginEspecifico returns null, the !! in lerArquivo
            // throws, and the catch returns null. Decryption and JSON errors end the same way.
            seguranca.descriptografar(lerArquivo(obterArquivoLoginEspecifico(nomeArquivo))).run {
                Gson().fromJson(this, ResultadoComunicacaoVO::class.java)
            }
        } catch (ex: Exception) {
            Timber.e("Não foi possível carregar o arquivo solicitado")
            null
        }
    }

    private fun obterArquivoLoginEspecifico(nomeArquivo: String): File? {
        var arquivo: File? = null
        // Returns the first entry whose name matches exactly. A missing directory makes listFiles
        // return null, which gives a null result.
        File(UtilLib.getDiretorio(contexto, false, "br.com.norvavan.maxportal")).listFiles()?.forEach { arq ->
            if (nomeArquivo == arq.name) {
                arquivo = arq
                return arquivo
            }
        }
        return arquivo
    }

    private fun lerArquivo(file: File?): String = file!!.absoluteFile.let { f ->
        val fileReader = FileReader(f)
        val bufferedReader = BufferedReader(fileReader)
        val stringBuilder = StringBuilder()
        // Lines are joined with no separator, so "ab\ncd" is read as "abcd".
        bufferedReader.forEachLine { stringBuilder.append(it) }
        bufferedReader.close()
        stringBuilder
    }.toString()

    @SuppressLint("HardwareIds")
    @Synchronized
    fun gerarIdentificadorUnico(): UUID {
        return try {
            config.idDevice?.let {
                UUID.fromString(it)
            } ?: kotlin.run {
                Settings.Secure.getString(contexto.contentResolver, Settings.Secure.ANDROID_ID)
                        ?.takeIf { "9774d56d682e549c" != it }
                        ?.let {
                            // nameUUIDFromBytes is deterministic, so the same ANDROID_ID always
                            // yields the same UUID.
                            UUID.nameUUIDFromBytes(it.toByteArray(charset("utf8")))
                        } ?: kotlin.run {
                    with(contexto.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager) {
                        if (ContextCompat.checkSelfPermission(contexto, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                            UUID.nameUUIDFromBytes(deviceId.toByteArray(charset("utf8")))
                        } else {
                            UUID.randomUUID()
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // Any exception, such as a malformed stored idDevice in UUID.fromString, ends in a
            // fresh random UUID, and this method does not save it.
            Timber.e("Não foi possível gerar o identificador único para o aparelho")
            UUID.randomUUID()
        }
    }

    fun gerarIdentificadorUnico(retorno: (UUID) -> Unit) {
        // Runs the lookup on an Anko background thread and hands the UUID to retorno on the UI
        // thread.
        doAsync {
            gerarIdentificadorUnico().let { id ->
                uiThread { retorno(id) }
            }
        }
    }

    fun adicionarSessao(resultado: ResultadoComunicacaoVO) {
        // A null user code adds nothing. An existing entry for the code is kept, so a later login
        // with another email still maps to the first file name.
        resultado.data.usuario.codigo?.let { codigo ->
            var sessoes = config.sessoesUsuarios ?: HashMap()
            if (!sessoes.containsKey(codigo)) {
                // The value is the file name "<email>.mxs", which deslogarUsuario later looks up
                // and deletes.
                sessoes.put(codigo, "${resultado.data.usuario.email}.mxs")
            }
            config.sessoesUsuarios = sessoes
        }
    }

    fun reiniciarAplicativo() {
        val intent = Intent(contexto, SplashActivity::class.java)
        // NEW_TASK allows starting from a non-Activity context, and CLEAR_TASK drops the existing
        // back stack so the splash screen starts fresh.
        intent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("USUARIONOVO", false)
        contexto.startActivity(intent)
    }

    fun deslogarUsuario(codigoUsuario: Int) {
        // This local Configuracoes shadows the class field of the same name.
        val config = Configuracoes(contexto)
        val sessoes: HashMap<Int, String>? = config.sessoesUsuarios
        // An unknown user code gives a null file name, which is passed on to
        // excluirArquivoLoginEspecifico as is.
        val nomeArquivo = sessoes?.get(codigoUsuario)
        UtilLib.excluirArquivoLoginEspecifico(MaxMenuLib.contexto, "br.com.norvavan.maxportal", nomeArquivo)
        Seguranca.CONTENT_FILE = null
        CryptoFileUtils.deletarArquivoAuth(contexto)
        CryptoFileUtils.limparCache()
        sessoes?.remove(codigoUsuario)
        config.sessoesUsuarios = sessoes
        // The alarm is cancelled only when it belongs to the user being logged out.
        if (config.codigoUsuarioLoginSupervisionado == codigoUsuario) {
            desativarAlarme()
        }
        // When the session map was null from the start, this check is false, so work and LGPD data
        // are kept.
        if (config.sessoesUsuarios?.isEmpty() == true) {
            WorkManager.getInstance().cancelAllWork()
            MaxLgpdLib(contexto).limparDados()
        }
        // The broadcast is sent last, after all local state for the user has been cleared.
        Intent().apply {
            action = "br.com.norvavan.maxportal.USER_LOGOUT"
            contexto.sendBroadcast(this)
        }
    }

    /**
     * A missing session map counts as no user logged in.
     */
    fun temUsuarioLogado() = config.sessoesUsuarios?.isNotEmpty() ?: false

    /**
     * Any exception from the permission check counts as not granted.
     */
    fun temPermisssaoArmazenamento() = try {
        EasyPermissions.hasPermissions(contexto, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    } catch (ex: Exception) {
        false
    }

    companion object {

        fun agendarWorkPeriodicos(contexto: Context) {
            val constraintsPeriodicas = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

            // Interval and flex are both 15 minutes, so a run may fall anywhere within each
            // period. The CONNECTED constraint holds each run until a network is available.
            val workerPeriodico = PeriodicWorkRequestBuilder<AtualizacaoWorker>(15, TimeUnit.MINUTES, 15, TimeUnit.MINUTES)
                    .setConstraints(constraintsPeriodicas)
                    .addTag("logarSilencioso")
                    .build()

            WorkManager.getInstance().run {
                // Removes work tagged "logarSilencioso". REPLACE then swaps any existing
                // "loginSilencioso" for this request, so repeated calls leave one schedule.
                cancelAllWorkByTag("logarSilencioso")
                WorkManager.getInstance(contexto).enqueueUniquePeriodicWork(
                        "loginSilencioso",
                        ExistingPeriodicWorkPolicy.REPLACE,
                        workerPeriodico
                )
            }
        }
    }
}
