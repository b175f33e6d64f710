package com.cyvarel.spatial.primer.cli.workspace

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.decodeFromString

/**
 * Resolves on-disk tool install directories from a layout declaration.
 *
 * A local layout file can document where a tool lives under `~/.pico/{minorVersion}`.
 * The template format is a string containing at least:
 *
 * - Required placeholders: `{minorVersion}`, `{tool}`
 * - Optional placeholder: `{platform}` (substituted with the caller-supplied platform, if any)
 *
 * Example workspace-standard layout (includes platform):
 *
 * ```json
 * {"workspaceRelativePath":"{platform}/{minorVersion}/{tool}"}
 * ```
 *
 * Example legacy layout (no platform segment):
 *
 * ```json
 * {"toolRelativePath":"{minorVersion}/{tool}"}
 * ```
 *
 * When the declared template contains `{platform}` and the caller supplies a platform,
 * the placeholder is replaced with that value. When the caller does NOT supply a platform,
 * any `{platform}` placeholder and its adjacent separator are stripped.
 *
 * When metadata is absent, unparsable, or does not declare the required placeholders,
 * this resolver falls back to the canonical default:
 * `~/.pico/{minorVersion}/{tool}`
 * (ignoring any requested platform).
 */
object InstallLayoutResolver {

    private const val METADATA_DIR_NAME = ".metadata"
    private const val LAYOUT_FILE_NAME = "layout.json"
    private const val PLATFORM_PLACEHOLDER = "{platform}"
    private const val MINOR_VERSION_PLACEHOLDER = "{minorVersion}"
    private const val TOOL_PLACEHOLDER = "{tool}"

    /** Default platform used when callers do not supply one. */
    const val DEFAULT_PLATFORM = "spatial"

    /**
     * Both fields default to null, so a JSON object lacking either key still decodes.
     */
    @Serializable
    /**
     * @property workspaceRelativePath Workspace-standard layout field. Expected to contain
     * `{platform}`, `{minorVersion}`, and `{tool}` placeholders
     * (e.g. `{platform}/{minorVersion}/{tool}`).
     * @property toolRelativePath Legacy layout field. Expected to contain `{minorVersion}` and
     * `{tool}` but not `{platform}` (e.g. `{minorVersion}/{tool}`).
     */
    data class Layout(
        val workspaceRelativePath: String? = null,
        val toolRelativePath: String? = null,
    )

    /**
     * Extra keys in layout.json are ignored, but a wrong value type still throws and is caught by
     * the callers.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Returns the canonical local metadata path: `~/.pico/.metadata/{minorVersion}/layout.json`. */
    fun metadataPath(picoHome: Path, minorVersion: String): Path {
        return picoHome.resolve(METADATA_DIR_NAME).resolve(minorVersion).resolve(LAYOUT_FILE_NAME)
    }

    /**
     * Reads local layout metadata, if present. Returns null when the file is missing or
     * cannot be parsed. Parse failures are reported to stderr.
     */
    fun readLocalLayout(picoHome: Path, minorVersion: String): Layout? {
        val path = metadataPath(picoHome, minorVersion)
        // isRegularFile also rejects a directory at this path, which returns null quietly instead
        // of reaching the parse warning below.
        if (!Files.exists(path) || !Files.isRegularFile(path)) {
            return null
        }
        return try {
            val raw = Files.readString(path)
            json.decodeFromString<Layout>(raw)
        } catch (e: Exception) {
            // A null result makes resolveToolDir fall back to the legacy path.
            System.err.println("Warning: failed to parse workspace layout at $path: ${e.message}")
            null
        }
    }

    /**
     * Resolves the absolute directory for a tool using layout metadata and an optional platform.
     *
     * When [platform] is provided:
     * - Uses `workspaceRelativePath`, substituting `{platform}`, `{minorVersion}`, `{tool}`.
     *
     * When [platform] is NOT provided:
     * - Uses `toolRelativePath` (legacy); any `{platform}` placeholder and its separator
     *   are stripped so the result still resolves.
     *
     * When no layout is available, the chosen field is absent, or required placeholders are
     * missing, falls back to `picoHome/{minorVersion}/{tool}`.
     */
    fun resolveToolDir(picoHome: Path, minorVersion: String, tool: String, platform: String? = null): Path {
        val layout = readLocalLayout(picoHome, minorVersion)
            ?: return legacyPath(picoHome, minorVersion, tool)

        // Pick the field to use based on whether a platform was supplied.
        val raw = if (platform != null) {
            // Use workspaceRelativePath when we have a platform to substitute.
            layout.workspaceRelativePath
        } else {
            // No platform: use the legacy toolRelativePath (no {platform} in spec).
            layout.toolRelativePath
        }

        // Fields are never swapped. With a platform, only workspaceRelativePath is read, and a
        // layout that declares only toolRelativePath falls back to the legacy path, and the same
        // holds the other way round. A workspace template without `{platform}` is still accepted;
        // the platform then goes unused.
        if (raw.isNullOrBlank() || !hasRequiredPlaceholders(raw)) {
            return legacyPath(picoHome, minorVersion, tool)
        }

        // `{platform}` is handled on the raw template, before the other values go in. A
        // `{platform}` token or slash inside a supplied minorVersion or tool is therefore never
        // stripped or taken as a separator.
        val substituted = if (platform != null) {
            // Full substitution when platform is known.
            raw.replace(PLATFORM_PLACEHOLDER, platform)
        } else {
            // No platform: strip {platform} segment if present.
            stripPlatformSegment(raw)
        }

        // replace substitutes every occurrence. For example, with minorVersion "2.1", tool "cli"
        // and platform "spatial", `{platform}/{minorVersion}/{tool}` becomes "spatial/2.1/cli"
        // under picoHome.
        val resolved = substituted
            .replace(MINOR_VERSION_PLACEHOLDER, minorVersion)
            .replace(TOOL_PLACEHOLDER, tool)

        // Any leftover brace sends the call to the legacy path, so a template such as
        // `{arch}/{minorVersion}/{tool}` is never used. A supplied value that contains a brace has
        // the same effect.
        if (resolved.contains('{') || resolved.contains('}')) {
            System.err.println(
                "Warning: workspace layout '$raw' contains unresolved placeholders after substitution; " +
                    "falling back to legacy path"
            )
            return legacyPath(picoHome, minorVersion, tool)
        }

        // Path.resolve returns an absolute argument as is and drops picoHome, so leading slashes
        // are removed to keep the template relative to picoHome.
        val relative = resolved.trimStart('/')
        // normalize collapses "." and ".." segments, so "2.1/./cli" resolves to picoHome/2.1/cli.
        return picoHome.resolve(relative).normalize()
    }

    /**
     * Strips the `{platform}` placeholder from a template when no platform is available.
     *
     * Removes the placeholder plus exactly one adjacent separator so the resulting path
     * remains valid:
     * - `{platform}/{minorVersion}/{tool}` -> `{minorVersion}/{tool}`
     * - `{minorVersion}/{tool}/{platform}` -> `{minorVersion}/{tool}`
     * - `{minorVersion}/{tool}` (no `{platform}`) -> unchanged
     */
    internal fun stripPlatformSegment(path: String): String {
        // Remove "{platform}" followed by exactly one "/" (e.g. "{platform}/{minorVersion}/...").
        var result = path.replace(Regex(Regex.escape(PLATFORM_PLACEHOLDER) + "/"), "")
        // Remove a preceding "/" (e.g. ".../{minorVersion}/{tool}/{platform}").
        result = result.replace(Regex("/" + Regex.escape(PLATFORM_PLACEHOLDER)), "")
        // Fall back: if neither separator was found, just remove the bare token (if present).
        result = result.replace(PLATFORM_PLACEHOLDER, "")
        // Clean up any leading/trailing slashes.
        return result.trim('/')
    }

    /**
     * Writes raw layout JSON bytes to the canonical local metadata path.
     *
     * Returns true only when the payload parses as valid [Layout] JSON with at least
     * one non-blank path, and every present path declares both `{minorVersion}` and
     * `{tool}` placeholders (`{platform}` is optional).
     *
     * `workspaceRelativePath` recommended shape: `{platform}/{minorVersion}/{tool}`.
     * `toolRelativePath` legacy shape: `{minorVersion}/{tool}` (no `{platform}`).
     */
    fun writeLayout(picoHome: Path, minorVersion: String, layoutBytes: ByteArray): Boolean {
        val text = try {
            String(layoutBytes, Charsets.UTF_8)
        } catch (e: Exception) {
            System.err.println("Warning: layout bytes are not valid UTF-8: ${e.message}")
            return false
        }

        val parsed = try {
            json.decodeFromString<Layout>(text)
        } catch (e: Exception) {
            System.err.println("Warning: refusing to write invalid layout.json: ${e.message}")
            return false
        }

        // A blank field counts as absent, matching the isNullOrBlank check in resolveToolDir.
        val workspaceValue = parsed.workspaceRelativePath?.takeIf { it.isNotBlank() }
        val toolValue = parsed.toolRelativePath?.takeIf { it.isNotBlank() }
        if (workspaceValue == null && toolValue == null) {
            System.err.println(
                "Warning: refusing to write layout.json without any path field; " +
                    "expected at least one of workspaceRelativePath / toolRelativePath"
            )
            return false
        }

        // Required placeholders ({minorVersion} and {tool}) must be present when the field
        // is non-blank. {platform} is allowed but optional.
        if (workspaceValue != null && !hasRequiredPlaceholders(workspaceValue)) {
            System.err.println(
                "Warning: refusing to write layout.json: workspaceRelativePath='$workspaceValue' " +
                    "must contain both $MINOR_VERSION_PLACEHOLDER and $TOOL_PLACEHOLDER"
            )
            return false
        }
        if (toolValue != null && !hasRequiredPlaceholders(toolValue)) {
            System.err.println(
                "Warning: refusing to write layout.json: toolRelativePath='$toolValue' " +
                    "must contain both $MINOR_VERSION_PLACEHOLDER and $TOOL_PLACEHOLDER"
            )
            return false
        }

        val target = metadataPath(picoHome, minorVersion)
        // This creates `.metadata/{minorVersion}` when missing and does nothing if it already
        // exists.
        Files.createDirectories(target.parent)
        // The caller's original bytes are written rather than a re-encoded Layout, so unknown keys
        // and formatting survive. An existing file is replaced.
        Files.write(target, layoutBytes)
        return true
    }

    /** Returns true when [path] contains both `{minorVersion}` and `{tool}`. */
    private fun hasRequiredPlaceholders(path: String): Boolean {
        // Only presence is checked. Order, repeats and extra text around the placeholders are all
        // allowed.
        return path.contains(MINOR_VERSION_PLACEHOLDER) && path.contains(TOOL_PLACEHOLDER)
    }

    private fun legacyPath(picoHome: Path, minorVersion: String, tool: String): Path {
        // The fallback never includes a platform segment, even when the caller asked for one.
        return picoHome.resolve(minorVersion).resolve(tool).normalize()
    }
}
