/*
 * Holds the build version: splitting "HW-1.2.0" on hyphens yields "1.2.0".
 */
package com.syveria.ads;

public interface BuildInfo {
    String VERSION = "HW-1.2.0".split("-")[1];
}
