/*
 * Inspects a Gradle build by writing a Groovy init script to a temp file, running the project's
 * wrapper with the help task and that script, and parsing the JSON list the script prints between
 * two marker lines. inspect drives the whole path. findGradleWrapper picks the launcher, and
 * buildInitScript with groovyStringOrNull renders the script. buildCommand forms the argument
 * list, and readAllStreaming drains the merged output while forwarding each line.
 * extractJsonPayload with stripAnsi cuts out the JSON, which is then decoded into
 * GradleProjectInfo records. The companion marker constants are the only contract between the
 * generated script and the parser.
 */
package com.cyvarel.spatial.primer.cli.doctor

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Runs the project's Gradle wrapper with a generated init script to report version information
 * and, optionally, resolved dependency versions.
 */
class GradleInspector(
    private val json: Json = Json { ignoreUnknownKeys = true },
) {

    // One entry per Gradle project, decoded from the map the init script builds for that project,
    // so its property names must match the script's keys. Every field but path has a default, so
    // an entry lacking a key still decodes. selected is true only for the project the script chose
    // as its target. resolved and the two configuration lists are filled only for that project,
    // and only when dependency resolution was requested. The maps are free-form: keys such as
    // kotlinProperty, kotlinExt, agpRuntime or composeCompilerResolved appear only when their
    // source was found.
    @Serializable
    data class GradleProjectInfo(
        val path: String,
        val selected: Boolean = false,
        val versions: Map<String, String> = emptyMap(),
        val primer: Map<String, String> = emptyMap(),
        val android: Map<String, String> = emptyMap(),
        val resolved: Map<String, String> = emptyMap(),
        val candidateConfigurations: List<String> = emptyList(),
        val triedConfigurations: List<String> = emptyList(),
        val errors: List<String> = emptyList(),
    )

    // Outcome of one inspection. exitCode is the wrapper process's exit code, or 2 when no wrapper
    // was found; in that case rawStderr carries the message and projects is empty. Stderr is
    // merged into stdout during a run, so rawStderr is empty whenever Gradle actually ran.
    // projects can be empty even with exit code 0 if the markers were missing or the JSON failed
    // to decode.
    data class Result(
        val projects: List<GradleProjectInfo>,
        val rawStdout: String,
        val rawStderr: String,
        val exitCode: Int,
    )

    // Runs one blocking inspection on the calling thread and returns only after Gradle exits. A
    // null or blank module, configuration or variant lets the script choose its own defaults, and
    // a given configuration takes precedence over variant during dependency resolution.
    // onOutputLine is invoked synchronously from the read loop, so a slow callback slows the
    // draining of Gradle's output.
    fun inspect(
        projectDir: Path,
        resolveDeps: Boolean,
        module: String? = null,
        configuration: String? = null,
        variant: String? = null,
        // Optional: called line-by-line while Gradle is running (best-effort).
        onOutputLine: ((String) -> Unit)? = null,
    ): Result {
        /**
         * No process is launched and no temp file is created here, so this early return needs no
         * cleanup and happens before the try/finally.
         */
        val wrapper = findGradleWrapper(projectDir)
            ?: return Result(
                projects = emptyList(),
                rawStdout = "",
                rawStderr = "Gradle wrapper not found under $projectDir",
                exitCode = 2,
            )

        /**
         * The init script gets a random name in the system temp directory, so concurrent
         * inspections do not overwrite each other's scripts.
         */
        val initScript = Files.createTempFile("primer-cli-doctor-", ".gradle")
        try {
            // Writing happens inside the try, so even a failed write reaches the finally block and
            // the temp file is removed.
            Files.writeString(initScript, buildInitScript(resolveDeps, module, configuration, variant), StandardCharsets.UTF_8)

            // Optional debug dump directory.
            // When set, we persist the generated init script and raw Gradle stdout to files.
            val dumpDir = System.getenv("PRIMER_CLI_GRADLE_DUMP_DIR")
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let { Path.of(it) }

            // The variable is read from the environment once, so all three dump files land in the
            // same directory. Every dump write is wrapped in runCatching, so an unwritable dump
            // directory never changes the inspection result.
            if (dumpDir != null) {
                runCatching {
                    // createDirectories succeeds when the directory already exists, so each dump
                    // block can create it independently of whether an earlier block failed.
                    Files.createDirectories(dumpDir)
                    // Store the init script before running Gradle.
                    Files.copy(initScript, dumpDir.resolve("init-script.gradle"), StandardCopyOption.REPLACE_EXISTING)
                }
            }

            // The wrapper kind alone chooses between the sh and cmd forms; projectDir is passed
            // but not used in building the list.
            val cmd = buildCommand(projectDir = projectDir, wrapper = wrapper, initScript = initScript)

            val pb = ProcessBuilder(cmd)
            // The working directory is the project root, so Gradle discovers the build from there.
            pb.directory(projectDir.toFile())
            // With stderr merged, only one pipe must be drained. With two separate pipes, an
            // unread stderr could fill up and block the child process.
            pb.redirectErrorStream(true)

            val p = pb.start()
            // Output is read to the end before waitFor. A child blocked on a full pipe would never
            // exit, and waitFor would then hang.
            val stdout = readAllStreaming(p.inputStream, onOutputLine)
            // Stderr was merged into stdout above, so there is no separate error text to report.
            val stderr = ""

            // The read loop has already reached end of stream, and waitFor then supplies the exit
            // code.
            val exit = p.waitFor()

            // Store raw stdout when the dump directory is configured.
            if (dumpDir != null) {
                runCatching {
                    Files.createDirectories(dumpDir)
                    // stdout.txt holds the merged output exactly as read, with any ANSI sequences
                    // still in place, because stripping happens later in extractJsonPayload.
                    Files.writeString(dumpDir.resolve("stdout.txt"), stdout, StandardCharsets.UTF_8)
                }
            }

            // Extraction ignores the exit code, so a run that exits non-zero but still printed
            // both markers yields projects.
            val payload = extractJsonPayload(stdout)

            // Persist JSON payload extraction result for debugging.
            if (dumpDir != null && payload != null) {
                runCatching {
                    Files.createDirectories(dumpDir)
                    // payload.json is written only when both markers were found in order. If it is
                    // missing from the dump directory, marker extraction failed rather than
                    // decoding.
                    Files.writeString(dumpDir.resolve("payload.json"), payload, StandardCharsets.UTF_8)
                }
            }

            // A missing payload and a payload that fails to decode both give an empty project
            // list. The caller can tell the two apart only through rawStdout.
            val projects = if (payload == null) {
                emptyList()
            } else {
                runCatching {
                    // The configured Json ignores unknown keys, so extra fields in the script's
                    // maps are tolerated. A key whose value has an unexpected type makes decoding
                    // throw, which getOrElse turns into an empty list.
                    json.decodeFromString(ListSerializer(GradleProjectInfo.serializer()), payload)
                }.getOrElse { emptyList() }
            }

            return Result(projects = projects, rawStdout = stdout, rawStderr = stderr, exitCode = exit)
        } finally {
            // Deletion runs after a normal return or an exception. Its own failure is swallowed so
            // it cannot replace the real result or exception.
            runCatching { Files.deleteIfExists(initScript) }
        }
    }

    // Both forms pass the same Gradle arguments. -q keeps lifecycle logging out of the captured
    // text. help is a light task, but projects are still configured, so the script's
    // projectsEvaluated hook fires. --no-daemon runs the build in a fresh process, and
    // --init-script injects the generated script.
    private fun buildCommand(projectDir: Path, wrapper: Wrapper, initScript: Path): List<String> {
        return when (wrapper.kind) {
            // Running the script through sh works even when gradlew lacks its execute permission.
            WrapperKind.Unix -> listOf(
                "sh",
                wrapper.path.toAbsolutePath().toString(),
                "-q",
                "help",
                "--no-daemon",
                "--init-script",
                initScript.toString(),
            )

            // cmd /c runs the batch file and then ends, so the process lifetime matches the Gradle
            // run.
            WrapperKind.Windows -> listOf(
                "cmd",
                "/c",
                wrapper.path.toAbsolutePath().toString(),
                "-q",
                "help",
                "--no-daemon",
                "--init-script",
                initScript.toString(),
            )
        }
    }

    // Takes the text between the marker lines once ANSI codes are removed. For example, output
    // 'noise', 'PRIMER_CLI_JSON_BEGIN', '[{...}]', 'PRIMER_CLI_JSON_END' on separate lines yields
    // '[{...}]' after trimming. Returns null when either marker is missing or when the end marker
    // comes first.
    private fun extractJsonPayload(stdout: String): String? {
        val cleaned = stripAnsi(stdout)
        val begin = cleaned.indexOf(BEGIN_MARKER)
        val end = cleaned.indexOf(END_MARKER)
        // Both indexes are first occurrences searched from the start of the text. An end marker
        // that appears before the first begin marker therefore gives null, even if a later pair
        // would match.
        if (begin < 0 || end < 0 || end <= begin) return null
        // Skipping the begin marker's length leaves only the content between the markers, and
        // trimming then drops the line breaks that println put around the JSON.
        val content = cleaned.substring(begin + BEGIN_MARKER.length, end)
        return content.trim()
    }

    // Example: an escape character followed by '[32m' in front of the begin marker is removed,
    // leaving the bare marker. Only sequences of an escape character, '[', digits or semicolons,
    // and one final letter are removed; other escape forms stay in the text.
    private fun stripAnsi(text: String): String {
        // Strip ANSI CSI sequences (e.g., color codes) so we can reliably find markers.
        val ansiCsi = Regex("\\u001b\\[[0-9;]*[A-Za-z]")
        return ansiCsi.replace(text, "")
    }

    private fun readAll(stream: InputStream): String {
        return BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { it.readText() }
    }

    /**
     * Reads stdout line-by-line (best-effort) and forwards each line to [onLine], while still
     * accumulating the full output for later parsing.
     */
    private fun readAllStreaming(stream: InputStream, onLine: ((String) -> Unit)?): String {
        // Allocate a larger buffer up-front to reduce StringBuilder resize/copy overhead.
        val sb = StringBuilder(64 * 1024)
        // Bytes are decoded as UTF-8 whatever the platform default charset is. use closes the
        // reader and the process stream when the loop ends or throws.
        BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { br ->
            while (true) {
                // readLine strips '\n', '\r' or '\r\n' terminators, so the accumulated text always
                // uses '\n' endings. A last line without a terminator still gets one appended.
                val line = br.readLine() ?: break
                // Preserve newlines so the full stream can be parsed like the non-streaming version.
                sb.append(line).append('\n')
                // Never let UI callback errors break inspection.
                runCatching { onLine?.invoke(line) }
            }
        }
        return sb.toString()
    }

    // Renders a Groovy init script whose projectsEvaluated hook builds one map per project and
    // prints the list as JSON between the two markers. The target is the requested module when it
    // exists. Otherwise it is the first project with the Android application plugin, then the
    // first with the library plugin, then the root. A missing module adds a 'module not found'
    // error to the root project's entry, listing up to ten Android module paths. Each probe is
    // guarded separately, so one failure leaves the other fields filled.
    private fun buildInitScript(resolveDeps: Boolean, module: String?, configuration: String?, variant: String?): String {
        // With resolveDeps false, the script skips the resolution block and resolved stays empty
        // for every project. With it true, only the target project is resolved; every other
        // project is added to results before any configuration is touched, so each project appears
        // once. candidateConfigurations keeps the full de-duplicated name list.
        // triedConfigurations records only the names that exist, are resolvable and were actually
        // attempted.
        val resolveDepsFlag = if (resolveDeps) "true" else "false"

        // Each of these becomes a literal in the script header. TARGET_MODULE is looked up as a
        // project path, while TARGET_CONFIGURATION and TARGET_VARIANT are used as configuration
        // names. A blank argument becomes null, and the script then falls back to its defaults.
        val moduleExpr = groovyStringOrNull(module)
        // When a configuration is given, only that name is tried. Otherwise, for variant 'demo'
        // the order is demoCompileClasspath, demoRuntimeClasspath, debugCompileClasspath,
        // releaseCompileClasspath, compileClasspath, runtimeClasspath, then other non-test compile
        // classpaths sorted by name. The loop stops at the first configuration that yields primer,
        // the spatial BOM, spatial core, a Compose BOM or a Compose version, and
        // resolved.configuration names the last one tried. Up to five lenient failures per
        // configuration go into errors.
        val configExpr = groovyStringOrNull(configuration)
        // Without a Compose BOM, composeRuntime is the version seen on the most androidx.compose*
        // components. For example, counts of 1.5.0 three times and 1.4.3 once give 1.5.0, plus an
        // error listing both. On a tie the first version counted wins, since only a strictly
        // greater count replaces the best. A Compose BOM sets composeRuntime directly, and a
        // resolved spatial core version fills spatialBom when no BOM was seen.
        val variantExpr = groovyStringOrNull(variant)

        // Per-project extraction is wrapped in try/catch so the whole inspection does not fail if
        // some project does not have a specific plugin/extension.
        return """
            import groovy.json.JsonOutput
            import org.gradle.api.artifacts.VersionCatalogsExtension

            def RESOLVE_DEPS = $resolveDepsFlag
            def TARGET_MODULE = $moduleExpr
            def TARGET_CONFIGURATION = $configExpr
            def TARGET_VARIANT = $variantExpr

            gradle.projectsEvaluated {
              def results = []
              def targetPath = null
              def requestedModuleMissing = null

              def chooseDefaultTarget = { ->
                try {
                  def app = rootProject.allprojects.find { it.plugins.hasPlugin('com.android.application') }
                  if (app != null) return app.path
                  def lib = rootProject.allprojects.find { it.plugins.hasPlugin('com.android.library') }
                  if (lib != null) return lib.path
                } catch (Throwable ignore) {}
                return rootProject.path
              }

              try {
                if (TARGET_MODULE != null) {
                  def mp = null
                  try { mp = rootProject.findProject(TARGET_MODULE) } catch (Throwable ignore) {}
                  if (mp != null) {
                    targetPath = mp.path
                  } else {
                    requestedModuleMissing = TARGET_MODULE
                    // Fall back to a sensible Android module so resolveDeps can still work.
                    targetPath = chooseDefaultTarget()
                  }
                } else {
                  targetPath = chooseDefaultTarget()
                }
              } catch (Throwable ignore) {
                targetPath = rootProject.path
              }

              allprojects { p ->
                def r = [
                  path: p.path,
                  selected: (p.path == targetPath),
                  versions: [:],
                  primer: [:],
                  android: [:],
                  resolved: [:],
                  candidateConfigurations: [],
                  triedConfigurations: [],
                  errors: []
                ]

                // If user requested a module that does not exist, report candidates.
                if (requestedModuleMissing != null && p.path == rootProject.path) {
                  try {
                    def androidModules = rootProject.allprojects
                      .findAll { it.plugins.hasPlugin('com.android.application') || it.plugins.hasPlugin('com.android.library') }
                      .collect { it.path }
                      .unique()
                    def cand = androidModules.take(10).join(', ')
                    if (cand != null && cand.trim().length() > 0) {
                      r.errors << ('requestedModule: module not found: ' + requestedModuleMissing + '; candidates: ' + cand)
                    } else {
                      r.errors << ('requestedModule: module not found: ' + requestedModuleMissing)
                    }
                  } catch (Throwable t) {
                    r.errors << ('requestedModule: module not found: ' + requestedModuleMissing)
                  }
                }

                // Common Gradle properties (e.g., gradle.properties)
                try {
                  def pv = p.findProperty('primerVersion')
                  if (pv != null) r.primer.primerVersionProperty = String.valueOf(pv)
                } catch (Throwable ignore) {}
                try {
                  def sv = p.findProperty('spatialSDKVersion')
                  if (sv != null) r.primer.spatialSDKVersionProperty = String.valueOf(sv)
                } catch (Throwable ignore) {}
                try {
                  def sv2 = p.findProperty('spatialSdkVersion')
                  if (sv2 != null && r.primer.spatialSDKVersionProperty == null) r.primer.spatialSDKVersionProperty = String.valueOf(sv2)
                } catch (Throwable ignore) {}
                try {
                  def kv = p.findProperty('kotlinVersion')
                  if (kv != null) r.versions.kotlinProperty = String.valueOf(kv)
                } catch (Throwable ignore) {}
                try {
                  def cv = p.findProperty('composeCompilerVersion')
                  if (cv != null) r.android.composeCompilerProperty = String.valueOf(cv)
                } catch (Throwable ignore) {}

                // Extra properties (build.gradle ext / extra properties extension)
                try {
                  if (p.ext != null) {
                    try {
                      if (p.ext.has('primerVersion')) r.primer.primerVersionExt = String.valueOf(p.ext.get('primerVersion'))
                    } catch (Throwable ignore) {}
                    try {
                      if (p.ext.has('spatialSDKVersion')) r.primer.spatialSDKVersionExt = String.valueOf(p.ext.get('spatialSDKVersion'))
                    } catch (Throwable ignore) {}
                    try {
                      if (p.ext.has('spatialSdkVersion') && r.primer.spatialSDKVersionExt == null) r.primer.spatialSDKVersionExt = String.valueOf(p.ext.get('spatialSdkVersion'))
                    } catch (Throwable ignore) {}
                    try {
                      if (p.ext.has('kotlinVersion')) r.versions.kotlinExt = String.valueOf(p.ext.get('kotlinVersion'))
                    } catch (Throwable ignore) {}
                    try {
                      if (p.ext.has('composeCompilerVersion')) r.android.composeCompilerExt = String.valueOf(p.ext.get('composeCompilerVersion'))
                    } catch (Throwable ignore) {}
                  }
                } catch (Throwable ignore) {}

                // Version catalog (libs.versions.toml)
                try {
                  def catalogs = p.extensions.findByType(VersionCatalogsExtension)
                  if (catalogs != null) {
                    def names = []
                    try { names = catalogs.catalogNames?.toList() ?: [] } catch (Throwable ignore) {}
                    if (!names.isEmpty()) {
                      def catalogName = names.contains('libs') ? 'libs' : names[0]
                      def libs = catalogs.named(catalogName)
                      ['kotlin', 'spatialBom', 'agp', 'composeBom', 'composeCompiler', 'composeCompilerVersion'].each { k ->
                        try {
                          def v = libs.findVersion(k)
                          if (v.present) r.versions[k] = v.get().requiredVersion
                        } catch (Throwable ignore) {}
                      }
                    }
                  }
                } catch (Throwable t) {
                  r.errors << ('versionCatalog: ' + t.getClass().getName() + ': ' + t.getMessage())
                }

                // Kotlin compiler/plugin version (best-effort)
                try {
                  def hasKotlin = p.plugins.hasPlugin('org.jetbrains.kotlin.android') ||
                                  p.plugins.hasPlugin('org.jetbrains.kotlin.jvm') ||
                                  p.plugins.hasPlugin('org.jetbrains.kotlin.multiplatform') ||
                                  p.plugins.hasPlugin('kotlin-android') ||
                                  p.plugins.hasPlugin('kotlin') ||
                                  p.plugins.hasPlugin('kotlin-platform-jvm') ||
                                  p.plugins.hasPlugin('kotlin-multiplatform') ||
                                  p.plugins.any { it != null && it.getClass().getName().startsWith('org.jetbrains.kotlin') }
                  if (hasKotlin) {
                    try { r.versions.kotlinCompiler = org.jetbrains.kotlin.config.KotlinCompilerVersion.VERSION } catch (Throwable ignore) {}

                    // Kotlin Gradle plugin version (preferred when available)
                    try {
                      def kpv = null
                      p.plugins.each { pl ->
                        try {
                          if (pl != null && pl.hasProperty('kotlinPluginVersion')) {
                            def v = pl.kotlinPluginVersion
                            if (v != null) kpv = String.valueOf(v)
                          }
                        } catch (Throwable ignore2) {}
                      }
                    if (kpv != null) r.versions.kotlinPlugin = kpv
                    } catch (Throwable ignore3) {}
                  }
                } catch (Throwable t) {
                  r.errors << ('kotlin: ' + t.getClass().getName() + ': ' + t.getMessage())
                }

                // Kotlin Gradle plugin version from buildscript classpath (works for both buildscript{} and some plugin setups)
                try {
                  def cp = null
                  try { cp = p.buildscript?.configurations?.findByName('classpath') } catch (Throwable ignore) {}
                  if (cp != null && cp.canBeResolved) {
                    def view = cp.incoming.artifactView { v -> v.lenient = true }.artifacts
                    def arts = []
                    try { arts = view.artifacts?.toList() ?: [] } catch (Throwable ignore) {}
                    arts.each { ar ->
                      try {
                        def cid = ar.id?.componentIdentifier
                        if (cid != null && cid.getClass().getName().endsWith('ModuleComponentIdentifier')) {
                          if (cid.group == 'org.jetbrains.kotlin' && cid.module == 'kotlin-gradle-plugin') {
                            def v = String.valueOf(cid.version)
                            if (v != null && v.trim().length() > 0) {
                              r.versions.kotlinGradlePlugin = v
                              if (r.versions.kotlin == null) r.versions.kotlin = v
                            }
                          }
                        }
                      } catch (Throwable ignore2) {}
                    }
                  }
                } catch (Throwable t) {
                  r.errors << ('kotlinClasspath: ' + t.getClass().getName() + ': ' + t.getMessage())
                }

                // AGP version (best-effort)
                try {
                  if (p.plugins.hasPlugin('com.android.application') || p.plugins.hasPlugin('com.android.library')) {
                    try {
                      r.versions.agpRuntime = com.android.Version.ANDROID_GRADLE_PLUGIN_VERSION
                    } catch (Throwable ignore) {
                      try { r.versions.agpRuntime = com.android.builder.model.Version.ANDROID_GRADLE_PLUGIN_VERSION } catch (Throwable ignore2) {}
                    }
                  }
                } catch (Throwable t) {
                  r.errors << ('agp: ' + t.getClass().getName() + ': ' + t.getMessage())
                }

                // Primer Gradle plugin extension (if applied)
                try {
                  def ext = p.extensions.findByName('primer')
                  if (ext != null) {
                    if (ext.hasProperty('primerVersion')) r.primer.primerVersion = String.valueOf(ext.primerVersion)
                    if (ext.hasProperty('spatialSDKVersion')) r.primer.spatialSDKVersion = String.valueOf(ext.spatialSDKVersion)
                    if (ext.hasProperty('editorModules')) r.primer.editorModules = String.valueOf(ext.editorModules)
                  }
                } catch (Throwable t) {
                  r.errors << ('primerExt: ' + t.getClass().getName() + ': ' + t.getMessage())
                }

                // Android compose compiler version (if available)
                try {
                  def android = p.extensions.findByName('android')
                  if (android != null && android.hasProperty('composeOptions')) {
                    def co = android.composeOptions
                    if (co != null && co.hasProperty('kotlinCompilerExtensionVersion')) {
                      def v = co.kotlinCompilerExtensionVersion
                      if (v != null) r.android.composeCompilerVersion = String.valueOf(v)
                    }
                  }
                } catch (Throwable t) {
                  r.errors << ('android: ' + t.getClass().getName() + ': ' + t.getMessage())
                }

                // Compose compiler plugin artifact version (best-effort)
                try {
                  def cfgs = p.configurations.findAll { c ->
                    try {
                      if (!c.canBeResolved) return false
                      def n = c.name.toLowerCase()
                      return n.contains('kotlincompilerplugin') || n.contains('compilerpluginclasspath')
                    } catch (Throwable ignore) {
                      return false
                    }
                  }.sort { it.name }

                  cfgs.take(5).each { cfg ->
                    try {
                      def view = cfg.incoming.artifactView { v -> v.lenient = true }.artifacts
                      def arts = []
                      try { arts = view.artifacts?.toList() ?: [] } catch (Throwable ignore2) {}
                      arts.each { ar ->
                        try {
                          def cid = ar.id?.componentIdentifier
                          if (cid != null && cid.getClass().getName().endsWith('ModuleComponentIdentifier')) {
                            def g = cid.group
                            def m = cid.module
                            def v = String.valueOf(cid.version)
                            if (v == null || v.trim().length() == 0) return
                            if ((g == 'androidx.compose.compiler' && m == 'compiler') ||
                                (g == 'org.jetbrains.compose.compiler' && m == 'compiler') ||
                                (g == 'org.jetbrains.kotlin' && m == 'compose-compiler-gradle-plugin')) {
                              if (r.android.composeCompilerResolved == null) r.android.composeCompilerResolved = v
                            }
                          }
                        } catch (Throwable ignore3) {}
                      }
                    } catch (Throwable ignore4) {}
                  }
                } catch (Throwable t) {
                  r.errors << ('composeCompiler: ' + t.getClass().getName() + ': ' + t.getMessage())
                }

                // Optionally resolve one compile classpath configuration to confirm resolved versions
                if (RESOLVE_DEPS) {
                  try {
                    if (p.path != targetPath) {
                      // Only resolve dependencies on one target module to avoid expensive/fragile resolution across all modules.
                      results << r
                      return
                    }

                    def allConfigs = p.configurations.findAll { c -> c.canBeResolved }

                    def names = []
                    if (TARGET_CONFIGURATION != null) {
                      names << TARGET_CONFIGURATION
                    } else {
                      if (TARGET_VARIANT != null) {
                        def v = TARGET_VARIANT
                        names << (v + 'CompileClasspath')
                        names << (v + 'RuntimeClasspath')
                      }
                      names.addAll(['debugCompileClasspath', 'releaseCompileClasspath', 'compileClasspath', 'runtimeClasspath'])
                      // Add any other resolvable compile classpaths as fallback.
                      names.addAll(allConfigs.findAll { c ->
                        def n = c.name.toLowerCase()
                        n.contains('compileclasspath') && !n.contains('test')
                      }.collect { it.name }.sort())
                    }

                    // De-duplicate while preserving order.
                    def seen = new LinkedHashSet()
                    def candidateNames = []
                    names.each { n ->
                      if (n != null && String.valueOf(n).trim().length() > 0 && !seen.contains(String.valueOf(n))) {
                        seen.add(String.valueOf(n))
                        candidateNames << String.valueOf(n)
                      }
                    }
                    r.candidateConfigurations = candidateNames

                    def candidates = candidateNames.collect { p.configurations.findByName(it) }.findAll { it != null && it.canBeResolved }

                    def lastFailure = null
                    for (cfg in candidates) {
                      try {
                        r.triedConfigurations << cfg.name
                        // Use a lenient artifact view so we can still capture partial results and detailed failures.
                        def view = cfg.incoming.artifactView { v -> v.lenient = true }.artifacts
                        def failures = []
                        try { failures = view.failures?.toList() ?: [] } catch (Throwable ignore) {}
                        if (!failures.isEmpty()) {
                          failures.take(5).each { f ->
                            try {
                              r.errors << ('resolveDepsFailure: ' + f.getClass().getName() + ': ' + String.valueOf(f.getMessage()))
                            } catch (Throwable ignore2) {
                              r.errors << ('resolveDepsFailure: ' + String.valueOf(f))
                            }
                          }
                        }

                        def arts = []
                        try { arts = view.artifacts?.toList() ?: [] } catch (Throwable ignore) {}
                        def foundAny = false
                        arts.each { ar ->
                          try {
                            def cid = ar.id?.componentIdentifier
                            if (cid != null && cid.getClass().getName().endsWith('ModuleComponentIdentifier')) {
                              def g = cid.group
                              def m = cid.module
                              def v = cid.version
                              if (g == 'com.cyvarel.spatial' && m == 'primer') {
                                r.resolved.primer = String.valueOf(v)
                                foundAny = true
                              }
                              if (g == 'com.cyvarel.spatial' && m == 'bom') {
                                r.resolved.spatialBom = String.valueOf(v)
                                foundAny = true
                              }
                            }
                          } catch (Throwable ignore3) {}
                        }

                        // Also check resolution result components for BOM (BOM might not appear as an artifact file).
                        try {
                          def comps = cfg.incoming.resolutionResult.allComponents
                          def composeVersions = [:]
                          def composeBom = null
                          def composeRuntimeArtifact = null
                          def spatialCore = null
                          comps.each { c ->
                            try {
                              def cid2 = c.id
                              if (cid2 != null && cid2.getClass().getName().endsWith('ModuleComponentIdentifier')) {
                                if (cid2.group == 'com.cyvarel.spatial' && cid2.module == 'bom') {
                                  def v2 = String.valueOf(cid2.version)
                                  if (v2 != null && v2.trim().length() > 0) {
                                    r.resolved.spatialBom = v2
                                    foundAny = true
                                  }
                                }

                                // Spatial SDK core (for projects that don't use the BOM directly)
                                if (cid2.group == 'com.cyvarel.spatial.core' && cid2.module == 'core') {
                                  def sv = String.valueOf(cid2.version)
                                  if (sv != null && sv.trim().length() > 0) {
                                    spatialCore = sv
                                  }
                                }

                                // Compose runtime / BOM detection
                                if (cid2.group == 'androidx.compose' && cid2.module == 'compose-bom') {
                                  def cv = String.valueOf(cid2.version)
                                  if (cv != null && cv.trim().length() > 0) {
                                    composeBom = cv
                                  }
                                }

                                if (cid2.group == 'androidx.compose.runtime' && cid2.module == 'runtime') {
                                  def rv = String.valueOf(cid2.version)
                                  if (rv != null && rv.trim().length() > 0) {
                                    composeRuntimeArtifact = rv
                                  }
                                }
                                if (cid2.group != null && String.valueOf(cid2.group).startsWith('androidx.compose')) {
                                  def gv = String.valueOf(cid2.version)
                                  if (gv != null && gv.trim().length() > 0) {
                                    def key = gv
                                    def cnt = composeVersions.containsKey(key) ? composeVersions[key] : 0
                                    composeVersions[key] = cnt + 1
                                  }
                                }
                              }
                            } catch (Throwable ignoreX) {}
                          }

                          if (spatialCore != null) {
                            r.resolved.spatialCore = spatialCore
                            // If BOM is not available, core can be used as the SDK version signal.
                            if (r.resolved.spatialBom == null) r.resolved.spatialBom = spatialCore
                            foundAny = true
                          }

                          if (composeRuntimeArtifact != null) {
                            r.resolved.composeRuntimeArtifact = composeRuntimeArtifact
                          }

                          if (composeBom != null) {
                            r.resolved.composeBom = composeBom
                            // Treat BOM as a strong signal of runtime alignment.
                            if (r.resolved.composeRuntime == null) r.resolved.composeRuntime = composeBom
                            foundAny = true
                          } else if (!composeVersions.isEmpty()) {
                            // If there is no BOM, pick the most frequent compose version across resolved components.
                            def bestV = null
                            def bestC = -1
                            composeVersions.each { k, v ->
                              try {
                                def vv = (v instanceof Number) ? v.intValue() : Integer.parseInt(String.valueOf(v))
                                if (vv > bestC) { bestC = vv; bestV = String.valueOf(k) }
                              } catch (Throwable ignoreZ) {}
                            }
                            if (bestV != null) {
                              r.resolved.composeRuntime = bestV
                              foundAny = true
                              if (composeVersions.size() > 1) {
                                r.errors << ('composeRuntime: multiple androidx.compose* versions detected: ' + composeVersions.keySet().toList().take(10).join(', '))
                              }
                            }
                          }
                        } catch (Throwable ignoreY) {}

                        r.resolved.configuration = cfg.name

                        // Stop early once we confirmed at least one of the target coords.
                        if (foundAny) break
                      } catch (Throwable t) {
                        lastFailure = t
                      }
                    }
                    if (lastFailure != null && (r.resolved.primer == null && r.resolved.spatialBom == null)) {
                      r.errors << ('resolveDeps: ' + lastFailure.getClass().getName() + ': ' + lastFailure.getMessage())
                    }

                    if (candidates.isEmpty()) {
                      r.errors << ('resolveDeps: no resolvable configuration matched. module=' + p.path + ', configuration=' + String.valueOf(TARGET_CONFIGURATION) + ', variant=' + String.valueOf(TARGET_VARIANT))
                    }
                  } catch (Throwable t) {
                    r.errors << ('resolveDeps: ' + t.getClass().getName() + ': ' + t.getMessage())
                  }
                }

                results << r
              }

              println('$BEGIN_MARKER')
              println(JsonOutput.toJson(results))
              println('$END_MARKER')
            }
        """.trimIndent() + "\n"
    }

    // Produces a single-quoted Groovy string literal, or `null` for a null/blank value.
    private fun groovyStringOrNull(value: String?): String {
        // Trimming first means ' :app ' is emitted as ':app', and a value of only spaces counts as
        // absent.
        val v = value?.trim()
        // Returns the bare Groovy keyword null, which the script tests with != null to pick its
        // defaults.
        if (v.isNullOrEmpty()) return "null"

        // Escape only what's needed for a single-quoted Groovy string.
        val escaped = v
            .replace("\\", "\\\\")
            .replace("'", "\\'")

        // For input a\b'c, the backslash is doubled before quotes are escaped, giving 'a\\b\'c'.
        // Doing the two replacements in the other order would also double the backslash added for
        // the quote.
        return "'$escaped'"
    }

    // Pairs the launcher script's path with how it must be started; buildCommand uses the kind to
    // pick the command shape.
    private data class Wrapper(
        val kind: WrapperKind,
        val path: Path,
    )

    private enum class WrapperKind { Unix, Windows }

    // Looks only directly inside projectDir, never in parent directories. On Linux with both
    // scripts present, gradlew wins. On Windows with both present, gradlew.bat wins. With neither
    // present, the result is null and inspect returns exit code 2.
    private fun findGradleWrapper(projectDir: Path): Wrapper? {
        val unix = projectDir.resolve("gradlew")
        // On Windows, gradlew.bat is preferred when the project ships it
        val isWindows = System.getProperty("os.name").lowercase().contains("win")
        if (Files.exists(unix) && Files.isRegularFile(unix) && !(isWindows && Files.isRegularFile(projectDir.resolve("gradlew.bat")))) {
            return Wrapper(kind = WrapperKind.Unix, path = unix)
        }
        // Reached on any OS when gradlew is absent or not a regular file, and on Windows when both
        // scripts exist.
        val win = projectDir.resolve("gradlew.bat")
        if (Files.exists(win) && Files.isRegularFile(win)) {
            return Wrapper(kind = WrapperKind.Windows, path = win)
        }
        return null
    }

    // The markers are interpolated into the generated script's println calls and also searched for
    // in its output, so changing a value here changes both sides together.
    private companion object {
        const val BEGIN_MARKER = "PRIMER_CLI_JSON_BEGIN"
        const val END_MARKER = "PRIMER_CLI_JSON_END"
    }
}
