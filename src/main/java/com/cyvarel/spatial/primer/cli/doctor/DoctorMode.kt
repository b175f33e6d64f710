/*
 * Names three doctor modes: offline only, Gradle only, and automatic.
 */
package com.cyvarel.spatial.primer.cli.doctor

enum class DoctorMode { OfflineOnly, GradleOnly, Auto }
