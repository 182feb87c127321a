/*
 * Checks OfflineDataProvider's file helpers against the app's filesDir, and checks that its shared
 * preferences are stored encrypted. setUp registers the software AndroidKeyStore provider before
 * AtomProxyManager.initialize runs.
 */
package com.lorrovia.proxy.utils

import com.lorrovia.proxy.AtomProxyManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import stubs.keystore.AndroidKeyStoreProvider

import java.io.File

@RunWith(RobolectricTestRunner::class)
class OfflineDataProviderTest {
    private val application = RuntimeEnvironment.getApplication()
    private val provider = OfflineDataProvider()

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        AtomProxyManager.initialize(application)
    }

    @Test
    fun filesAreCreatedReadUpdatedAndDeletedInTheFilesDirectory() {
        assertNull(provider.read("data.json"))
        assertTrue(provider.create("data.json", "line1\nline2"))
        // read drops line breaks ("line1\nline2" comes back as "line1line2"), while the file on
        // disk keeps them.
        assertEquals("line1line2", provider.read("data.json"))
        assertEquals("line1\nline2", File(application.filesDir, "data.json").readText())

        // updateFile replaces a directory that still holds a subdirectory with a file. After that,
        // deleteFile gives true, even a second time when nothing is left.
        assertTrue(File(application.filesDir, "dir/sub").mkdirs())
        provider.updateFile("dir", "new")
        assertEquals("new", provider.read("dir"))
        assertTrue(provider.deleteFile("dir"))
        assertFalse(provider.isFilePresent("dir"))
        assertTrue(provider.deleteFile("dir"))
    }

    @Test
    fun sharedPreferencesAreEncryptedOnDisk() {
        assertTrue(OfflineDataProvider.getSharedPreferences("secure").edit().putString("token", "s3cret-value").commit())
        assertEquals("s3cret-value", OfflineDataProvider.getSharedPreferences("secure").getString("token", null))
        val file = File(application.dataDir, "shared_prefs/secure.xml").readText()
        // Neither the key nor the value may appear in plain text in the preferences XML.
        assertFalse("token" in file || "s3cret-value" in file)
    }
}
