/*
 * Lists the sources that download configuration can be fetched from.
 */
package com.cyvarel.spatial.primer.cli.utils

enum class DownloadSource { INTERNAL, CN, GLOBAL }
