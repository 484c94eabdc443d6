/*
 * Passes a detected mission unchanged to showGpsDetectionConfirmation on MainActivity.
 */
package fr.cyvolix.capture

import fr.cyvolix.capture.models.Mission

fun MainActivity.showDetectedMission(detected: Mission) {
    showGpsDetectionConfirmation(detected)
}
