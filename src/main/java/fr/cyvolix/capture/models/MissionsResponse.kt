/*
 * Wraps a list of missions, with a count that defaults to 0.
 */
package fr.cyvolix.capture.models

data class MissionsResponse(
    val missions: List<Mission>,
    val count: Int = 0
)
