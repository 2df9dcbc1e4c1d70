package com.obnelor.app.decryptor

import android.app.Application
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

internal object DecryptorStorage {
    /**
     * Every session folder of this process starts with this tag, so a folder with another tag was
     * left by a process that died and its keys are gone.
     */
    private val processTag = UUID.randomUUID().toString()
    private val counter = AtomicInteger()

    fun newSession(application: Application): File {
        // noBackupFilesDir keeps the encrypted working files out of backups.
        val parent = File(application.noBackupFilesDir, "decryptor")
        parent.listFiles()?.filterNot { it.name.startsWith(processTag) }?.forEach { it.deleteRecursively() }
        val session = File(parent, "$processTag-${counter.incrementAndGet()}")
        check(session.mkdirs()) { "Cannot create session directory" }
        return session
    }
}
