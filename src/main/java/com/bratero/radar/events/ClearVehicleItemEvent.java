/*
 * Marker type with no fields; an instance means something only through its class.
 */
package com.bratero.radar.events;

public class ClearVehicleItemEvent {
}
