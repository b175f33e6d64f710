package com.cyvarel.spatial.primer.cli.context

/** Process-wide flags set from the global `--json` and `--no-banner` options. */
object GlobalContext {
    /**
     * When true, the banner is skipped and JSON is printed instead of text, so stdout stays
     * parseable.
     */
    var isJsonMode: Boolean = false

    var isNoBannerMode: Boolean = false
}
