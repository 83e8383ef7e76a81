/*
 * Command codes paired with response codes; each response is its command's code times 1000.
 */
package br.com.norvavan.maxmenu.lib.util

class Comandos {
    companion object {
        const val CMD_ENVIAR_BASE = 1

        const val RES_ENVIAR_BASE = 1000

        const val CMD_EXECUTAR_SCRIPT = 2

        const val RES_EXECUTAR_SCRIPT = 2000

    }
}
