package com.norlerio.armorxmail.activity;

/**
 * Holder of two strings fixed at construction, read back through getFirst and getSecond, with no
 * setters.
 */
final class SwappedPair {
    public SwappedPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    private String first = null;
    private String second = null;

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }
}
