package com.torrotro.impact.api;

/**
 * Performance figures that a plug-in may send with an acknowledgement; the library sends none.
 */
public class PerformaceStats {
}
