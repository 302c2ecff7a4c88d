/*
 * The two kinds of DeviceGroup. DeviceGroup lets a device belong to only one Room, but to any
 * number of custom groups.
 */
package com.miraro.connected.device;

public enum GroupType
{
    Room, CustomGroup
}
