package com.cyvarel.spatial.primer.cli

/**
 * Which source to resolve artifacts, scripts, prebuilts, and templates against.
 */
internal enum class DownloadSource {
    /**
     * Entry names are lowercase, so renaming one changes the string it yields.
     */
    internal,
    cn,
    global,
}
