package com.welvario.app.launch

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/**
 * main() of the start command: runs [LaunchTest] (Robolectric needs its JUnit runner to build the
 * sandbox), with real drawing where Robolectric's native graphics exist for this machine.
 */
object LaunchMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val native = System.getProperty("os.name") == "Linux" && System.getProperty("os.arch") == "amd64"
        val result = JUnitCore.runClasses(if (native) NativeLaunchTest::class.java else LaunchTest::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
