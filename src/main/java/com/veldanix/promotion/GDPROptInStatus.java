/*
 * Three consent states with fixed integer codes (0 accepted, 1 refused, 2 first launch),
 * convertible both ways through GetValue and FromValue.
 */
package com.veldanix.promotion;

public enum GDPROptInStatus {
    GDPR_ACCEPTED(0),
    GDPR_REFUSED(1),
    GDPR_FIRST_LAUNCH(2);

    private final int value;
    private GDPROptInStatus(int value) {
        this.value = value;
    }

    public int GetValue()
    {
        return value;
    }

    public static GDPROptInStatus FromValue(int value)
    {
        switch (value)
        {
            case 0:
                return GDPR_ACCEPTED;
            case 1:
                return GDPR_REFUSED;
            case 2:
                return GDPR_FIRST_LAUNCH;
            default:
                // Codes outside 0 to 2 throw instead of mapping to a default state.
                throw new RuntimeException("Wrong value given to FromValue");
        }
    }
}
