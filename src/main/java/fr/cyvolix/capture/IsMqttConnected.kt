/*
 * Reports the MQTT connection state by returning checkMqttHeartbeat's result.
 */
package fr.cyvolix.capture

fun MainActivity.isMqttConnected(): Boolean { return checkMqttHeartbeat() }
