/*
 * A type with no fields, so an instance carries nothing beyond its class.
 */
package uk.co.garnolia.garnolia.data.realtime.events;

public class PemRealTimeUpdateEvent {
}
