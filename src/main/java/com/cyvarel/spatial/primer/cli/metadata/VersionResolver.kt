/*
 * Picks one compatibility table entry from optional primer and SDK version strings and returns it
 * with warnings that explain any fallback. Matching uses exact string equality and takes the
 * earliest matching row, so table order decides both ties and the default. Every path returns an
 * entry, and a mismatch only adds a warning.
 */
package com.cyvarel.spatial.primer.cli.metadata

import com.cyvarel.spatial.primer.cli.model.CompatibilityEntry
import com.cyvarel.spatial.primer.cli.model.CompatibilityFile

class VersionResolver {
    fun resolve(input: ResolveInput, compatibility: CompatibilityFile): ResolveResult {
        // An empty table throws IllegalArgumentException here, which keeps the first() call below
        // from failing.
        require(compatibility.compatibility.isNotEmpty()) { "compatibility table is empty" }

        val warnings = mutableListOf<String>()

        // The first row serves as the default both when no version is given and on every fallback.
        val latest = compatibility.compatibility.first()

        // Null, empty and whitespace-only values all count as not given, so " " behaves like an
        // omitted flag.
        val primer = input.primerVersion?.trim()?.takeIf { it.isNotEmpty() }
        val sdk = input.sdkVersion?.trim()?.takeIf { it.isNotEmpty() }

        if (primer == null && sdk == null) {
            warnings += "No --primer/--sdk specified, using the first entry in compatibility table as the default recommendation."
            return ResolveResult(resolved = latest, warnings = warnings)
        }

        if (primer != null && sdk != null) {
            val exact = compatibility.compatibility.firstOrNull { it.primerVersion == primer && it.spatialSDKVersion == sdk }
            if (exact != null) return ResolveResult(resolved = exact, warnings = warnings)

            val byPrimer = compatibility.compatibility.firstOrNull { it.primerVersion == primer }
            val bySdk = compatibility.compatibility.firstOrNull { it.spatialSDKVersion == sdk }

            warnings += "The provided --primer and --sdk don't match a single entry in the compatibility table; prefer resolving by --primer (fallback to latest if not found)."
            // Primer wins over SDK. For example, with primer "2.0" present and sdk "9.9" absent,
            // the first "2.0" row is returned, and the first row is used only when neither
            // matches.
            val resolved = byPrimer ?: bySdk ?: latest
            return ResolveResult(resolved = resolved, warnings = warnings)
        }

        if (primer != null) {
            val found = compatibility.compatibility.firstOrNull { it.primerVersion == primer }
            if (found != null) return ResolveResult(resolved = found, warnings = warnings)

            warnings += "primerVersion=$primer is not present in the compatibility table; fallback to latest: ${latest.primerVersion}."
            return ResolveResult(resolved = latest, warnings = warnings)
        }

        // sdk != null
        check(sdk != null)
        val found = compatibility.compatibility.firstOrNull { it.spatialSDKVersion == sdk }
        if (found != null) return ResolveResult(resolved = found, warnings = warnings)

        warnings += "spatialSDKVersion=$sdk is not present in the compatibility table; fallback to latest: ${latest.spatialSDKVersion}."
        return ResolveResult(resolved = latest, warnings = warnings)
    }
}
