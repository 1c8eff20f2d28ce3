/*
 * Names five playback states: idle, connecting, playing, paused and error.
 */
package no.obvaza.radiojunkie.model

enum class PlaybackStatus { IDLE, CONNECTING, PLAYING, PAUSED, ERROR }
