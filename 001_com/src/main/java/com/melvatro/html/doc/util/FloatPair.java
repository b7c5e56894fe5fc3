/*
 * A pair of public, unchecked floats; toString prints them as "first, second".
 */
package com.melvatro.html.doc.util;

public class FloatPair {
    public float first;
    public float second;

    public FloatPair(float f, float f2) {
        first = f;
        second = f2;
    }

    public String toString() {
        return (new StringBuilder()).append(first).append(", ").append(second).toString();
    }
}
