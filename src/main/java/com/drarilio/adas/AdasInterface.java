package com.drarilio.adas;

/**
 * Device identity shared by the authorisation and upload parts.
 */
public class AdasInterface {
    /** Uuid the licence server issued to this install (null until known). */
    public static String sUuid;
    /** Device code (IMEI) sent with key, uuid and token requests. */
    public static String sDeviceCode;
}
