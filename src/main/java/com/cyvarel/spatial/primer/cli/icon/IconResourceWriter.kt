/*
 * Copies generated icon images into an Android module's resource folders and records them in two
 * places: string arrays in values/drawables_3d.xml and meta-data entries in AndroidManifest.xml.
 * Both public entry points follow the same path: make the resource directories, rebuild the
 * arrays, then patch the manifest. Each XML file is edited as plain text with regular expressions.
 * Old arrays and meta-data are stripped before new ones are added, so running it again replaces
 * entries instead of duplicating them.
 */
package com.cyvarel.spatial.primer.cli.icon

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object IconResourceWriter {

    /**
     * Layer and SDF files are named by their list index, so each call overwrites the same drawable
     * names. Copy failures surface as IOException before any XML is touched.
     */
    @Throws(IOException::class)
    fun writeResources(
        targetModuleDir: File,
        layers: List<File>,
        sdfs: List<File>,
        launcherIcon: File? = null
    ) {
        val srcMainRes = File(targetModuleDir, "src/main/res")
        if (!srcMainRes.exists()) srcMainRes.mkdirs()

        val drawableDir = File(srcMainRes, "drawable")
        drawableDir.mkdirs()

        // Only the launcher icon goes here; layer and SDF images all go to drawable.
        val mipmapDir = File(srcMainRes, "mipmap-anydpi")
        mipmapDir.mkdirs()

        val valuesDir = File(srcMainRes, "values")
        valuesDir.mkdirs()

        // Resource references collected in input order; the XML writer later reverses them.
        val layerNames = mutableListOf<String>()
        val sdfNames = mutableListOf<String>()

        // 1. Copy layers
        layers.forEachIndexed { index, file ->
            val targetFile = File(drawableDir, "icon_3d_layer_${index}.png")
            // REPLACE_EXISTING lets a rerun overwrite the PNGs from a previous run instead of
            // failing on existing files.
            Files.copy(file.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            layerNames.add("@drawable/icon_3d_layer_${index}")
        }

        // 2. Copy SDFs
        sdfs.forEachIndexed { index, file ->
            val targetFile = File(drawableDir, "icon_3d_sdf_${index}.png")
            Files.copy(file.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            sdfNames.add("@drawable/icon_3d_sdf_${index}")
        }

        // 3. Copy Launcher Icon
        if (launcherIcon != null && launcherIcon.exists()) {
            val targetLauncher = File(mipmapDir, "ic_spatial_launcher.png")
            Files.copy(launcherIcon.toPath(), targetLauncher.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }

        // 4. Update values/drawables_3d.xml
        val drawablesXml = File(valuesDir, "drawables_3d.xml")
        // Runs even when both lists are empty, leaving an empty icon_3d_list array and no
        // icon_sdf_list.
        updateDrawablesXml(drawablesXml, layerNames, sdfNames)

        // 5. Update AndroidManifest.xml (inject launcher icon and metadata)
        val manifestFile = File(targetModuleDir, "src/main/AndroidManifest.xml")
        if (manifestFile.exists()) {
            // Uses the same test as step 3, so the manifest points at @mipmap/ic_spatial_launcher
            // only when that file was just copied.
            updateManifest(manifestFile, launcherIcon != null && launcherIcon.exists(), sdfNames.isNotEmpty())
        } else {
            println("Warning: AndroidManifest.xml not found at ${manifestFile.absolutePath}")
        }
    }

    /**
     * Writes only the array; no images are copied, and the references are used exactly as given.
     */
    fun writeAdaptiveResources(
        targetModuleDir: File,
        backgroundRef: String?,
        foregroundRef: String?
    ) {
        val srcMainRes = File(targetModuleDir, "src/main/res")
        if (!srcMainRes.exists()) srcMainRes.mkdirs()

        val valuesDir = File(srcMainRes, "values")
        valuesDir.mkdirs()

        val layerRefs = mutableListOf<String>()
        // Foreground comes before background, and null refs are skipped; with both null the array
        // is written empty.
        if (foregroundRef != null) layerRefs.add(foregroundRef)
        if (backgroundRef != null) layerRefs.add(backgroundRef)

        updateAdaptiveDrawablesXml(File(valuesDir, "drawables_3d.xml"), layerRefs)

        val manifestFile = File(targetModuleDir, "src/main/AndroidManifest.xml")
        if (manifestFile.exists()) {
            // Passing hasSdf = false still strips any old icon.sdf.list meta-data without adding
            // it back. The application icon attributes are left unchanged.
            updateManifest(manifestFile, hasLauncherIcon = false, hasSdf = false)
        } else {
            println("Warning: AndroidManifest.xml not found at ${manifestFile.absolutePath}")
        }
    }

    private fun updateDrawablesXml(xmlFile: File, layerNames: List<String>, sdfNames: List<String>) {
        var content = if (xmlFile.exists()) {
            xmlFile.readText()
        } else {
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n</resources>"
        }

        // Remove existing arrays to prevent conflicts
        content = content.replace(
            Regex("""(\r?\n[ \t]*)*<array\s+name="icon_sdf_list">[\s\S]*?</array>(\r?\n[ \t]*)*"""),
            ""
        )
        // Both patterns also remove the line breaks and indentation on either side of the array. A
        // file with only this array inside resources collapses to "<resources></resources>".
        content = content.replace(
            Regex("""(\r?\n[ \t]*)*<array\s+name="icon_3d_list">[\s\S]*?</array>(\r?\n[ \t]*)*"""),
            ""
        )

        val sb = StringBuilder()
        
        // Write SDF list if present
        if (sdfNames.isNotEmpty()) {
            sb.append("\n    <array name=\"icon_sdf_list\">\n")
            // Items are written in reverse. Layers [a, b, c] produce icon_3d_layer_2,
            // icon_3d_layer_1, icon_3d_layer_0.
            sdfNames.asReversed().forEach { name ->
                sb.append("        <item>$name</item>\n")
            }
            sb.append("    </array>\n")
        }

        // Write 3D layers list
        sb.append("    <array name=\"icon_3d_list\">\n")
        // icon_3d_list is always emitted, because the manifest meta-data written later refers to
        // it unconditionally.
        layerNames.asReversed().forEach { name ->
            sb.append("        <item>$name</item>\n")
        }
        sb.append("    </array>\n")

        // Append inside <resources> tag
        val resourcesEndRegex = Regex("""(\r?\n[ \t]*)*</resources>""")
        // The pattern also absorbs blank lines before </resources>. The new block then sits right
        // against the last remaining content. With no closing tag, one is appended.
        content = if (resourcesEndRegex.containsMatchIn(content)) {
            resourcesEndRegex.replace(content, sb.toString() + "</resources>")
        } else {
            content + "\n" + sb + "</resources>"
        }

        xmlFile.writeText(content)
    }

    /**
     * Same strip-and-append steps as updateDrawablesXml, but with no SDF array and no reversal.
     */
    private fun updateAdaptiveDrawablesXml(xmlFile: File, layerRefs: List<String>) {
        var content = if (xmlFile.exists()) {
            xmlFile.readText()
        } else {
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n</resources>"
        }

        // Remove existing arrays to prevent conflicts
        content = content.replace(
            Regex("""(\r?\n[ \t]*)*<array\s+name="icon_sdf_list">[\s\S]*?</array>(\r?\n[ \t]*)*"""),
            ""
        )
        content = content.replace(
            Regex("""(\r?\n[ \t]*)*<array\s+name="icon_3d_list">[\s\S]*?</array>(\r?\n[ \t]*)*"""),
            ""
        )

        val sb = StringBuilder()
        sb.append("\n    <array name=\"icon_3d_list\">\n")
        layerRefs.forEach { ref ->
            sb.append("        <item>$ref</item>\n")
        }
        sb.append("    </array>\n")

        val resourcesEndRegex = Regex("""(\r?\n[ \t]*)*</resources>""")
        content = if (resourcesEndRegex.containsMatchIn(content)) {
            resourcesEndRegex.replace(content, sb.toString() + "</resources>")
        } else {
            content + "\n" + sb + "</resources>"
        }

        xmlFile.writeText(content)
    }

    private fun updateManifest(manifestFile: File, hasLauncherIcon: Boolean, hasSdf: Boolean) {
        var content = manifestFile.readText()

        // 1. Remove existing meta-data icon.3d.list or icon.sdf.list to prevent duplicates
        content = content.replace(
            Regex("""(\r?\n[ \t]*)*<meta-data\s+android:name="icon\.3d\.list"[^>]*/>(\r?\n[ \t]*)*"""),
            ""
        )
        // Only self-closing meta-data tags with these names are matched. Surrounding whitespace is
        // removed as well, which can leave </application> right after the previous element with no
        // line break.
        content = content.replace(
            Regex("""(\r?\n[ \t]*)*<meta-data\s+android:name="icon\.sdf\.list"[^>]*/>(\r?\n[ \t]*)*"""),
            ""
        )

        // 2. Inject new meta-data before </application>
        val appEndRegex = Regex("""(\r?\n[ \t]*)?</application>""")
        // Only one optional line break and indent is captured before the closing tag.
        val matchResult = appEndRegex.find(content)
        if (matchResult != null) {
            val appStartIndentRegex = Regex("""\n([ \t]*)<application""")
            // The indent is taken from the first line that starts with <application; if no such
            // line exists, four spaces are used.
            val baseIndent = appStartIndentRegex.find(content)?.groupValues?.get(1) ?: "    "
            val childIndent = "$baseIndent    "

            // This is an empty string when the closing tag had no line break before it.
            val appEndWhitespace = matchResult.groupValues[1]

            // Prepare meta-data lines
            var newMetaData = "\n$childIndent<meta-data android:name=\"icon.3d.list\" android:resource=\"@array/icon_3d_list\" />"
            if (hasSdf) {
                newMetaData += "\n$childIndent<meta-data android:name=\"icon.sdf.list\" android:resource=\"@array/icon_sdf_list\" />"
            }

            // Example: after step 1 left "<activity/></application>", the captured whitespace is
            // empty. It becomes "\n" plus the base indent, so </application> starts on its own
            // line again.
            val finalEndWhitespace = if (appEndWhitespace.contains("\n")) {
                appEndWhitespace
            } else {
                "\n$baseIndent"
            }

            // escapeReplacement keeps "$" or "\" from being read as group references in the
            // replacement text.
            content = appEndRegex.replace(content, Regex.escapeReplacement(newMetaData) + finalEndWhitespace + "</application>")
        } else {
            println("Warning: Could not find </application> tag in AndroidManifest.xml")
        }

        // 3. Ensure android:icon and android:roundIcon inside <application> tag are set
        if (hasLauncherIcon) {
            // [^>]* stops at the first ">", so this captures the opening tag's attributes.
            val appStartRegex = Regex("""<application([^>]*)>""")
            val appStartMatch = appStartRegex.find(content)
            if (appStartMatch != null) {
                var appAttrs = appStartMatch.groupValues[1]
                // An existing value is overwritten; otherwise the attribute is appended at the end
                // of the tag.
                if (appAttrs.contains("android:icon=")) {
                    appAttrs = appAttrs.replace(
                        Regex("""android:icon="[^"]*""""),
                        "android:icon=\"@mipmap/ic_spatial_launcher\""
                    )
                } else {
                    appAttrs += " android:icon=\"@mipmap/ic_spatial_launcher\""
                }

                if (appAttrs.contains("android:roundIcon=")) {
                    appAttrs = appAttrs.replace(
                        Regex("""android:roundIcon="[^"]*""""),
                        "android:roundIcon=\"@mipmap/ic_spatial_launcher\""
                    )
                } else {
                    appAttrs += " android:roundIcon=\"@mipmap/ic_spatial_launcher\""
                }

                // The attributes are escaped because existing manifest values may contain "$" or
                // "\".
                content = appStartRegex.replace(content, "<application${Regex.escapeReplacement(appAttrs)}>")
            }
        }

        // The file is rewritten even when no closing tag was found and only the removals took
        // effect.
        manifestFile.writeText(content)
    }
}
