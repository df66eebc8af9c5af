package com.torsabex.emonote

import com.torsabex.emonote.standin.StandInServer
import com.torsabex.emonote.stubs.keystore.AndroidKeyStoreStandIn
import java.lang.reflect.Method
import java.net.URI
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric with what a device and the backend would give the app: the AndroidKeyStore stand-in is
 * installed in the sandbox before EmoNoteApplication starts, and the backend stand-in listens on the
 * address that BuildConfig.BASE_URL names.
 */
class EmoNoteTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        for (standIn in listOf(AndroidKeyStoreStandIn::class.java, Backend::class.java)) {
            val type = sandbox.bootstrappedClass<Any>(standIn)
            type.getMethod("install").invoke(type.getField("INSTANCE").get(null))
        }
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

/** The backend stand-in, one per sandbox, emptied before each test. */
object Backend {
    val server: StandInServer by lazy { StandInServer(URI(BuildConfig.BASE_URL).port).apply { start() } }

    fun install() = server.reset()
}
