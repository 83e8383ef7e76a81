/*
 * Shared constants for the library: intent extra keys, request codes, package names, default
 * server settings and social links.
 */
package br.com.norvavan.maxmenu.lib.util

class ConstantesLib {

    companion object {
        const val EXTRA_LOGIN_SUPERVISIONADO = "LOGIN_SUPERVISIONADO"

        const val EXTRA_LOGADO = "LOGADO"

        const val EXTRA_RESULTADO = "RESULTADO"

        const val EXTRA_CONTINUAR_COMO = "CONTINUAR_COMO"

        const val EXTRA_USUARIO_LOGIN = "USUARIO_LOGIN"

        const val INTENT_LOGIN = 9100

        const val INTENT_REDEFINIR_SENHA = 9300

        const val INTENT_CONTINUAR_COMO = 9200

        const val MAX_PORTAL_PACKAGE_NAME = "br.com.norvavan.maxportal"

        const val MAX_SOLUCOES = "maxSolucoes"

        const val MAXIMA_SISTEMA = "Empresa Sistemas"

        /**
         * Name of the SharedPreferences file that ConfiguracaoLib opens.
         */
        const val MAX_MENU_LIB = "MAX_MENU_LIB"

        const val TEMPO_TIMEOUT = 120L

        /**
         * VERSAO, ENDERECO and PORTA are the values ConfiguracaoLib returns when no version,
         * address or port has been saved. With the empty default port, the address is used on its
         * own.
         */
        const val VERSAO = "v1"

        const val ENDERECO = "https://auth.empresa.example"

        const val PORTA = ""

        /**
         * Unlike its neighbours this is not const, so it is read through the companion at runtime.
         */
        val TIME_LENGTH_LONG = 20

        const val ENDERECO_SP = "http://apps.empresa.example"

        const val PORTA_SP = "81"

        /**
         * Default for baseRest, and the fallback token JSON that Gson turns into null.
         */
        const val VAZIA = ""

        const val EXTENSAO_ARQUIVO = ".mxs"

        const val LINK_SOCIAL_SITE = "https://www.empresa.example"
        const val LINK_SOCIAL_FACEBOOK = "https://www.facebook.com/empresa"
        const val LINK_SOCIAL_INSTAGRAM = "http://www.instagram.com/empresa"
        const val LINK_SOCIAL_SPOTIFY =
            "https://open.spotify.com/show/empresa"
        const val LINK_SOCIAL_PODCAST = "https://soundcloud.com/empresa"
        const val LINK_SOCIAL_YOUTUBE = "https://www.youtube.com/empresa"
        const val LINK_SOCIAL_LINKEDIN = "https://www.linkedin.com/company/empresa/"
        const val LINK_SOCIAL_PINTEREST = "https://br.pinterest.com/empresa/"

        const val BUILDCONFIG = "BUILDCONFIG-BUILD"
    }
}
