package com.veldanix.promotion.Unity3d;

/**
 * Implemented on the Unity side to be told that something happened.
 */
public interface SimpleCallback {
    /**
     * Used when a shown promotion closes, and when a fetched square has loaded.
     */
    void OnCallback();
}
