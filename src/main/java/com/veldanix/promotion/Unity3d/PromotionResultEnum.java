package com.veldanix.promotion.Unity3d;

/**
 * Results given to the ShowPromotion callback; the int values are what crosses to the Unity side.
 */
public enum PromotionResultEnum {
    PROMOTION_LOADED(0),
    PROMOTION_LOADED_WITH_VIDEO(1),
    PROMOTION_FAILED_UNDEFINED_ERROR(2),
    PROMOTION_FAILED_ALREADY_IN_PROGRESS(3),
    /**
     * ShowPromotion reports these two when it opens the GDPR window first instead of loading.
     */
    __PROMOTION_GDPR_ACCEPTED(4),
    __PROMOTION_GDPR_REFUSED(5);

    private final int value;
    private PromotionResultEnum(int value) {
        this.value = value;
    }

    public int GetValue()
    {
        return value;
    }
}
