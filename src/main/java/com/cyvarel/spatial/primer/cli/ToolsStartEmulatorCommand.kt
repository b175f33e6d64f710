/*
 * Launches an emulator instance, either from an existing AVD under the user's .pico/avd directory
 * or from a new one, using the installed SDK. run() first offers the AVDs that listAvds finds,
 * unless --new is set. It then picks the SDK location and an installed version, taken from the
 * chosen AVD's name where it matches or else prompted for. From that tool directory it locates the
 * emulator binary and system.img. provisionAvd is called only when the AVD's ini file, directory
 * or config.ini is missing, and always before the process starts with its output discarded.
 */
package com.cyvarel.spatial.primer.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.path
import com.cyvarel.spatial.primer.cli.context.GlobalContext
import com.cyvarel.spatial.primer.cli.output.echoSafe
import com.cyvarel.spatial.primer.cli.output.JsonOutput
import com.cyvarel.spatial.primer.cli.output.unsupportedJsonOutput
import com.cyvarel.spatial.primer.cli.ui.PromptUtils
import com.cyvarel.spatial.primer.cli.utils.PathUtils
import com.cyvarel.spatial.primer.cli.workspace.InstallLayoutResolver
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Locale
import kotlin.io.path.absolutePathString
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.readLines
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * Command-line entry point whose options are read once, inside run().
 */
class ToolsStartEmulatorCommand :
    CliktCommand(help = "Start the PICO Spatial Emulator", name = "emulator") {

    /**
     * When an existing AVD is chosen, this path is used directly instead of prompting.
     */
    val location by option("--location", help = "Target SDK installation path").path()
    /**
     * Passed to promptVersion as the preselected answer; it is not checked against the AVD's own
     * version.
     */
    val version by option("--version", help = "Specific version to start")
    /**
     * Skips the AVD menu entirely, so a new AVD name is derived and provisioned.
     */
    val new by option("--new", help = "Force create a new emulator instance").flag()

    /**
     * Returns one (file name without .ini, display name) pair per .ini file in .pico/avd, in the
     * order Files.list yields them. The display name falls back to the file name when config.ini
     * or its displayname line is absent. Returns an empty list if the directory is missing.
     */
    internal fun listAvds(userHome: Path = Paths.get(System.getProperty("user.home"))): List<Pair<String, String>> {
        val avdPath = userHome.resolve(".pico").resolve("avd")
        if (!avdPath.exists() || !avdPath.isDirectory()) return emptyList()
        return Files.list(avdPath).use { stream -> stream
            .filter { !it.isDirectory() && it.fileName.toString().endsWith(".ini") }
            .map {
                val fileName = it.fileName.toString().removeSuffix(".ini")
                var displayName = fileName
                val configIni = avdPath.resolve("$fileName.avd").resolve("config.ini")
                if (configIni.exists()) {
                    // Takes the first matching line and keeps the text after the first '=', so
                    // "avd.ini.displayname=PICO Emulator 1.2" gives "PICO Emulator 1.2".
                    // provisionAvd writes this line in that form.
                    configIni.readLines().find { line -> line.startsWith("avd.ini.displayname=") }?.let { dn ->
                        displayName = dn.substringAfter("=").trim()
                    }
                }
                Pair(fileName, displayName)
            }.toList() }
    }

    override fun run() {
        // In JSON mode this command has no JSON output, so it prints the unsupported notice and
        // does nothing else.
        if (GlobalContext.isJsonMode && this !is JsonOutput) {
            echo(unsupportedJsonOutput())
            return
        }

        // Adapts PromptUtils.promptText to the (title, default) shape that the prompt helpers
        // expect.
        val promptFunc: (String, String?) -> String? = { t, d ->
            PromptUtils.promptText(t, d)
        }

        val artifact = ToolArtifact.emulator
        // The same directory that listAvds scans and that provisionAvd writes into.
        val picoAvdPath = Paths.get(System.getProperty("user.home")).resolve(".pico").resolve("avd")

        var selectedAvdName: String? = null
        if (!new) {
            val avds = listAvds()
            if (avds.isNotEmpty()) {
                // Menu entries are display names plus a sentinel entry, and the first AVD is the
                // default.
                val options = avds.map { it.second } + listOf("Create New AVD")
                val choice = PromptUtils.promptListSelection(
                    "Select an AVD to launch",
                    options,
                    avds.first().second,
                    null,
                    promptFunc
                )
                // Maps the chosen display name back to its file name; if two AVDs share a display
                // name, the first one wins.
                if (choice != "Create New AVD") {
                    selectedAvdName = avds.find { it.second == choice }?.first
                }
            }
        }

        // Only the new-AVD path prompts for a location; an existing AVD uses --location or the
        // default SDK path silently.
        val targetLocation = if (selectedAvdName == null) {
            ToolsInteractiveFlow.promptLocation(location)
        } else {
            location ?: PathUtils.getDefaultSdkPath()
        }

        val versions = ToolsInteractiveFlow.getInstalledVersions(targetLocation, artifact).toList()

        var promptedLocation: Path? = null
        // For a new AVD the user must pick from installed versions, and an empty list or a prompt
        // failure ends the command.
        val selectedVersion = if (selectedAvdName == null) {
            if (versions.isEmpty()) {
                echoSafe("Error: No installed versions of $artifact found in $targetLocation")
                return
            }
            try {
                ToolsInteractiveFlow.promptVersion(version, versions, promptFunc)
            } catch (e: Exception) {
                echoSafe("Error: ${e.message}")
                return
            }
        } else {
            // Splitting on "_" reverses the naming used later: "Pico_Emulator_1_2" gives "1.2",
            // and a three-part "Pico_Emulator_1" gives "1.0".
            val parts = selectedAvdName.split("_")
            val avdMinorVersion = if (parts.size >= 4 && parts[0] == "Pico" && parts[1] == "Emulator") "${parts[2]}.${parts[3]}" else if (parts.size >= 3 && parts[0] == "Pico" && parts[1] == "Emulator") "${parts[2]}.${if (parts.size > 3) parts[3] else "0"}" else null
            // A prefix match, so an AVD version of "1.2" selects the first installed version that
            // starts with it, such as "1.2.5".
            val matched = avdMinorVersion?.let {
                versions.find { v -> v.startsWith(it) }
            }
            
            if (matched != null) {
                matched
            } else {
                // With nothing installed at the default location, the user is asked for another
                // location. It is kept in promptedLocation so the later location step does not ask
                // again.
                if (versions.isEmpty()) {
                    val promptLoc = ToolsInteractiveFlow.promptLocation(location)
                    promptedLocation = promptLoc
                    val newVersions = ToolsInteractiveFlow.getInstalledVersions(promptLoc, artifact).toList()
                    if (newVersions.isEmpty()) {
                        echoSafe("Error: No installed versions of $artifact found in $promptLoc")
                        return
                    }
                    try {
                        ToolsInteractiveFlow.promptVersion(version, newVersions, promptFunc)
                    } catch (e: Exception) {
                        echoSafe("Error: ${e.message}")
                        return
                    }
                } else {
                    try {
                        ToolsInteractiveFlow.promptVersion(version, versions, promptFunc)
                    } catch (e: Exception) {
                        echoSafe("Error: ${e.message}")
                        return
                    }
                }
            }
        }

        echoSafe("Starting $artifact version $selectedVersion from $targetLocation")

        // The version list came from targetLocation, except when an existing AVD found none there
        // and a second location was prompted.
        var actualTargetLocation = targetLocation
        if (selectedAvdName != null && versions.isEmpty()) {
            val promptLoc = promptedLocation ?: ToolsInteractiveFlow.promptLocation(location)
            actualTargetLocation = promptLoc
        }

        val versionParts = selectedVersion.split(".")
        // The resolver first gets only major.minor ("1.2.5" becomes "1.2"), and then falls back to
        // the full version string.
        val resolverVersion = if (versionParts.size >= 2) "${versionParts[0]}.${versionParts[1]}" else selectedVersion

        var targetDir = InstallLayoutResolver.resolveToolDir(
            actualTargetLocation, resolverVersion, toolName(artifact), platformForResolver(artifact)
        )

        if (!targetDir.exists()) {
            val fallbackDir = InstallLayoutResolver.resolveToolDir(
                actualTargetLocation, selectedVersion, toolName(artifact), platformForResolver(artifact)
            )
            if (fallbackDir.exists()) {
                targetDir = fallbackDir
            }
        }

        if (!targetDir.exists()) {
            echoSafe("Error: Emulator path not found: $targetDir")
            return
        }

        // Case-insensitive OS check that decides the executable's file name.
        val isWindows = System.getProperty("os.name").lowercase(Locale.ROOT).contains("win")
        val emulatorBinaryName = if (isWindows) "emulator.exe" else "emulator"
        
        // 1. Find binary (depth limited)
        val emulatorPath = Files.walk(targetDir, 2).use { stream ->
            stream.filter { !it.isDirectory() && it.fileName.toString() == emulatorBinaryName }
                .findFirst()
                .orElse(null)
        }

        // Depth 2 searches targetDir, its children and its grandchildren, and the first match in
        // walk order is used.
        if (emulatorPath == null || !emulatorPath.exists()) {
            echoSafe("Error: Emulator executable not found in $targetDir or its subdirectories")
            return
        }

        // 2. Check if AVD exists
        val safeVersion = if (versionParts.size >= 2) "${versionParts[0]}_${versionParts[1]}" else selectedVersion.replace(".", "_")
        // "1.2.5" gives "Pico_Emulator_1_2", the form that the parsing above turns back into
        // "1.2".
        val baseAvdName = "Pico_Emulator_$safeVersion"
        // A chosen AVD keeps its name; otherwise an existing base name gets a millisecond
        // timestamp suffix so the older AVD's files are not overwritten.
        val avdName = selectedAvdName ?: if (!picoAvdPath.resolve("$baseAvdName.ini").exists()) {
            baseAvdName
        } else {
            "${baseAvdName}_${System.currentTimeMillis()}"
        }
        val avdIniPath = picoAvdPath.resolve("$avdName.ini")
        val avdDirPath = picoAvdPath.resolve("$avdName.avd")
        val configIniPath = avdDirPath.resolve("config.ini")

        // If any of the four pieces is missing, both ini files are rewritten, even for an AVD
        // picked from the menu.
        if (!avdIniPath.exists() || !avdDirPath.exists() || !avdDirPath.isDirectory() || !configIniPath.exists()) {
            echoSafe("Provisioning new AVD ($avdName)...")
            provisionAvd(picoAvdPath, avdName, avdIniPath, avdDirPath, targetDir, actualTargetLocation, selectedVersion)
        } else {
            echoSafe("Found existing PICO AVD at $avdIniPath")
        }

        // 3. Launch emulator
        echoSafe("Launching emulator...")
        // The binary must be the first argument, and the AVD and sysdir flags follow once
        // system.img is found.
        val launchCommand = mutableListOf<String>()
        launchCommand.add(emulatorPath.absolutePathString())
        
        // 4. Find sysdir
        val sysImgFile = Files.walk(targetDir, 4).use { stream ->
            stream.filter { !it.isDirectory() && it.fileName.toString() == "system.img" }
                .findFirst()
                .orElse(null)
        }
        
        // The sysdir is the folder holding the first system.img within four levels of targetDir;
        // without it the launch is abandoned.
        val actualSysdir = sysImgFile?.parent
        if (actualSysdir == null) {
            echoSafe("Error: system.img not found in $targetDir")
            return
        }
        
        launchCommand.add("-avd")
        launchCommand.add(avdName)
        launchCommand.add("-gpu")
        launchCommand.add("angle_indirect")
        launchCommand.add("-sysdir")
        launchCommand.add(actualSysdir.absolutePathString())
        
        // 5. Configure environment
        val processBuilder = ProcessBuilder(launchCommand)
        val env = processBuilder.environment()
        // Points the emulator at .pico/avd and .pico instead of the default Android locations.
        // Removing ANDROID_HOME keeps an inherited value out of the child's environment.
        env["ANDROID_AVD_HOME"] = picoAvdPath.absolutePathString()
        env["ANDROID_EMULATOR_HOME"] = picoAvdPath.absolutePathString()
        env["ANDROID_SDK_HOME"] = Paths.get(System.getProperty("user.home")).resolve(".pico").absolutePathString()
        env.remove("ANDROID_HOME")
        
        val systemImagesDir = emulatorPath.parent.resolve("system-images")
        // Set only when a system-images folder sits beside the binary.
        if (systemImagesDir.exists()) {
            env["ANDROID_SDK_ROOT"] = emulatorPath.parent.resolve("system-images").absolutePathString()
        }
        
        // start() does not wait and no handle is kept, so the emulator runs detached and its
        // output is dropped. Only failures to spawn are reported.
        processBuilder.directory(emulatorPath.parent.toFile())
        processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD)
        processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD)

        try {
            processBuilder.start()
            echoSafe("Emulator process started.")
        } catch (e: Exception) {
            echoSafe("Error launching emulator: ${e.message}")
        }
    }

    /**
     * Writes <name>.ini and <name>.avd/config.ini for the emulator. Image paths in config.ini are
     * relative to targetLocation, so sdkEmulatorDir must lie under it.
     */
    private fun provisionAvd(
        picoAvdPath: Path,
        avdName: String,
        avdIniPath: Path,
        avdDirPath: Path,
        sdkEmulatorDir: Path,
        targetLocation: Path,
        selectedVersion: String
    ) {
        if (!picoAvdPath.exists()) {
            Files.createDirectories(picoAvdPath)
        }

        // Find system-images dir dynamically by looking for system.img
        val sysImgFile = Files.walk(sdkEmulatorDir, 4).use { stream ->
            stream.filter { !it.isDirectory() && it.fileName.toString() == "system.img" }
                .findFirst()
                .orElse(null)
        }

        // This default is used only when no system.img is found under sdkEmulatorDir.
        var sysImgPath = "$selectedVersion/emulator/system-images/system-images/"
        if (sysImgFile != null) {
            val sysImgDirFile = sysImgFile.parent
            // Example: targetLocation /sdk, sdkEmulatorDir /sdk/1.2/emulator and an image in
            // /sdk/1.2/emulator/system-images/x give "1.2/emulator/system-images/x/". Backslashes
            // become "/" so the ini is the same on every OS.
            val relativePath = targetLocation.relativize(sdkEmulatorDir)
            val resolvedVersionDirName = relativePath.first().toString()
            val relPathFromEmulator = sdkEmulatorDir.relativize(sysImgDirFile).toString().replace('\\', '/')
            sysImgPath = "$resolvedVersionDirName/emulator/$relPathFromEmulator/"
        }

        // Determine ABI from QEMU dir or system image properties
        var abiType = "x86_64"
        // The ABI defaults to x86_64 and becomes arm64-v8a when any qemu subfolder name contains
        // "aarch64".
        val qemuDir = sdkEmulatorDir.resolve("qemu")
        if (qemuDir.exists()) {
            val qemuSubdirs = Files.list(qemuDir).use { stream -> stream.map { it.fileName.toString() }.toList() }
            if (qemuSubdirs.any { it.contains("aarch64") }) {
                abiType = "arm64-v8a"
            }
        }

        // Write top-level INI file: <name>.ini
        val topLevelIniContent = """
            avd.ini.encoding=UTF-8
            path=${avdDirPath.absolutePathString().replace('\\', '/')}
            path.rel=${avdName}.avd
            target=android-36
        """.trimIndent()
        // writeText replaces any existing file, so reprovisioning overwrites earlier settings.
        avdIniPath.writeText(topLevelIniContent)

        // Create .avd directory
        if (!avdDirPath.exists()) {
            avdDirPath.createDirectories()
        }

        // Parse source.properties to find real ABI
        val resolvedSysImgDir = targetLocation.resolve(sysImgPath)
        val sourcePropsPath = resolvedSysImgDir.resolve("source.properties")
        // When source.properties exists, its SystemImage.Abi value overrides the qemu-based guess;
        // the regex takes the rest of that line, trimmed.
        if (sourcePropsPath.exists()) {
            val sourceProps = sourcePropsPath.readText()
            val abiMatch = Regex("SystemImage\\.Abi=(.*)").find(sourceProps)
            if (abiMatch != null) {
                abiType = abiMatch.groupValues[1].trim()
            }
        }
        
        // hw.cpu.arch uses "arm64" for arm64-v8a and otherwise repeats the ABI, such as x86_64.
        val hwCpuArch = if (abiType == "arm64-v8a") "arm64" else abiType

        // Write config.ini
        val configIniContent = """
            AvdId=${avdName}
            abi.type=${abiType}
            avd.ini.displayname=PICO Emulator ${selectedVersion}
            avd.ini.encoding=UTF-8
            disk.dataPartition.size=10737418240
            fastboot.forceChosenSnapshotBoot=no
            fastboot.forceColdBoot=yes
            fastboot.forceFastBoot=no
            hw.accelerometer=yes
            hw.arc=false
            hw.audioInput=yes
            hw.battery=yes
            hw.camera.back=virtualscene
            hw.camera.front=emulated
            hw.cpu.arch=${hwCpuArch}
            hw.cpu.ncore=6
            hw.dPad=no
            hw.device.hash2=MD5:881d7df9e4214f9dddecabb4411e726b
            hw.device.manufacturer=User
            hw.device.name=PICO
            hw.gps=yes
            hw.gpu.enabled=yes
            hw.gpu.mode=auto
            hw.initialOrientation=Portrait
            hw.keyboard=yes
            hw.lcd.density=320
            hw.lcd.height=2158
            hw.lcd.width=2160
            hw.mainKeys=no
            hw.ramSize=6144
            hw.sdCard=yes
            hw.sensors.orientation=yes
            hw.sensors.proximity=yes
            hw.trackBall=no
            image.androidVersion.api=36
            image.sysdir.0=system-images
            image.sysdir.1=$sysImgPath
            runtime.network.latency=none
            runtime.network.speed=full
            skin.name=2160x2158
            skin.path=2160x2158
            tag.display=Default Android System Image
            tag.id=default
            tag.ids=default
            target=android-36
            vm.heapSize=1536

        """.trimIndent()
        // config.ini is written after the .avd directory is created above, because writeText does
        // not create missing parent folders.
        avdDirPath.resolve("config.ini").writeText(configIniContent)
        
        // Reached only if every write succeeded, since an I/O exception would propagate out of
        // run().
        echoSafe("AVD provisioned successfully at $avdDirPath")
    }
}
