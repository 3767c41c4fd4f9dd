package com.veldanix.promotion.Unity3d;

/**
 * Implemented on the Unity side to receive a yes/no result.
 */
public interface BoolResultCallback {
    /**
     * For the GDPR window, this is false when the player left the box unticked.
     */
    void OnResult(boolean result);
}
