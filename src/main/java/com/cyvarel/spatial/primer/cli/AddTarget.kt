/*
 * Names the two places an add operation can target: editor or container.
 */
package com.cyvarel.spatial.primer.cli

enum class AddTarget {
    editor, container
}
