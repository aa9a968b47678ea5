/*
 * Mutable int box whose public value field can be read or set directly.
 */
package com.share.book.api;

/**
 * Holds an int value.
 */
public class IntHolder {
    public IntHolder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public int value;
}
