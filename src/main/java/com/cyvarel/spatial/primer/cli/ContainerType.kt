/*
 * Lists the four container kinds, in default and plain variants.
 */
package com.cyvarel.spatial.primer.cli

enum class ContainerType {
    DefaultWindowContainer, WindowContainer, DefaultStage, Stage
}
