/*
 * Carries a single string item, stored and returned exactly as passed.
 */
package com.bratero.radar.events;

public class GetVehicleCountEvent {
    private String Item;

    public GetVehicleCountEvent(String Item){
        this.Item = Item;
    }

    public String getItem(){
        return Item;
    }
}
