/*
 * Carries one attribute string, fixed in the constructor and read through getAttribute.
 */
package com.brasario.main.event;

public class HaloAttributeRemovedEvent {

    String attribute;

    public HaloAttributeRemovedEvent(String attrib){

        this.attribute=attrib;
    }

    public String getAttribute(){
        return this.attribute;
    }
}
