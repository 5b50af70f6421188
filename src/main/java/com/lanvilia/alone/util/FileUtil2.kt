package com.lanvilia.alone.util

import java.io.File

object FileUtil2 {

    /** Creates the directory with its parents; an empty path is skipped. */
    fun ensureDir(path: String) {
        if (path.isNotEmpty()) File(path).mkdirs()
    }

    /** Replaces dst with a copy of src. */
    fun copyFile(src: String, dst: String) {
        File(src).copyTo(File(dst), true)
    }

    /** The whole text, or null when the file is missing or empty. */
    fun readFile(path: String): String? = File(path).takeIf { it.isFile }?.readText()?.ifEmpty { null }

    fun appendToFile(path: String, text: String) {
        File(path).appendText(text)
    }
}
