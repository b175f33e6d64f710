/*
 * Works out which Kotlin, SDK, primer and Compose runtime versions a Gradle project uses, compares
 * them with the versions recommended by the compatibility table, and returns a DoctorReport with
 * findings and an exit code. Detection runs in order: a regex scan of build files and the version
 * catalog, then an optional Gradle inspect, then an optional dependency-resolving Gradle run. Each
 * Gradle result is merged field by field over what was already found, with Gradle values taking
 * priority. The merged result feeds the resolver and the mismatch checks, and an
 * application-structure inspection adds its findings last. Inside run, the shared state is the
 * findings list, the detected var and the lastResolve var.
 */
package com.cyvarel.spatial.primer.cli.doctor

import com.cyvarel.spatial.primer.cli.metadata.MetadataLoader
import com.cyvarel.spatial.primer.cli.metadata.ResolveInput
import com.cyvarel.spatial.primer.cli.metadata.VersionResolver
import com.cyvarel.spatial.primer.cli.model.SdkDependenciesFile
import com.cyvarel.spatial.primer.cli.output.DetectedVersions
import com.cyvarel.spatial.primer.cli.output.DoctorReport
import com.cyvarel.spatial.primer.cli.output.Finding
import com.cyvarel.spatial.primer.cli.output.Severity
import com.cyvarel.spatial.primer.cli.output.VersionEvidence
import org.tomlj.Toml
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText
import kotlin.streams.asSequence

/**
 * Doctor core engine.
 *
 * Versions are detected by offline scanning first. When that is not enough (or when requested),
 * the target project's Gradle wrapper is invoked: first a quick inspect without dependency
 * resolution, then, if versions are still missing, a dependency-resolving pass.
 */
class DoctorEngine(
    private val metadataLoader: MetadataLoader,
    private val sdkDeps: SdkDependenciesFile? = null,
) {
    /**
     * Runs the doctor flow and returns a structured report.
     *
     * @param projectPath A Gradle project root directory (e.g. `/path/to/project`).
     * @param strict When true, treat mismatches as blocking (exit code 1).
     * @param mode [DoctorMode.OfflineOnly] never runs Gradle, [DoctorMode.GradleOnly] skips the offline scan,
     *   [DoctorMode.Auto] runs Gradle only when the offline scan is incomplete.
     */
    fun run(
        projectPath: Path,
        strict: Boolean,
        mode: DoctorMode = DoctorMode.Auto,
        gradleModule: String? = null,
        gradleVariant: String? = null,
        progress: (String) -> Unit = {},
        tailStart: () -> Unit = {},
        tailUpdate: (String) -> Unit = {},
        tailEnd: () -> Unit = {},
    ): DoctorReport {
        // The compatibility table is loaded once, before any scanning, and is used only later by
        // the resolver.
        val compatibility = metadataLoader.loadCompatibility(null)
        // Findings are appended in the order the checks run, so the report lists detection notes
        // first, then version mismatches, then structure issues.
        val findings = mutableListOf<Finding>()

        // ===== Phase 1: offline-first scan =====
        progress("[doctor] Phase 1: offline scan")
        // In GradleOnly mode the offline scan is skipped and detection starts from an empty
        // DetectedVersions, so every field must come from the Gradle passes.
        val offline = if (mode == DoctorMode.GradleOnly) DetectedVersions() else detectVersions(projectPath)
        progress("[doctor] Offline detected: ${formatDetectedSummary(offline)}")
        // detected is reassigned after each Gradle pass and, once the Gradle passes are done,
        // holds the merged result used by all later checks.
        var detected = offline

        // Auto runs Gradle only when isComplete finds one of the four required fields missing.
        // Compose compiler and the spatial-tools fields never trigger a Gradle run.
        val shouldTryGradle = when (mode) {
            DoctorMode.OfflineOnly -> false
            DoctorMode.GradleOnly -> true
            DoctorMode.Auto -> !isComplete(offline)
        }

        // OfflineOnly always sets shouldTryGradle to false, so this block runs in exactly that
        // mode. Auto mode with complete offline data adds no finding here.
        if (!shouldTryGradle && mode == DoctorMode.OfflineOnly) {
            val missing = missingFields(detected)
            if (missing.isNotEmpty()) {
                progress("[doctor] Offline incomplete; missing: ${missing.joinToString(", ")}")
                findings += Finding(
                    severity = Severity.INFO,
                    message = "Offline mode could not detect all versions.",
                    suggestion =
                        buildString {
                            // missingFields yields names in a fixed order (kotlin, composeRuntime,
                            // spatialSdk, primer), so the message reads, for example, "Missing
                            // fields: kotlin, primer."
                            append("Missing fields: ").append(missing.joinToString(", ")).append(".\n")
                            append("Suggestion: re-run with --full to let the CLI invoke the target project's Gradle wrapper and resolve versions.\n")
                            // The example command reuses the normalized absolute project path and
                            // repeats any non-blank module or variant the user passed, e.g. "--dir
                            // /work/app --full --module :app --variant debug".
                            append("Example: primer-cli doctor --dir ").append(projectPath.toAbsolutePath().normalize()).append(" --full")
                            if (!gradleModule.isNullOrBlank()) append(" --module ").append(gradleModule)
                            if (!gradleVariant.isNullOrBlank()) append(" --variant ").append(gradleVariant)
                        },
                )
            }
        }

        // Holds only the dependency-resolving result from phase 3. It stays null when phase 3 is
        // skipped, and in that case the missing-fields finding below leaves out Gradle errors and
        // hints.
        var lastResolve: GradleInspector.Result? = null
        // Only Auto mode with incomplete offline data and GradleOnly mode reach the Gradle passes
        // and the missing-fields reporting inside this block.
        if (shouldTryGradle) {
            // ===== Phase 2: fast Gradle inspect (no dependency resolution) =====
            progress("[doctor] Phase 2: Gradle inspect (no dependency resolution)")
            // tailStart and tailEnd bracket each Gradle run, so a caller can show the streamed
            // lines passed to tailUpdate only while Gradle is running.
            tailStart()
            // The second argument is false here, which the phase comment above describes as
            // skipping dependency resolution. Phase 3 makes the same call with true.
            val inspectResult =
                GradleInspector().inspect(
                    projectPath,
                    false,
                    gradleModule,
                    null,
                    gradleVariant,
                    tailUpdate,
                )
            tailEnd()
            // Used only for the progress line. "(unknown)" is shown when no returned project is
            // marked selected.
            val inspectModule = inspectResult.projects.firstOrNull { it.selected }?.path ?: "(unknown)"
            progress("[doctor] Gradle inspect done (exit=${inspectResult.exitCode}, selectedModule=$inspectModule)")

            // detectFromGradle returns null when Gradle returned no projects or no usable value.
            // In that case detected keeps the offline values unchanged.
            val inspectDetected = detectFromGradle(projectPath, inspectResult)
            if (inspectDetected != null) {
                // Gradle values win field by field. Offline values survive only where the inspect
                // pass found nothing.
                detected = mergeDetected(primary = inspectDetected, fallback = detected)
                progress("[doctor] After Gradle inspect: ${formatDetectedSummary(detected)}")
            }

            // ===== Phase 3: deep resolve (only if still incomplete or explicitly Gradle-only) =====
            if (mode == DoctorMode.GradleOnly || !isComplete(detected)) {
                // This pass runs when GradleOnly mode was requested or when the inspect merge
                // still fails isComplete.
                progress("[doctor] Phase 3: Gradle resolve dependencies (may take a while)")
                tailStart()
                val resolveResult =
                    GradleInspector().inspect(
                        projectPath,
                        true,
                        gradleModule,
                        null,
                        gradleVariant,
                        tailUpdate,
                    )
                tailEnd()
                // Kept so the missing-fields finding below can list this run's errors and
                // stdout-based hints.
                lastResolve = resolveResult
                val resolveModule = resolveResult.projects.firstOrNull { it.selected }?.path ?: "(unknown)"
                // The configurations tried for the selected module appear in the progress line
                // only when the list is non-empty.
                val triedCfg = resolveResult.projects.firstOrNull { it.selected }?.triedConfigurations?.joinToString(", ") ?: ""
                progress(
                    "[doctor] Gradle resolve done (exit=${resolveResult.exitCode}, selectedModule=$resolveModule" +
                        (if (triedCfg.isNotBlank()) ", configs=$triedCfg" else "") +
                        ")",
                )

                val resolveDetected = detectFromGradle(projectPath, resolveResult)
                if (resolveDetected != null) {
                    // The resolve result is merged over inspect plus offline, so a field it
                    // reports replaces any earlier value.
                    detected = mergeDetected(primary = resolveDetected, fallback = detected)
                    progress("[doctor] After Gradle resolve: ${formatDetectedSummary(detected)}")
                }

                // This finding is added only when both Gradle passes produced nothing usable. When
                // phase 3 is skipped, this check is never reached, because a useful inspect result
                // is what made phase 3 unnecessary.
                if (inspectDetected == null && resolveDetected == null) {
                    findings +=
                        Finding(
                            severity = Severity.INFO,
                            message = "Gradle inspection did not return usable version data; using offline scanning only.",
                            suggestion = buildGradleFailureHint(resolveResult, projectPath),
                        )
                }
            }

            // Because the offline scan was skipped in this mode, equality with an empty
            // DetectedVersions means that neither Gradle pass contributed any field.
            if (mode == DoctorMode.GradleOnly && detected == DetectedVersions()) {
                findings += Finding(
                    severity = Severity.INFO,
                    message = "Gradle-only mode did not produce usable version data.",
                    suggestion = "Suggestion: try without --gradle-only (allow offline fallback), or set PRIMER_CLI_GRADLE_DUMP_DIR to debug Gradle output.",
                )
            }

            // This is checked after every Gradle pass has been merged, so it reports only what
            // offline scanning and Gradle together could not find.
            val missing = missingFields(detected)
            if (missing.isNotEmpty()) {
                progress("[doctor] Still missing after full mode: ${missing.joinToString(", ")}")

                // The keys tested here must match the names produced by missingFields exactly. A
                // renamed field there would silently drop its hint.
                val hints =
                    buildList {
                        // Each missing field adds at most one hint, in the same order as
                        // missingFields, e.g. missing kotlin and primer give two suggestion lines.
                        if ("kotlin" in missing) {
                            add("Declare versions.kotlin in gradle/libs.versions.toml (recommended), or define a kotlinVersion property/extra in your build scripts.")
                        }
                        if ("spatialSdk" in missing) {
                            add("Declare versions.spatialBom in gradle/libs.versions.toml, or define spatialSDKVersion via the primer extension / property.")
                        }
                        if ("primer" in missing) {
                            add("Declare primerVersion via the primer extension / property, or add com.cyvarel.spatial:primer:<version> explicitly.")
                        }
                        if ("composeRuntime" in missing) {
                            add("Add androidx.compose:compose-bom (recommended) or an explicit androidx.compose.runtime:runtime dependency so the runtime version can be detected.")
                        }
                    }

                findings +=
                    Finding(
                        severity = Severity.INFO,
                        message = "Some versions could not be detected automatically.",
                        suggestion =
                            buildString {
                                append("Missing fields: ").append(missing.joinToString(", ")).append(".\n")
                                append("Note: detected values come from offline scanning or Gradle runtime inspection. ")
                                append("Recommended values come from the compatibility table.")
                                if (hints.isNotEmpty()) {
                                    append("\n\nSuggestions:\n")
                                    // distinct guards against a repeated hint string, then each
                                    // hint becomes one "- " bullet line.
                                    hints.distinct().forEach { append("- ").append(it).append('\n') }
                                }

                                // Copying the var into a val lets it be smart-cast to non-null
                                // inside the buildString lambda.
                                val g = lastResolve
                                if (g != null) {
                                    // Errors from every returned project are trimmed, blank ones
                                    // dropped, duplicates removed, and at most the first five
                                    // kept.
                                    val errors =
                                        g.projects
                                            .flatMap { project -> project.errors }
                                            .map { it.trim() }
                                            .filter { it.isNotEmpty() }
                                            .distinct()
                                            .take(5)
                                    if (errors.isNotEmpty()) {
                                        append("\n\nGradle resolve errors:\n")
                                        errors.forEach { append("- ").append(it).append('\n') }
                                    }

                                    // These hints come from pattern checks on the raw Gradle
                                    // stdout of the resolve run, capped at five after
                                    // de-duplication.
                                    val targeted = buildTargetedGradleSuggestions(g.rawStdout)
                                    if (targeted.isNotEmpty()) {
                                        append("\nHints:\n")
                                        targeted.distinct().take(5).forEach { s ->
                                            append("- ").append(s).append('\n')
                                        }
                                    }
                                }
                            }.trimEnd(),
                    )
            }
        }

        // ===== Compare + report =====
        val recommended = resolver.resolve(
            input = ResolveInput(
                primerVersion = detected.primerVersion?.value,
                sdkVersion = detected.spatialSdkVersion?.value,
            ),
            compatibility = compatibility,
        ).resolved

        // The same severity is used for every version mismatch below. With strict set, every
        // mismatch becomes an ERROR and therefore forces exit code 1.
        val severityForMismatch = if (strict) Severity.ERROR else Severity.WARN

        // The comparison is exact string equality, so "1.9.20" against a recommended "1.9.22" is a
        // mismatch with no ordering applied. The let block returns Unit rather than null, so the
        // run branch runs only when no Kotlin version was detected.
        detected.kotlinVersion?.let { k ->
            if (k.value != recommended.kotlinVersion) {
                // For catalog evidence, suggestTomlOrManual points at the catalog line. For
                // evidence from other build files or Gradle, it offers both the catalog and the
                // detected location.
                findings += Finding(
                    severity = severityForMismatch,
                    message = "Kotlin version mismatch: detected ${k.value}, recommended ${recommended.kotlinVersion}",
                    suggestion = suggestTomlOrManual(k, "kotlin", recommended.kotlinVersion),
                )
            }
        } ?: run {
            // A missing Kotlin version produces an INFO finding, which does not on its own change
            // the exit code.
            findings += Finding(
                severity = Severity.INFO,
                message = "Kotlin version not detected (recommend declaring versions.kotlin in gradle/libs.versions.toml)",
            )
        }

        // The SDK check follows the Kotlin pattern: a mismatch gets a catalog-aware suggestion
        // under the "spatialBom" key, and absence gets an INFO finding.
        detected.spatialSdkVersion?.let { sdk ->
            if (sdk.value != recommended.spatialSDKVersion) {
                findings += Finding(
                    severity = severityForMismatch,
                    message = "Spatial SDK (BOM) version mismatch: detected ${sdk.value}, recommended ${recommended.spatialSDKVersion}",
                    suggestion = suggestTomlOrManual(sdk, "spatialBom", recommended.spatialSDKVersion),
                )
            }
        } ?: run {
            findings += Finding(
                severity = Severity.INFO,
                message = "Spatial SDK (BOM) version not detected (recommend declaring versions.spatialBom in gradle/libs.versions.toml)",
            )
        }

        // Unlike the other fields, an undetected primer version adds no finding here. It is
        // reported only through the missing-field messages above.
        detected.primerVersion?.let { primer ->
            if (primer.value != recommended.primerVersion) {
                findings += Finding(
                    severity = severityForMismatch,
                    message = "Primer version mismatch: detected ${primer.value}, recommended ${recommended.primerVersion}",
                    suggestion = "Suggestion: update Primer version near ${primer.file}:${primer.line} to ${recommended.primerVersion}.",
                )
            }
        }

        // Prefer the explicit runtime artifact, fall back to the general compose runtime evidence.
        val detectedCompose = detected.composeRuntimeArtifactVersion ?: detected.composeRuntimeVersion
        // Same let-or-run pattern as Kotlin. Mismatch or absence is judged on the preferred
        // compose evidence chosen just above.
        detectedCompose?.let { compose ->
            if (compose.value != recommended.composeRuntimeVersion) {
                findings += Finding(
                    severity = severityForMismatch,
                    message = "Compose runtime version mismatch: detected ${compose.value}, recommended ${recommended.composeRuntimeVersion}",
                    suggestion = "Suggestion: update androidx.compose:compose-bom / androidx.compose.runtime:runtime near ${compose.file}:${compose.line} to ${recommended.composeRuntimeVersion}.",
                )
            }
        } ?: run {
            findings += Finding(
                severity = Severity.INFO,
                message = "Compose runtime version not detected.",
            )
        }

        // Check spatial-tools alignment if sdkDeps is provided
        if (sdkDeps != null && detected.spatialSdkVersion != null) {
            // The per-SDK tool table is looked up by the recommended SDK version, not the detected
            // one, so the suggested tool versions match the SDK the user is told to use.
            val sdkSpecifics = sdkDeps.sdk[recommended.spatialSDKVersion]
            if (sdkSpecifics != null) {
                // Check Spatial Tools Plugin (Gradle Plugin version)
                val recommendedPlugin = sdkSpecifics.spatialToolsPluginVersion
                if (recommendedPlugin != null) {
                    // A plugin mismatch is reported only when both a recommended and a detected
                    // plugin version exist. An absent plugin adds no finding.
                    detected.spatialToolsPluginVersion?.let { detectedPlugin ->
                        if (detectedPlugin.value != recommendedPlugin) {
                            findings += Finding(
                                severity = severityForMismatch,
                                message = "Spatial Tools Plugin version mismatch: detected ${detectedPlugin.value}, recommended $recommendedPlugin",
                                suggestion = "Suggestion: update 'com.cyvarel.spatial.tools' plugin version near ${detectedPlugin.file}:${detectedPlugin.line} to $recommendedPlugin.",
                            )
                        }
                    }
                }

                // Check Spatial Tools DSL (Library/Extension version)
                val recommendedTools = sdkSpecifics.spatialToolsVersion
                if (recommendedTools != null) {
                    // The DSL version is compared the same way. When it is absent, the run branch
                    // below decides whether to add an INFO note.
                    detected.spatialToolsVersion?.let { detectedTools ->
                        if (detectedTools.value != recommendedTools) {
                            findings += Finding(
                                severity = severityForMismatch,
                                message = "Spatial Tools DSL version mismatch: detected ${detectedTools.value}, recommended $recommendedTools",
                                suggestion = "Suggestion: update 'spatialToolsVersion' near ${detectedTools.file}:${detectedTools.line} to \"$recommendedTools\".",
                            )
                        }
                    } ?: run {
                        // The missing-DSL note is added only when the plugin itself was detected,
                        // e.g. a project that applies the tools plugin but never sets
                        // spatialToolsVersion.
                        if (detected.spatialToolsPluginVersion != null) {
                             findings += Finding(
                                severity = Severity.INFO,
                                message = "spatialToolsVersion not detected (recommended: \"$recommendedTools\").",
                                suggestion = "Ensure you have 'spatial { spatialToolsVersion = \"$recommendedTools\" }' configured if you are using the spatial-tools plugin."
                            )
                        }
                    }
                }
            }
        }

        // ===== Phase 4: Application Structure Inspection =====
        progress("[doctor] Phase 4: Inspecting application structure")
        // The structure inspection runs in every mode, including OfflineOnly, after all version
        // checks.
        val structureFindings = ApplicationStructureInspector().inspect(projectPath)
        findings += structureFindings
        if (structureFindings.isNotEmpty()) {
            progress("[doctor] Application structure issues found: ${structureFindings.size}")
        }

        // Any WARN or ERROR finding counts here, including ones from the structure inspector, not
        // only version mismatches.
        val hasMismatch = findings.any { it.severity == Severity.ERROR || it.severity == Severity.WARN }
        // With strict set, any WARN or ERROR gives 1. Without strict, only an ERROR finding gives
        // 1. In the shown checks an ERROR arises only from strict mismatches, so in practice a
        // non-strict 1 comes from structure findings.
        val exitCode = when {
            strict && hasMismatch -> 1
            findings.any { it.severity == Severity.ERROR } -> 1
            else -> 0
        }

        // The report path is absolute and normalized, so relative inputs such as "." are shown as
        // a full path.
        return DoctorReport(
            projectPath = projectPath.toAbsolutePath().normalize().toString(),
            detected = detected,
            recommended = recommended,
            findings = findings,
            exitCode = exitCode,
        )
    }

    /**
     * Three-part numeric version with field-by-field ordering. For example, (1,9,22) compared with
     * (2,0,0) returns 1 - 2 = -1, so it sorts lower.
     */
    private data class SemVer3(val major: Int, val minor: Int, val patch: Int) : Comparable<SemVer3> {
        override fun compareTo(other: SemVer3): Int {
            if (major != other.major) return major - other.major
            if (minor != other.minor) return minor - other.minor
            return patch - other.patch
        }
    }

    // Parses "major[.minor[.patch]]" (separators '.', '-', '_'); missing or non-numeric minor/patch become 0.
    private fun parseSemVer3(value: String?): SemVer3? {
        // Null, empty or all-whitespace input returns null rather than a zero version.
        val v = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Splitting on '-' and '_' as well as '.' lets qualifiers fall into later parts.
        // "2.0.0-Beta1" becomes [2, 0, 0, Beta1], and only the first three parts are read, giving
        // (2,0,0).
        val parts = v.split('.', '-', '_')
        // A non-numeric major rejects the whole value, e.g. "abc" gives null. By contrast, "1.x"
        // still parses as (1,0,0).
        val major = parts.getOrNull(0)?.toIntOrNull() ?: return null
        val minor = parts.getOrNull(1)?.toIntOrNull() ?: 0
        val patch = parts.getOrNull(2)?.toIntOrNull() ?: 0
        return SemVer3(major, minor, patch)
    }

    /**
     * Returns true for any parsed version at or above 2.0.0, e.g. "2.0.0-RC1" parses to (2,0,0)
     * and is true. It returns false for "1.9.24" and for unparseable or null input.
     */
    private fun isKotlin2Plus(kotlinVersion: String?): Boolean {
        val kv = parseSemVer3(kotlinVersion) ?: return false
        return kv >= SemVer3(2, 0, 0)
    }

    /**
     * Removes ANSI escape sequences (ESC, '[', digits or semicolons, then a letter), so color
     * codes in Gradle output do not break the text searches below.
     */
    private fun stripAnsi(text: String): String = text.replace(Regex("\u001B\\[[0-9;]*[A-Za-z]"), "")

    /**
     * Builds a multi-line hint in this order: fixed guidance, the exit code when it is non-zero,
     * up to five project errors or a note that none were captured, a stdout excerpt, targeted
     * hints, and the project path. Trailing whitespace is trimmed.
     */
    private fun buildGradleFailureHint(gradle: GradleInspector.Result, projectPath: Path): String =
        buildString {
            append("Ensure the project can be configured with its Gradle wrapper. ")
            append("Offline mode is the default. Use --full to enable Gradle-based detection.\n")

            append("For multi-module projects, try --module :app (or your Android module path), or omit --module to auto-select an Android module. ")
            append("If dependency resolution fails, try --variant debug.\n")

            append("For debugging, set PRIMER_CLI_GRADLE_DUMP_DIR=/path/to/dir to capture the init script and Gradle stdout.\n")

            // Exit code 0 is left out, so a clean Gradle run that returned no usable data shows no
            // exit-code line.
            if (gradle.exitCode != 0) {
                append("Gradle exit code: ").append(gradle.exitCode).append(".\n")
            }

            val errors =
                gradle.projects
                    .flatMap { project -> project.errors }
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .distinct()
                    .take(5)

            if (errors.isNotEmpty()) {
                append("First errors:\n")
                errors.forEach { append("- ").append(it).append('\n') }
            } else {
                append("No error details were captured from init-script payload; using Gradle output excerpt.\n")
            }

            // The excerpt comes from raw stdout, so it is still useful when the init-script
            // payload carried no error details.
            val excerpt = extractGradleFailureExcerpt(gradle.rawStdout)
            if (!excerpt.isNullOrBlank()) {
                append("\nGradle output excerpt:\n")
                append(excerpt.trim()).append('\n')
            }

            val targeted = buildTargetedGradleSuggestions(gradle.rawStdout)
            if (targeted.isNotEmpty()) {
                append("\nHints:\n")
                targeted.distinct().take(5).forEach { append("- ").append(it).append('\n') }
            }

            append("Project: ").append(projectPath.toAbsolutePath().normalize()).append('\n')
            append("Wrapper required: gradlew/gradlew.bat must exist in the target project root.\n")
        }.trimEnd()

    /**
     * Scans a Gradle project (best-effort) and extracts version evidence via heuristics.
     */
    private fun detectVersions(projectPath: Path): DetectedVersions {
        // The version catalog is read only from this fixed location under the project root, not
        // from other catalog files.
        val toml = projectPath.resolve("gradle/libs.versions.toml")
        val kotlinFromToml = if (toml.exists()) {
            // Catalog evidence is the first choice for Kotlin. readTomlVersion returns null on
            // parse errors, when there is no versions table, or when the key is missing.
            readTomlVersion(toml, "kotlin")
        } else {
            null
        }

        val spatialBomFromToml = if (toml.exists()) {
            // The "spatialBom" key is tried first and "bom" second, so a catalog with both uses
            // spatialBom.
            readTomlVersion(toml, "spatialBom") ?: readTomlVersion(toml, "bom")
        } else {
            null
        }

        // Offline scan: include common build entrypoints + gradle.properties for extension/property usage.
        val scanFiles = offlineFilesUnder(projectPath)

        // Anchored per line with MULTILINE, so a match must start the line. The value runs up to
        // the first '#' or whitespace, e.g. "kotlin.version=1.9.22 # pinned" yields 1.9.22.
        val kotlinFromProperties = findFirstEvidence(
            scanFiles,
            Regex("^[ \\t]*(kotlinVersion|kotlin\\.version|kotlin_version)\\s*=\\s*([^#\\s]+)", RegexOption.MULTILINE),
            groupIndex = 2,
        )
        // Matches the Kotlin DSL plugin forms, either the kotlin("jvm") shorthand or the full
        // plugin id, followed by a quoted version. The shorthand is tried across all files before
        // the full-id form.
        val kotlinFromPluginsKts = findFirstEvidence(
            scanFiles,
            Regex("kotlin\\(\\s*\"(android|jvm|multiplatform)\"\\s*\\)\\s*version\\s*\"([^\"]+)\""),
            groupIndex = 2,
        ) ?: findFirstEvidence(
            scanFiles,
            Regex("id\\(\\s*\"org\\.jetbrains\\.kotlin\\.(android|jvm|multiplatform)\"\\s*\\)\\s*version\\s*\"([^\"]+)\""),
            groupIndex = 2,
        )
        // Groovy plugins-block form. Single or double quotes are accepted around both the id and
        // the version.
        val kotlinFromPluginsGroovy = findFirstEvidence(
            scanFiles,
            Regex("id\\s+['\"]org\\.jetbrains\\.kotlin\\.(android|jvm|multiplatform)['\"]\\s+version\\s+['\"]([^'\"]+)['\"]"),
            groupIndex = 2,
        )
        // Matches buildscript classpath coordinates. The captured version runs up to the next
        // quote.
        val kotlinFromClasspath = findFirstEvidence(
            scanFiles,
            Regex("kotlin-gradle-plugin:([^\"']+)"),
            groupIndex = 1,
        )

        // The earlier sources take priority: the catalog first, then properties, then plugin
        // blocks, then classpath. Each pattern is tried across every scanned file before the next
        // pattern is tried, so a property in a nested module beats a plugin version in the root
        // script.
        val kotlinVersionEvidence = kotlinFromToml
            ?: kotlinFromProperties
            ?: kotlinFromPluginsKts
            ?: kotlinFromPluginsGroovy
            ?: kotlinFromClasspath

        // Explicit primerVersion assignments come before the dependency coordinate. The third
        // pattern can only match text the second would already match.
        val primerVersionEvidence = findFirstEvidence(
            scanFiles,
            Regex("\\bprimerVersion\\s*=\\s*\"([^\"]+)\""),
            groupIndex = 1,
        ) ?: findFirstEvidence(
            scanFiles,
            Regex("com\\.cyvarel\\.spatial:primer:([^\"\\)]+)"),
            groupIndex = 1,
        ) ?: findFirstEvidence(
            scanFiles,
            Regex("\\bimplementation\\s*\\(\\s*\"com\\.cyvarel\\.spatial:primer:([^\"]+)\""),
            groupIndex = 1,
        )

        // SDK evidence prefers an explicit spatialSDKVersion, then the BOM coordinate, then the
        // core artifact coordinate as a last resort.
        val sdkEvidence = findFirstEvidence(
            scanFiles,
            Regex("\\bspatialSDKVersion\\s*=\\s*\"([^\"]+)\""),
            groupIndex = 1,
        ) ?: findFirstEvidence(
            scanFiles,
            Regex("com\\.cyvarel\\.spatial:bom:([^\"\\)]+)"),
            groupIndex = 1,
        ) ?: findFirstEvidence(
            scanFiles,
            Regex("\\bplatform\\s*\\(\\s*\"com\\.cyvarel\\.spatial:bom:([^\"]+)\""),
            groupIndex = 1,
        ) ?: findFirstEvidence(
            scanFiles,
            Regex("com\\.cyvarel\\.spatial\\.core:core:([^\"\\)]+)"),
            groupIndex = 1,
        ) ?: findFirstEvidence(
            scanFiles,
            Regex("\\bimplementation\\s*\\(\\s*\"com\\.cyvarel\\.spatial\\.core:core:([^\"]+)\""),
            groupIndex = 1,
        )

        // The catalog value overrides every build-script match for the SDK.
        val spatialBomVersionEvidence = spatialBomFromToml ?: sdkEvidence

        // The compose compiler version is recorded for the report, but isComplete and
        // missingFields do not require it.
        val composeCompilerEvidence = findFirstEvidence(
            scanFiles,
            Regex("kotlinCompilerExtensionVersion\\s*=\\s*\"([^\"]+)\""),
            groupIndex = 1,
        ) ?: findFirstEvidence(
            scanFiles,
            Regex("^[ \\t]*(composeCompilerVersion|compose\\.compiler\\.version|compose_compiler_version|kotlinCompilerExtensionVersion)\\s*=\\s*([^#\\s]+)", RegexOption.MULTILINE),
            groupIndex = 2,
        ) ?: findFirstEvidence(
            scanFiles,
            Regex("androidx\\.compose\\.compiler:compiler:([^\"']+)"),
            groupIndex = 1,
        )

        // The compose BOM is searched separately from the runtime artifact, because the two end up
        // in different fields.
        val composeBom = findFirstEvidence(
            scanFiles,
            Regex("androidx\\.compose:compose-bom:([^\"\\)]+)"),
            groupIndex = 1,
        ) ?: findFirstEvidence(
            scanFiles,
            Regex("\\bplatform\\s*\\(\\s*\"androidx\\.compose:compose-bom:([^\"]+)\""),
            groupIndex = 1,
        )

        // The optional "-android" suffix lets both the common and the Android-specific runtime
        // artifacts match.
        val composeRuntimeArtifact = findFirstEvidence(
            scanFiles,
            Regex("androidx\\.compose\\.runtime:runtime(?:-android)?:([^\"\\)]+)"),
            groupIndex = 1,
        ) ?: findFirstEvidence(
            scanFiles,
            Regex("\\bimplementation\\s*\\(\\s*\"androidx\\.compose\\.runtime:runtime(?:-android)?:([^\"]+)\""),
            groupIndex = 1,
        )

        // composeRuntimeVersion is a best-effort "compose runtime" signal: BOM first, then the runtime artifact.
        val composeRuntimeEvidence = composeBom ?: composeRuntimeArtifact

        // Detect com.cyvarel.spatial.tools plugin (Gradle Plugin version)
        val spatialToolsPluginEvidence = findFirstEvidence(
            scanFiles,
            Regex("id\\s+['\"]com\\.cyvarel\\.spatial\\.tools['\"]\\s+version\\s+['\"]([^'\"]+)['\"]"),
            groupIndex = 1
        ) ?: findFirstEvidence(
            scanFiles,
            Regex("id\\(\\s*\"com\\.cyvarel\\.spatial\\.tools\"\\s*\\)\\s*version\\s*\"([^\"]+)\""),
            groupIndex = 1
        ) ?: findFirstEvidence(
            scanFiles,
            Regex("com\\.cyvarel\\.spatial\\.tools:com\\.cyvarel\\.spatial\\.tools\\.gradle\\.plugin:([^\"']+)"),
            groupIndex = 1
        )

        // Detect spatialToolsVersion (DSL Extension version)
        val spatialToolsVersionEvidence = findFirstEvidence(
            scanFiles,
            Regex("\\bspatialToolsVersion\\s*=\\s*\"([^\"]+)\""),
            groupIndex = 1
        ) ?: findFirstEvidence(
            scanFiles,
            Regex("spatialToolsVersion\\s*=\\s*'([^\']+)'"),
            groupIndex = 1
        )

        // composeRuntimeVersion may hold a BOM version while composeRuntimeArtifactVersion holds
        // only the runtime artifact. The compose check in run prefers the artifact value.
        return DetectedVersions(
            kotlinVersion = kotlinVersionEvidence,
            spatialSdkVersion = spatialBomVersionEvidence,
            primerVersion = primerVersionEvidence,
            composeCompilerVersion = composeCompilerEvidence,
            composeRuntimeVersion = composeRuntimeEvidence,
            composeRuntimeArtifactVersion = composeRuntimeArtifact,
            spatialToolsVersion = spatialToolsVersionEvidence,
            spatialToolsPluginVersion = spatialToolsPluginEvidence,
        )
    }

    /**
     * Reads version values from the maps on one chosen Gradle project and wraps them as evidence.
     * It returns null when nothing usable was found, so callers can leave detected unchanged.
     */
    private fun detectFromGradle(projectPath: Path, gradle: GradleInspector.Result): DetectedVersions? {
        // No projects at all means the Gradle run produced no payload to read.
        if (gradle.projects.isEmpty()) return null

        val selected = gradle.projects.firstOrNull { it.selected }
        val root = gradle.projects.firstOrNull { it.path == ":" }
        // This is the first project whose android map has a composeCompilerVersion key. It is used
        // for the compose compiler fields even when another project is the primary.
        val androidModule = gradle.projects.firstOrNull { project -> project.android.containsKey("composeCompilerVersion") }
        // This is the first project with any non-empty versions, primer, android or resolved map.
        val best = gradle.projects.firstOrNull { project ->
            project.versions.isNotEmpty() || project.primer.isNotEmpty() || project.android.isNotEmpty() || project.resolved.isNotEmpty()
        }

        // The choice order is the selected project, then the first project with data, then the
        // root ":" project, then the Android module, then the first entry. The final first()
        // cannot throw, because an empty list returned above.
        val primary = selected ?: best ?: root ?: androidModule ?: gradle.projects.first()

        // Treats blank text and the literal strings "null" and "unspecified" (any case) as absent.
        // For example, " 1.9.22 " becomes "1.9.22", and "Unspecified" becomes null.
        fun meaningfulValue(value: String?): String? {
            val v = value?.trim()
            if (v.isNullOrEmpty()) return null
            if (v.equals("null", ignoreCase = true) || v.equals("unspecified", ignoreCase = true)) return null
            return v
        }

        fun evidence(value: String?, prop: String): VersionEvidence? {
            val v = meaningfulValue(value) ?: return null
            return VersionEvidence(
                value = v,
                file = "gradle:" + projectPath.toAbsolutePath().normalize(),
                line = 0,
                source = prop,
            )
        }

        // Keys are tried in priority order. The first meaningful value wins, and its key name is
        // recorded as the evidence source.
        val kotlin = evidence(primary.versions["kotlin"], "versions.kotlin")
            ?: evidence(primary.versions["kotlinProperty"], "kotlinVersion property")
            ?: evidence(primary.versions["kotlinExt"], "kotlinVersion ext")
            ?: evidence(primary.versions["kotlinGradlePlugin"], "kotlin-gradle-plugin")
            ?: evidence(primary.versions["kotlinPlugin"], "kotlinPluginVersion")
            ?: evidence(primary.versions["kotlinCompiler"], "kotlinCompiler")

        // The primer map's SDK keys come first, then the versions catalog key, then resolved
        // dependency versions, with the resolved core artifact last.
        val spatialBomValue = meaningfulValue(primary.primer["spatialSDKVersion"])
            ?: meaningfulValue(primary.primer["spatialSDKVersionProperty"])
            ?: meaningfulValue(primary.primer["spatialSDKVersionExt"])
            ?: meaningfulValue(primary.versions["spatialBom"])
            ?: meaningfulValue(primary.resolved["spatialBom"])
            ?: meaningfulValue(primary.resolved["spatialCore"])

        val spatialBom = evidence(spatialBomValue, "spatialSDKVersion/versions.spatialBom/com.cyvarel.spatial.core:core")

        val primerValue = meaningfulValue(primary.primer["primerVersion"])
            ?: meaningfulValue(primary.primer["primerVersionProperty"])
            ?: meaningfulValue(primary.primer["primerVersionExt"])
            ?: meaningfulValue(primary.resolved["primer"])

        val primer = evidence(primerValue, "primerVersion")

        // These raw map values are not filtered here. evidence() applies meaningfulValue, so a
        // "null" string under composeCompilerVersion yields no compiler evidence and does not fall
        // through to the next key.
        val composeCompilerValue = (androidModule ?: primary).android["composeCompilerVersion"]
            ?: (androidModule ?: primary).android["composeCompilerProperty"]
            ?: (androidModule ?: primary).android["composeCompilerExt"]
            ?: (androidModule ?: primary).android["composeCompilerResolved"]

        val composeCompiler = evidence(composeCompilerValue, "android.composeOptions.kotlinCompilerExtensionVersion")

        // The resolved compose BOM version is preferred over the resolved compose runtime version
        // for the general compose signal.
        val composeRuntimeValue = meaningfulValue(primary.resolved["composeBom"])
            ?: meaningfulValue(primary.resolved["composeRuntime"])

        val composeRuntime = evidence(composeRuntimeValue, "compose runtime (compose-bom / androidx.compose*)")

        val composeRuntimeArtifact = evidence(meaningfulValue(primary.resolved["composeRuntimeArtifact"]), "androidx.compose.runtime:runtime")

        // This check covers all six fields this method can set, so a project with only
        // spatial-tools data still counts as unusable.
        if (kotlin == null && spatialBom == null && primer == null && composeCompiler == null && composeRuntime == null && composeRuntimeArtifact == null) {
            return null
        }

        // The two spatial-tools fields are left at their defaults, so mergeDetected keeps the
        // offline values for them.
        return DetectedVersions(
            kotlinVersion = kotlin,
            spatialSdkVersion = spatialBom,
            primerVersion = primer,
            composeCompilerVersion = composeCompiler,
            composeRuntimeVersion = composeRuntime,
            composeRuntimeArtifactVersion = composeRuntimeArtifact,
        )
    }

    /**
     * Field-wise merge: each field takes the primary value unless it is null. For example, a
     * Gradle Kotlin "2.0.0" replaces an offline "1.9.22", while an offline primer value survives
     * when Gradle has none.
     */
    private fun mergeDetected(primary: DetectedVersions, fallback: DetectedVersions): DetectedVersions = DetectedVersions(
        kotlinVersion = primary.kotlinVersion ?: fallback.kotlinVersion,
        spatialSdkVersion = primary.spatialSdkVersion ?: fallback.spatialSdkVersion,
        primerVersion = primary.primerVersion ?: fallback.primerVersion,
        composeCompilerVersion = primary.composeCompilerVersion ?: fallback.composeCompilerVersion,
        composeRuntimeVersion = primary.composeRuntimeVersion ?: fallback.composeRuntimeVersion,
        composeRuntimeArtifactVersion = primary.composeRuntimeArtifactVersion ?: fallback.composeRuntimeArtifactVersion,
        spatialToolsVersion = primary.spatialToolsVersion ?: fallback.spatialToolsVersion,
        spatialToolsPluginVersion = primary.spatialToolsPluginVersion ?: fallback.spatialToolsPluginVersion,
    )

    /**
     * Returns the build files to scan, with the root-level entry points first so they are searched
     * before nested modules.
     */
    private fun offlineFilesUnder(projectRoot: Path): List<Path> {
        val queue = mutableListOf<Path>()

        fun tryAdd(p: Path) {
            if (p.exists() && p.isRegularFile()) queue.add(p)
        }

        // These five root files are added in a fixed order when present. findFirstEvidence checks
        // them before any walked file.
        tryAdd(projectRoot.resolve("settings.gradle"))
        tryAdd(projectRoot.resolve("settings.gradle.kts"))
        tryAdd(projectRoot.resolve("build.gradle"))
        tryAdd(projectRoot.resolve("build.gradle.kts"))
        tryAdd(projectRoot.resolve("gradle.properties"))

        // Walk the project and pick up build scripts.
        Files.walk(projectRoot).use { stream ->
            val buildScripts = stream
                .asSequence()
                .filter { it.isRegularFile() }
                .filter {
                    // Any name ending in ".gradle" or ".gradle.kts" is included, so applied script
                    // files such as "deps.gradle" are scanned too, not only build and settings
                    // files.
                    val name = it.fileName.toString()
                    name == "build.gradle" ||
                        name == "build.gradle.kts" ||
                        name == "settings.gradle" ||
                        name == "settings.gradle.kts" ||
                        name == "gradle.properties" ||
                        name.endsWith(".gradle") ||
                        name.endsWith(".gradle.kts")
                }
                .toList()

            // The walk also visits the root files added above, so they appear twice until the
            // de-duplication below.
            queue += buildScripts
        }

        // De-duplicate
        val seen = mutableSetOf<String>()
        // Keeps the first occurrence of each path string, which preserves the root-first order.
        // The walked root paths are resolved from the same projectRoot, so they produce the same
        // strings as the earlier entries.
        return queue.filter { p ->
            val key = p.toString()
            if (key in seen) false else {
                seen += key
                true
            }
        }
    }

    /**
     * The list is built inside use, so the directory stream is closed before the returned sequence
     * is consumed.
     */
    private fun gradleFilesUnder(projectRoot: Path): Sequence<Path> = Files.walk(projectRoot).use { stream ->
        stream.asSequence()
            .filter { it.isRegularFile() }
            .filter {
                val name = it.fileName.toString()
                name == "build.gradle.kts" || name == "build.gradle" || it.extension == "gradle.kts"
            }
            .toList()
            .asSequence()
    }

    /**
     * Reads one key from the versions table with tomlj, then tries to find its line in the raw
     * text for a file:line reference.
     */
    private fun readTomlVersion(tomlPath: Path, key: String): VersionEvidence? {
        val raw = tomlPath.readText(StandardCharsets.UTF_8)
        val parsed = Toml.parse(raw)
        // A catalog that fails to parse returns null, so callers fall back to build-script
        // scanning.
        if (parsed.hasErrors()) return null

        val versions = parsed.getTable("versions") ?: return null
        val value = versions.getString(key) ?: return null

        // Find the line for the key under [versions]. This is best-effort.
        // Keep it simple and search for `key =`
        val lineRegex = Regex("^[ \\t]*${Regex.escape(key)}\\s*=\\s*\"([^\"]+)\"", RegexOption.MULTILINE)
        // The regex is not limited to the versions table and matches only double-quoted values. It
        // finds the first `key = "..."` line anywhere in the file.
        val match = findFirstInText(tomlPath, raw, lineRegex, groupIndex = 1)
        return if (match != null) {
            // The value from tomlj is kept, and only the file, line and source text come from the
            // regex match.
            match.copy(value = value)
        } else {
            VersionEvidence(value = value, file = tomlPath.toString(), line = 1, source = "")
        }
    }

    /**
     * The whole file is read on each call, so every pattern in detectVersions re-reads every
     * scanned file.
     */
    private fun findFirstInFile(path: Path, regex: Regex, groupIndex: Int): VersionEvidence? {
        val text = path.readText(StandardCharsets.UTF_8)
        return findFirstInText(path, text, regex, groupIndex)
    }

    /**
     * Turns the first regex match in the text into evidence with a 1-based line number, the
     * trimmed line text, and the captured value.
     */
    private fun findFirstInText(path: Path, text: String, regex: Regex, groupIndex: Int): VersionEvidence? {
        val match = regex.find(text) ?: return null
        val lineNo = text.substring(0, match.range.first).count { it == '\n' } + 1
        val lineText = text.lineSequence().drop(lineNo - 1).firstOrNull().orEmpty().trim()
        // Surrounding quotes of either kind are stripped from the captured group. A group index
        // the regex lacks yields an empty value, which findFirstEvidence then skips.
        val value = match.groupValues.getOrNull(groupIndex)?.trim()?.trim('"', '\'').orEmpty()
        return VersionEvidence(value = value, file = path.toString(), line = lineNo, source = lineText)
    }

    /**
     * Catalog evidence gets a pointer to its exact line. Any other evidence gets both the catalog
     * option and the detected location.
     */
    private fun suggestTomlOrManual(evidence: VersionEvidence, key: String, expected: String?): String {
        // The version is defined in libs.versions.toml: point at that definition directly.
        if (evidence.file.endsWith("libs.versions.toml")) {
            return "Suggestion: update ${evidence.file}:${evidence.line} to set versions.$key = \"$expected\"."
        }

        // Otherwise suggest centralizing it in libs.versions.toml, or editing the detected location.
        return "Suggestion: set versions.$key=\"$expected\" in gradle/libs.versions.toml, or update version near ${evidence.file}:${evidence.line} to $expected."
    }

    /**
     * Files are checked in list order, and only the first match in each file is considered. A
     * blank value moves on to the next file rather than ending the search.
     */
    private fun findFirstEvidence(scanFiles: List<Path>, regex: Regex, groupIndex: Int): VersionEvidence? {
        for (path in scanFiles) {
            val match = findFirstInFile(path, regex, groupIndex)
            if (match != null && match.value.isNotBlank()) return match
        }
        return null
    }

    /**
     * Initialized at construction, so it is ready before run can be called, even though it is
     * declared after run.
     */
    private val resolver = VersionResolver()

    /**
     * Stands in for a null field in progress summaries, e.g. "kotlin=(missing)".
     */
    private fun versionOrMissing(e: VersionEvidence?): String = e?.value ?: "(missing)"

    /**
     * Compose counts as present from either the runtime artifact or the general runtime field.
     * Compose compiler and the spatial-tools fields are not required.
     */
    private fun isComplete(d: DetectedVersions): Boolean {
        val composeOk = (d.composeRuntimeArtifactVersion != null) || (d.composeRuntimeVersion != null)
        return d.kotlinVersion != null && composeOk && d.spatialSdkVersion != null && d.primerVersion != null
    }

    /**
     * Uses the same four checks as isComplete, so this list is empty exactly when isComplete
     * returns true.
     */
    private fun missingFields(d: DetectedVersions): List<String> = buildList {
        if (d.kotlinVersion == null) add("kotlin")
        val composeOk = (d.composeRuntimeArtifactVersion != null) || (d.composeRuntimeVersion != null)
        if (!composeOk) add("composeRuntime")
        if (d.spatialSdkVersion == null) add("spatialSdk")
        if (d.primerVersion == null) add("primer")
    }

    /**
     * Shows only three fields. Compose shows the general runtime field, not the artifact field.
     */
    private fun formatDetectedSummary(d: DetectedVersions): String = buildString {
        append("sdk=").append(versionOrMissing(d.spatialSdkVersion))
        append(", kotlin=").append(versionOrMissing(d.kotlinVersion))
        append(", composeRuntime=").append(versionOrMissing(d.composeRuntimeVersion))
    }

    // ===== Targeted diagnostics (best-effort) =====

    private fun extractGradleFailureExcerpt(stdout: String, maxLines: Int = 80): String? {
        // ANSI codes are removed first so the marker text below matches colored output.
        val plain = stripAnsi(stdout)
        val lines = plain.lineSequence().toList()
        // An empty stdout still produces one empty line. That case falls through to the last-lines
        // branch, which returns null because the joined text is empty.
        if (lines.isEmpty()) return null

        val idx = lines.indexOfFirst { it.contains("FAILURE:") }

        if (idx >= 0) {
            val end = (idx + maxLines).coerceAtMost(lines.size)
            return lines.subList(idx, end).joinToString("\n").trim().takeIf { it.isNotEmpty() }
        }

        // When there is no FAILURE marker, the excerpt starts at the first "* What went wrong"
        // line or a line beginning with "ERROR:".
        val errIdx = lines.indexOfFirst {
            it.contains("* What went wrong") ||
                it.startsWith("ERROR:")
        }

        if (errIdx >= 0) {
            val end = (errIdx + maxLines).coerceAtMost(lines.size)
            return lines.subList(errIdx, end).joinToString("\n").trim().takeIf { it.isNotEmpty() }
        }

        // Fallback: last N lines
        return lines.takeLast(maxLines).joinToString("\n").trim().takeIf { it.isNotEmpty() }
    }

    /**
     * Each check is a case-insensitive text search on the ANSI-stripped stdout. At most three
     * suggestions are added, in a fixed order.
     */
    private fun buildTargetedGradleSuggestions(stdout: String): List<String> {
        val plain = stripAnsi(stdout)
        val suggestions = mutableListOf<String>()

        val sdkIndicators = listOf(
            "SDK location not found",
            "ANDROID_SDK_ROOT",
            "ANDROID_HOME",
            "sdk.dir",
            "No installed build tools"
        )

        // Any one of these SDK-related phrases is enough to add the SDK configuration hint.
        if (sdkIndicators.any { plain.contains(it, ignoreCase = true) }) {
            suggestions += "It looks like Android SDK is not configured. Set ANDROID_SDK_ROOT (or ANDROID_HOME) or create local.properties with sdk.dir=<path-to-android-sdk>."
        }

        // Both words must appear somewhere in the output, not necessarily on the same line.
        if (plain.contains("FileNotFoundException", ignoreCase = true) && plain.contains("local.properties", ignoreCase = true)) {
            suggestions += "The build tried to read local.properties but it is missing. Create a local.properties file in the project root (at least an empty file; often it should contain sdk.dir=<path-to-android-sdk>). This may be required for settings plugins to include all modules, otherwise dependency resolution (and Compose runtime detection) can fail."
        }

        // Both markers must appear, so a plain "module not found" without the requestedModule text
        // adds no hint.
        if (plain.contains("requestedModule:", ignoreCase = true) && plain.contains("module not found", ignoreCase = true)) {
            suggestions += "The --module you provided does not exist in the target project. Use one of the candidate module paths from the Gradle excerpt."
        }

        return suggestions
    }
}
