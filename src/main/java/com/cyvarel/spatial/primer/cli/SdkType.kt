/*
 * Defines two SDK kinds, spatial and primer, as lowercase enum constants.
 */
package com.cyvarel.spatial.primer.cli

enum class SdkType {
    spatial,
    primer
}
