package com.lanvilia.alone.util

import java.io.File

object FileUtil2 {

    /** Creates the directory with its parents; an empty path is skipped. */
    fun ensureDir(path: String) {
        if (path.isNotEmpty()) File(path).mkdirs()
    }

    /** Copies src to dst once: a dst that already exists is kept. */
    fun copyFile(src: String, dst: String) {
        File(dst).takeIf { !it.exists() }?.let { File(src).copyTo(it) }
    }

    /** The whole text, or null when the file is missing or empty. */
    fun readFile(path: String): String? = File(path).takeIf { it.isFile }?.readText()?.ifEmpty { null }

    fun appendToFile(path: String, text: String) {
        File(path).appendText(text)
    }
}
