/*
 * One gray component, which the base class's toRGB copies to r, g and b.
 */
package org.jpedal.color;

/**
 * DeviceGray.
 */
public class DeviceGrayColorSpace extends ColorSpace {

    public DeviceGrayColorSpace() {
        id = 1568372915;
    }
}
