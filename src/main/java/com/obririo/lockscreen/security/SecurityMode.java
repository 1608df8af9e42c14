/*
 * Lock modes with the fixed integer indexes that are stored in preferences and in the serialized
 * password.
 */
package com.obririo.lockscreen.security;

public enum SecurityMode {
    None(0),
    Pattern(1),
    Password(2);

    private final int index;

    SecurityMode(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }

    /**
     * Unknown indexes map to None instead of failing, so 5 gives None.
     */
    public static SecurityMode valueOf(int index) {
        for (SecurityMode mode : SecurityMode.values()) {
            if (mode.getIndex() == index) {
                return mode;
            }
        }
        return SecurityMode.None;
    }
}
