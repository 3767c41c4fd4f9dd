package com.veldanix.promotion.Unity3d;

/**
 * Implemented on the Unity side to receive an int result, such as a PromotionResultEnum value.
 */
public interface IntResultCallback {
    /**
     * Receives the GetValue number, to be matched against PromotionResultEnum by value.
     */
    void OnResult(int result);
}
