package br.com.norvavan.maxportal.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import br.com.norvavan.maxportal.modelos.ControladorDeProdutoVO
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Limpar dados da preferencia compartilhada do app e da preferencia padrão do android
 */
fun Context.limparDadosPreferenciasMaxSolucoes() {
    // Clears every key in both the app file and the default preferences, not only keys written by
    // these helpers.
    val sharedPreference = getSharedPreferences("MAXSOLUCOES_PREFERENCES", Context.MODE_PRIVATE)
    sharedPreference.edit().clear().apply()
    val sharedPreferenceDefault = PreferenceManager.getDefaultSharedPreferences(this)
    sharedPreferenceDefault.edit().clear().apply()
}

/**
 * Marcar produto como inicializado
 *
 * @param nome chave do produto
 */
fun Context.marcarProdutoComoPreviamenteInicializado(nome: String) {
    // Read-modify-write keeps the flags already saved for other products. With nothing stored, it
    // starts from a new ControladorDeProdutoVO.
    val produtosInicializar = getSharedPreferences("MAXSOLUCOES_PREFERENCES", Context.MODE_PRIVATE)
        .getString("CONTROLADOR_PRODUTOS", null)
        ?.let { Gson().fromJson(it, ControladorDeProdutoVO::class.java) }
        ?: ControladorDeProdutoVO()
    produtosInicializar.produtoInicializado[nome] = true
    // Saved with apply, so the disk write is asynchronous, but later reads in this process already
    // see the new value.
    salvarObjetoNaPreferenciaCompartilhada("CONTROLADOR_PRODUTOS", produtosInicializar)
}

/**
 * Verificar se um produto já foi inicializado
 *
 * @param nome chave do produto
 *
 * @return produto já foi previamente inicializado
 */
fun Context.verificarProdutoPreviamenteInicializado(nome: String): Boolean {
    // No stored controller, or no entry for nome, both read as not initialized.
    val produtosInicializar = getSharedPreferences("MAXSOLUCOES_PREFERENCES", Context.MODE_PRIVATE)
        .getString("CONTROLADOR_PRODUTOS", null)
        ?.let { Gson().fromJson(it, ControladorDeProdutoVO::class.java) }
    return produtosInicializar?.produtoInicializado?.get(nome) ?: false
}

/**
 * Salvar uma string na preferencia compartilhada do app
 * @param chave chave para indentificação do objeto armazenado
 * @param valor o objeto adicionado na preferencia compartilhada
 */
fun Context.salvarStringNaPreferenciaCompartilhada(chave: String, valor: String) {
    val preferenciasSharedPreference = getSharedPreferences("MAXSOLUCOES_PREFERENCES", Context.MODE_PRIVATE)
    val editor = preferenciasSharedPreference.edit()
    editor.putString(chave, valor)
    editor.apply()
}

/**
 * Carregar uma string da preferencia compartilhada do app
 * @param chave chave para indentificação do objeto armazenado
 * @param valorDefault se não encontrar devolve esse valor como default
 *
 * @return string armazenado
 */
fun Context.carregarStringNaPreferenciaCompartilhada(chave: String, valorDefault: String = ""): String {
    val preferenciasSharedPreference = getSharedPreferences("MAXSOLUCOES_PREFERENCES", Context.MODE_PRIVATE)
    // For an absent key getString returns valorDefault, which is non-null.
    return preferenciasSharedPreference.getString(chave, valorDefault)!!
}

/**
 * Salvar qualquer objeto na preferencia compartilhada do app utilizando o GSON
 * @param chave chave para indentificação do objeto armazenado
 * @param objeto o objeto adicionado na preferencia compartilhada
 */
fun Context.salvarObjetoNaPreferenciaCompartilhada(chave: String, objeto: Any) {
    // The JSON shares the same file and key space as the plain strings saved above, so reusing a
    // key overwrites either.
    val json = Gson().toJson(objeto)
    val preferenciasSharedPreference = getSharedPreferences("MAXSOLUCOES_PREFERENCES", Context.MODE_PRIVATE)
    val editor: SharedPreferences.Editor = preferenciasSharedPreference.edit()
    editor.putString(chave, json)
    editor.apply()
}

/**
 * Obter o type do objeto
 */
inline fun <reified T> obterTipoDoObjeto(): Type = object : TypeToken<T>() {}.type

/**
 * Carregar qualquer objeto armazenado na preferencia compartilhada do app utilizando o GSON
 * @param chave chave do objeto armazenado
 * @param tipo type do objeto a ser carregado
 *
 * @return objeto desserializado
 */
fun <T> Context.carregarObjetoNaPreferenciaCompartilhada(chave: String, tipo: Type): T {
    val preferenciasSharedPreference = getSharedPreferences("MAXSOLUCOES_PREFERENCES", Context.MODE_PRIVATE)
    val objeto = preferenciasSharedPreference.getString(chave, null)
    // An absent key gives a null string, which Gson turns into a null result whatever T is. Pass a
    // Type from obterTipoDoObjeto to keep generic arguments such as List<String>.
    return Gson().fromJson(objeto, tipo)
}

/**
 * Formatar uma data de acordo com inteiros
 * @param dia dia da data
 * @param mes mes (1-12) da data
 * @param ano ano da data
 *
 * @return data formatada com barras
 */
fun formatarData(dia: Int, mes: Int, ano: Int): String = "$dia/$mes/$ano"

/**
 * Função para converter uma data para exibição
 * @return data formatada para exibição
 */
fun Date.paraExibicao(): String = SimpleDateFormat(
    "dd/MM/yyy HH:mm:ss",
    Locale("pt", "BR")
).format(this)
