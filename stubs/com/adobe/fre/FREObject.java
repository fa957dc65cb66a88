package com.adobe.fre;

/**
 * Stand-in for the Adobe AIR runtime's Java API (the host, not served): an ActionScript value,
 * here only a string.
 */
public class FREObject {
    private final String value;

    private FREObject(String value) {
        this.value = value;
    }

    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    public String getAsString() {
        return value;
    }
}
