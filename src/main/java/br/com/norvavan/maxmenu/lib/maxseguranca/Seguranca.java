/*
 * Encrypts and decrypts strings with AES in CBC mode and PKCS5 padding, producing and reading
 * Base64 text. The key and initialization vector sit in static fields that every instance shares.
 * setCHAVE and setVetorInicializacao must therefore run before criptografar or descriptografar.
 * Each call builds a fresh Cipher through cifra from whatever those fields hold at that moment.
 */
package br.com.norvavan.maxmenu.lib.maxseguranca;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Seguranca {

    public static String CHAVE;
    public static String vetorInicializacao;
    public static String content;
    public static String CONTENT_FILE;

    public static String getCHAVE() {
        return CHAVE;
    }

    public static void setCHAVE(String chave) {
        CHAVE = chave;
    }

    public static String getVetorInicializacao() {
        return vetorInicializacao;
    }

    public static void setVetorInicializacao(String vetor) {
        vetorInicializacao = vetor;
    }

    public static String getContentFile() {
        return CONTENT_FILE;
    }

    public String getArquivoAuth() {
        return content;
    }

    public String criptografar(String texto) throws SegurancaException {
        try {
            byte[] cifrado = cifra(Cipher.ENCRYPT_MODE).doFinal(texto.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(cifrado);
        } catch (Exception e) {
            throw new SegurancaException(e);
        }
    }

    public String descriptografar(String texto) throws SegurancaException {
        try {
            byte[] claro = cifra(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(texto));
            return new String(claro, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new SegurancaException(e);
        }
    }

    /**
     * Key and vector are the UTF-8 bytes of the strings, so the key must encode to 16, 24 or 32
     * bytes and the vector to 16 bytes, or init throws. A null field throws as well. Both public
     * callers wrap these failures in SegurancaException.
     */
    private static Cipher cifra(int modo) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(modo, new SecretKeySpec(CHAVE.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(vetorInicializacao.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }

    public static class SegurancaException extends Exception {
        public SegurancaException(Throwable causa) {
            super(causa);
        }
    }
}
