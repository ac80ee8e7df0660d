package com.dravira.pushmaster.Model;

/**
 * The push vendors. brand is the server's notificationType for the vendor, so it must be numeric.
 */
public enum PushTargetEnum {
    /**
     * These strings go to the server as they are; changing one changes what it receives.
     */
    BAIDUPUSH("3"),
    HUAWEI("4"),
    XIAOMI("5");

    public final String brand;

    PushTargetEnum(String brand) {
        this.brand = brand;
    }
}
