package com.dravira.ASMMobile.Model;

/**
 * A beacon as the page gets it (Gson, by field name).
 */
public class BeaconObject {
    /**
     * The field names are the JSON keys, so renaming a field changes what the page gets.
     */
    private final String uuid;
    private final String major;
    private final String minor;

    public BeaconObject(String uuid, String major, String minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }
}
