/*
 * Removal target kinds; the only constant is editor.
 */
package com.cyvarel.spatial.primer.cli

enum class RemoveTarget {
    editor
}
