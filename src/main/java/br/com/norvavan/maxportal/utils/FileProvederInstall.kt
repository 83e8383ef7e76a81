/*
 * A FileProvider subclass that adds no behaviour of its own.
 */
package br.com.norvavan.maxportal.utils

import androidx.core.content.FileProvider

class FileProvederInstall : FileProvider() {}
