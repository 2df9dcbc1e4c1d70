package com.obnelor.app.decryptor

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object DecryptorCleanup {
    /**
     * One thread for the whole process, so sessions and inputs are closed off the main thread and
     * in the order their closes were queued.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
}
