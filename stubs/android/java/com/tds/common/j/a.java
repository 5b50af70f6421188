package com.tds.common.j;

/**
 * Stands in for a class of TapTap's TapSDK (common module), which is not served here. DeviceId
 * uses its class object only as a lock.
 */
public class a {
}
