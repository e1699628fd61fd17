/*
 * Plain holder pairing a slot name with its priority and source string.
 */
package com.syveria.ads;

public class AdSlotInfo {
    public String name;
    public int priority;
    public String source;

    public AdSlotInfo(String name, int priority, String source) {
        this.name = name;
        this.priority = priority;
        this.source = source;
    }
}
