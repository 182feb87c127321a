/*
 * Stores text as files in the files directory that AtomProxyManager reports, and opens encrypted
 * SharedPreferences. Every file method resolves its name through getFile, so names are relative to
 * that directory. read and create swallow file errors and report them as null or false. updateFile
 * deletes and then rewrites a file, logging the outcome either way.
 */
package com.lorrovia.proxy.utils

import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.lorrovia.proxy.AtomProxyManager

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader

class OfflineDataProvider {

    /**
     * readLine strips line terminators, so multi-line content comes back joined into a single
     * line. A missing or unreadable file gives null.
     */
    fun read(fileName: String): String? {
        var fis: FileInputStream? = null
        var isr: InputStreamReader? = null
        var bufferedReader: BufferedReader? = null
        return try {
            fis = FileInputStream(getFile(fileName))
            isr = InputStreamReader(fis)
            bufferedReader = BufferedReader(isr)
            val sb = StringBuilder()
            var nextLine: String?
            while (bufferedReader.readLine().also { nextLine = it } != null)
                sb.append(nextLine)
            sb.toString()
        } catch (ignore: FileNotFoundException) {
            null
        } catch (ignore: IOException) {
            null
        } finally {
            fis?.close()
            isr?.close()
            bufferedReader?.close()
        }
    }

    /**
     * FileOutputStream truncates an existing file. A null jsonString still leaves an empty file
     * and returns true. toByteArray writes the text as UTF-8.
     */
    fun create(fileName: String, jsonString: String?): Boolean {
        var fos: FileOutputStream? = null
        return try {
            fos = FileOutputStream(getFile(fileName))
            if (jsonString != null) {
                fos.write(jsonString.toByteArray())
            }
            true
        } catch (ignore: FileNotFoundException) {
            false
        } catch (ignore: IOException) {
            false
        } finally {
            fos?.close()
        }
    }

    fun isFilePresent(fileName: String): Boolean {
        return getFile(fileName).exists()
    }

    /**
     * A missing file counts as already deleted, so the result is false only when deleteRecursively
     * fails.
     */
    fun deleteFile(fileName: String): Boolean {
        return if (isFilePresent(fileName)) {
            getFile(fileName).deleteRecursively()
        } else {
            true
        }
    }

    /**
     * Deleting first also clears a directory at the same path, which FileOutputStream could not
     * open for writing.
     */
    fun updateFile(fileName: String, jsonString: String?) {
        getFile(fileName).deleteRecursively()
        if (create(fileName, jsonString)) {
            LoggingUtils.e("Data successfully stored in local file: $fileName")
        } else {
            LoggingUtils.e("Error in saving countries to local file: $fileName")
        }
    }

    private fun getFile(fileName: String): File {
        return File(
            AtomProxyManager.getInstance().filesDir.toString() + File.separator + fileName
        )
    }

    companion object {
        /**
         * key names the preferences file. Entry keys are encrypted with deterministic AES256_SIV,
         * so lookups by name still match. Values use AES256_GCM.
         */
        fun getSharedPreferences(key: String): SharedPreferences {
            val mainKeyAlias = MasterKey.Builder(AtomProxyManager.getInstance().context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            return EncryptedSharedPreferences.create(
                AtomProxyManager.getInstance().context,
                key,
                mainKeyAlias,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }

    }
}
