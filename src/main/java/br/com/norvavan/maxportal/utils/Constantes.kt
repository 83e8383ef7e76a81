/*
 * Groups app-wide constants in a companion object, so they are reachable as Constantes.X without
 * an instance. They cover integer routine ids, request codes, notification channel ids, permission
 * arrays, package names, intent extra keys, preference key names and fixed addresses. Most entries
 * are compile-time const values; DIRETORIO_APKS and the permission arrays are plain vals computed
 * when the companion object is first loaded. getDirectory picks the download directory by Android
 * version.
 */
package br.com.norvavan.maxportal.utils

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Environment
import java.io.File

class Constantes {
    companion object {
        const val ALARME_REQUEST_CODE = 3098
        /**
         * Integer routine ids, several of which are grouped in one branch of
         * Configuracoes.getLogoRotinas. The values are not in declaration order; MAX_PEDIDO,
         * declared last, is 1.
         */
        const val MAX_PRONTA_ENTREGA = 2
        const val MAX_FARMA = 3
        const val MAX_MOTORISTA = 5
        const val MAX_CATALOGO = 6
        const val MAX_PROMOTOR = 7
        const val MAX_COM = 8
        const val ROTINA_PADRAO = 9999
        const val MAX_B2B = 10
        const val MAX_PEDIDO = 1

        // permissoes escrita e leitura
        const val RC_STORAGE_PHONE_STATE = 5487
        const val REQUEST_EXTERNAL_STORAGE_READ_STORAGE = 124
        @JvmStatic
        val DIRETORIO_APKS = Environment.getExternalStorageDirectory().path + File.separator +
                "Empresa Exemplo" + File.separator + "maxSolucoes" + File.separator + "apks" + File.separator

        /**
         * On Android 10 (Q) and later this returns the public Downloads path plus a trailing
         * separator; on older versions it returns DIRETORIO_APKS, so both results end with
         * File.separator. The !! throws if the platform returns null for the Downloads directory.
         */
        fun getDirectory(context: Context): String {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)!!.path + File.separator
            } else DIRETORIO_APKS
        }

        /**
         * Pairs write-storage and phone-state permissions in one array so both can be requested in
         * a single call.
         */
        val STORAGE_PHONE_STATE = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
        )

        /**
         * Replaces WRITE_EXTERNAL_STORAGE with the three READ_MEDIA_* permissions, which exist
         * only from API 33. Nothing in this object chooses between the two arrays.
         */
        val STORAGE_PHONE_STATE_API33 = arrayOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_IMAGES
        )

        /**
         * Package names that share prefixes with the routine ids above. The MAX_FARMA prefix has
         * two package names, and MAX_GESTAO has a package name but no routine id here.
         */
        const val MAX_FARMA_PACKAGE_NAME = "portalexecutivosalesmed.android"
        const val MAX_PRONTA_ENTREGA_PACKAGE_NAME = "portalexecutivosalespe.android"
        const val MAX_MOTORISTA_PACKAGE_NAME = "br.com.norvavan.portalexecutivodelivery"
        const val MAX_CATALOGO_PACKAGE_NAME = "br.norvavan.catalogo"
        const val MAX_PROMOTOR_PACKAGE_NAME = "maximasist.com.br.maxpromotor"
        const val MAX_GESTAO_PACKAGE_NAME = "br.com.norvavan.maxgestao"
        const val MAX_PEDIDO_PACKAGE_NAME = "br.com.norvavan.maxpedido"
        const val MAX_FARMA_NOVO_PACKAGE_NAME = "br.com.norvavan.maxfarma"

        /**
         * These integer channel ids are separate from the string channel ids declared further down
         * (COMANDO, LOGOUT, LOGIN_SILENCIOSO, UPDATE); nothing here links the two kinds.
         */
        const val CHANNEL_ID = 10
        const val LOGIN_CHANNEL_ID = 20
        const val FCM_CHANNEL_ID = 30
        const val LOGIN_AUTOMATICO_CHANNEL_ID = 40
        const val WORK_DATA_TOKEN_FCM = "TOKEN_FCM"
        const val ENDERECO_BASE = "http://appsv.example"
        /**
         * Holds a bare segment with no slashes, so whoever builds a URL from it must add the
         * separators.
         */
        const val DEFAULT_API_VERSION = "v1"
        const val LINK_BASE_CONHECIMENTO = "http://basedeconhecimento.example/"
        const val LINK_SOCIAL_INSTAGRAM = "http://www.instagram.com/exemplo"
        const val LINK_SOCIAL_YOUTUBE = "https://www.youtube.com/exemplo"
        const val LINK_SOCIAL_FACEBOOK = "https://www.facebook.com/exemplo"
        const val LINK_SOCIAL_PINTEREST = "https://br.pinterest.com/exemplo/"
        const val LINK_SOCIAL_LINKEDIN = "https://www.linkedin.com/company/exemplo/"
        const val LINK_SOCIAL_SITE = "https://site.example"
        const val LINK_SOCIAL_PODCAST = "https://soundcloud.com/exemplo"
        const val LINK_SOCIAL_SPOTIFY = "https://open.spotify.com/show/exemplo"

        /**
         * The string values, not the constant names, are what end up in intents and bundles, so
         * changing a value breaks readers of data already passed. EXTENSAO_IMAGEM includes its
         * leading dot, so it is appended straight to a file name.
         */
        const val USUARIO_NOVO = "USUARIONOVO"
        const val EXTRA_ROTINA_VERSAO = "ROTINA_VERSAO"
        const val EXTRA_CAMINHO_IMAGEM = "CAMINHO_IMAGEM"
        const val EXTRA_CODIGO_USUARIO = "CODIGO_USUARIO"
        const val EXTENSAO_IMAGEM = ".png"
        const val DIRETORIO_IMAGENS = "imagens"

        const val NOTIFICACAO_AUTORIZACAO_PEDIDO = 3
        const val NOTIFICACAO_AUTORIZACAO_PEDIDO_LOGOUT = 4

        const val COMANDO_CHANNEL_ID = "comando_channel"
        const val LOGOUT_CHANNEL_ID = "logout_channel"

        /**
         * Preference key read once by Configuracoes.ultimoUsuarioSelecionado.
         */
        const val ULTIMO_USUARIO_SELECIONADO = "ULTIMO_USUARIO_SELECIONADO"
        const val RESULTADO_COMUNICACAO = "RESULTADO_COMUNICACAO"

        const val CRIPTO_KEY = "crypto_key"
        const val CRIPTO_VETOR_INIT = "crypto_init"

        const val KEY_HMG = "_hmg"
        const val KEY_TST = "_tst"
        const val BACKOFF_TIME = 300000

        const val PRFIXO_VERSAO_IGNORAR = "-beta"

        /**
         * Matches one or more ASCII digits with no anchors: with Regex.matches the whole string
         * must be digits, while with containsMatchIn any digit run is enough.
         */
        const val REGEX_SOMENTE_DIGITOS = "[0-9]+"

        const val URL_ATUALIZACAO_KEY = "att_url_versao"
        const val VERSAO_PARA_AUTENTICADOR_KEY = "versao_para_autenticador"
        const val FORCA_ATUALIZACAO_VERSAO_KEY = "forca_atualizacao_versao"
        const val MSG_ATUALIZACAO_KEY = "att_msg_atualizacao"
        const val ULTIMA_VERSAO_KEY = "att_ultima_versao_code"
        const val TITULO_MSG_ATUALIZACAO_KEY = "att_titulo_msg_atualizacao"
        const val DATA_LIMITE_ATUALIZACAO = "att_data_limite"
        /**
         * Configuracoes uppercases this text before using it, so the stored preference key differs
         * from the lowercase value here.
         */
        const val QTD_MAXIMA_LOGIN_SIMULTANEO_KEY = "qtd_maxima_login_simultaneo"

        const val PORTA_AUTENTICADOR_KEY = "porta_autenticador"
        const val ENDERECO_AUTENTICADOR_KEY = "endereco_autenticador"
        const val BASE_REST_AUTENTICADOR_KEY = "base_rest_autenticador"
        const val VERSAO_API_AUTENTICADOR_KEY = "versao_api_autenticador"
        const val LOGIN_SILENCIOSO_CHANNEL_ID = "login_channel"

        const val UPDATE_CHANNEL_ID = "fcm_update"
    }


}
