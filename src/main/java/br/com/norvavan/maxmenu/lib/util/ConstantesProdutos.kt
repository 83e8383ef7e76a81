/*
 * Package names of companion apps, plus a service class name for one of them.
 * MAX_PEDIDO_MESSAGE_SERVICE starts with a dot, so it is a relative class name that needs
 * MAX_PEDIDO_PACKAGE_NAME in front of it.
 */
package br.com.norvavan.maxmenu.lib.util

class ConstantesProdutos {

    companion object {
        const val EXTRA_TAREFA = "TAREFA"

        const val MAX_PEDIDO_MESSAGE_SERVICE = ".arquitetura.service.PortalMessageService"
        const val MAX_PEDIDO_PACKAGE_NAME = "br.com.norvavan.maxpedido"

        const val MAX_MOTORISTA_PACKAGE_NAME = "br.com.norvavan.portalexecutivodelivery"

        const val MAX_PROMOTOR_PACKAGE_NAME = "maximasist.com.br.maxpromotor"

        const val MAX_CATALOGO_PACKAGE_NAME = "br.norvavan.catalogo"

        const val MAX_COM_PACKAGE_NAME = "org.telegram.messenger"
    }

}
