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
        // Each class is loaded through the sandbox, so the object installed is the one the app
        // sees. The same class from the runner's own loader would be a different object.
        for (standIn in listOf(AndroidKeyStoreStandIn::class.java, Backend::class.java)) {
            call(sandbox.bootstrappedClass<Any>(standIn), "install")
        }
        // Installed before super.beforeTest, which starts the application.
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    override fun afterTest(method: FrameworkMethod, bootstrappedMethod: Method) {
        // The test method's class loader is the sandbox's, so this reaches the Backend that
        // install filled.
        call(Class.forName(Backend::class.java.name, true, bootstrappedMethod.declaringClass.classLoader), "uninstall")
        super.afterTest(method, bootstrappedMethod)
    }

    private fun call(standIn: Class<*>, name: String) {
        // Called by reflection on the object's INSTANCE, because the sandbox class is not the one
        // this runner was compiled against.
        standIn.getMethod(name).invoke(standIn.getField("INSTANCE").get(null))
    }
}

/** The backend stand-in: a new one for each test, on the port of BuildConfig.BASE_URL. */
object Backend {
    lateinit var server: StandInServer

    fun install() {
        // Only the port of BASE_URL is used; a new server per test carries no state across tests.
        server = StandInServer(URI(BuildConfig.BASE_URL).port).apply { start() }
    }

    fun uninstall() = server.shutdown()
}
