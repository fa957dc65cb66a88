package com.adobe.fre;

/**
 * Stand-in for the Adobe AIR runtime's Java API (the host, not served): the extension's
 * initializer, which the runtime creates from its class name.
 */
public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
