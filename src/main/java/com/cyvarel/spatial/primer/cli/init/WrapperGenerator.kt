/*
 * Writes a Gradle Wrapper into a project folder from text held in this class: the POSIX and
 * Windows launch scripts, the properties file naming the distribution, and, when a source is
 * given, a copy of gradle-wrapper.jar. Nothing is downloaded. Without a jar, the other files are
 * still written and a warning on stderr says how to supply it.
 */
package com.cyvarel.spatial.primer.cli.init

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Gradle Wrapper 生成：写入 gradlew / gradlew.bat 与 gradle-wrapper.properties，
 * 并在给出 wrapperJarPath 时复制 gradle-wrapper.jar。不下载任何内容。
 */
class WrapperGenerator {

    /**
     * 在 [outputDir] 中生成 Wrapper 文件。
     * @param distributionUrl 写入 gradle-wrapper.properties 的地址，为空时使用默认 Gradle 发行版
     * @param offline 离线模式：提示中不建议需要联网的做法
     * @param wrapperJarPath gradle-wrapper.jar 的来源；为空时在 stderr 提示如何补上
     */
    fun generate(outputDir: Path, distributionUrl: String?, offline: Boolean, wrapperJarPath: Path?) {
        val wrapperDir = outputDir.resolve("gradle/wrapper")
        Files.createDirectories(wrapperDir)

        val gradlew = outputDir.resolve("gradlew")
        Files.writeString(gradlew, UNIX_SCRIPT)
        // Makes the script executable for every user, not only the owner, because ownerOnly is
        // false.
        gradlew.toFile().setExecutable(true, false)
        // The batch script is stored with LF endings and converted to CRLF here.
        Files.writeString(outputDir.resolve("gradlew.bat"), WINDOWS_SCRIPT.replace("\n", "\r\n"))

        val url = distributionUrl ?: DEFAULT_DISTRIBUTION_URL
        // Colons in the URL are escaped as \: in the properties file, so the default becomes
        // https\://services.gradle.org/…. The blank line before the closing quotes survives
        // trimIndent, so the file ends with a newline.
        Files.writeString(
            wrapperDir.resolve("gradle-wrapper.properties"),
            """
            distributionBase=GRADLE_USER_HOME
            distributionPath=wrapper/dists
            distributionUrl=${url.replace(":", "\\:")}
            networkTimeout=10000
            zipStoreBase=GRADLE_USER_HOME
            zipStorePath=wrapper/dists

            """.trimIndent()
        )
        println("Generating: gradlew, gradlew.bat, gradle/wrapper/gradle-wrapper.properties")

        val jar = wrapperDir.resolve("gradle-wrapper.jar")
        if (wrapperJarPath != null) {
            // Any jar already present is overwritten.
            Files.copy(wrapperJarPath, jar, StandardCopyOption.REPLACE_EXISTING)
            println("Generating: gradle/wrapper/gradle-wrapper.jar (copied from $wrapperJarPath)")
        } else {
            // In offline mode, the warning ends right after the --wrapper-jar advice.
            val hint = if (offline) "" else ", or run `gradle wrapper` in ${outputDir.toAbsolutePath().normalize()}"
            System.err.println("Warning: gradle/wrapper/gradle-wrapper.jar is missing; ./gradlew will not run until it is supplied. Pass --wrapper-jar <path-to-gradle-wrapper.jar>$hint.")
        }
    }

    private companion object {
        const val DEFAULT_DISTRIBUTION_URL = "https://services.gradle.org/distributions/gradle-8.7-bin.zip"

        /**
         * Each ${'$'} puts a literal dollar sign into the raw string, so shell variables such as
         * $APP_HOME reach the script unexpanded.
         */
        val UNIX_SCRIPT = """
            #!/bin/sh
            # Gradle start up script for POSIX: runs gradle/wrapper/gradle-wrapper.jar.
            APP_HOME=${'$'}(cd "${'$'}(dirname "${'$'}0")" && pwd -P) || exit
            CLASSPATH=${'$'}APP_HOME/gradle/wrapper/gradle-wrapper.jar
            if [ -n "${'$'}JAVA_HOME" ]; then JAVACMD=${'$'}JAVA_HOME/bin/java; else JAVACMD=java; fi
            exec "${'$'}JAVACMD" ${'$'}DEFAULT_JVM_OPTS ${'$'}JAVA_OPTS ${'$'}GRADLE_OPTS "-Dorg.gradle.appname=${'$'}(basename "${'$'}0")" \
                -classpath "${'$'}CLASSPATH" org.gradle.wrapper.GradleWrapperMain "${'$'}@"

        """.trimIndent()

        /**
         * Uses %~dp0, the script's own folder with a trailing backslash, so the jar is found from
         * any working directory.
         */
        val WINDOWS_SCRIPT = """
            @rem Gradle startup script for Windows: runs gradle\wrapper\gradle-wrapper.jar.
            @if "%DEBUG%"=="" @echo off
            setlocal
            set APP_HOME=%~dp0
            set CLASSPATH=%APP_HOME%gradle\wrapper\gradle-wrapper.jar
            if defined JAVA_HOME (set JAVA_EXE=%JAVA_HOME%\bin\java.exe) else (set JAVA_EXE=java.exe)
            "%JAVA_EXE%" %DEFAULT_JVM_OPTS% %JAVA_OPTS% %GRADLE_OPTS% "-Dorg.gradle.appname=%~n0" -classpath "%CLASSPATH%" org.gradle.wrapper.GradleWrapperMain %*
            exit /b %ERRORLEVEL%

        """.trimIndent()
    }
}
