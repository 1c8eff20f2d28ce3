/*
 * Serializable alarm settings, off by default at 07:30 with no station set.
 */
package no.obvaza.radiojunkie.model

import kotlinx.serialization.Serializable

@Serializable
data class AlarmConfig(
    val enabled: Boolean = false,
    val hour: Int = 7,
    val minute: Int = 30,
    val stationStreamUrl: String = ""
) {
    /**
     * Zero-pads both parts: hour 7, minute 5 gives 07:05.
     */
    val formattedTime: String get() = "%02d:%02d".format(hour, minute)
}
