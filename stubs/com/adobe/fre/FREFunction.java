package com.adobe.fre;

/**
 * Stand-in for the Adobe AIR runtime's Java API (the host, not served): a function that
 * ActionScript calls through the context's function map.
 */
public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
