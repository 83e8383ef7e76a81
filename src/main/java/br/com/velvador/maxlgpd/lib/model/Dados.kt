/*
 * Holds an app name, a default list of permission labels and a terms link.
 */
package br.com.velvador.maxlgpd.lib.model

class Dados {
    var nomeApp = ""

    var permissoes: List<String> = mutableListOf(
        "Internet",
        "Leitura/Escrita de arquivos ",
        "Câmera",
        "Localização"
    )

    var linkTermos = "https://terms.example/termos-de-uso-app.html"
}
