/*
 * Names the two output formats a command may produce: plain text or JSON.
 */
package com.cyvarel.spatial.primer.cli.output

enum class OutputFormat { text, json }
