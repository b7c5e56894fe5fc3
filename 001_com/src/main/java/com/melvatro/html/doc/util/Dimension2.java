/*
 * A mutable x/y point. add, subtract, offsetY and setLocation change it in place, and copy()
 * returns a separate point.
 */
package com.melvatro.html.doc.util;

public class Dimension2 {
    private float x;
    private float y;

    public Dimension2(float f, float f2) {
        x = f;
        y = f2;
    }

    public String toString() {
        return (new StringBuilder()).append(x).append(", ").append(y).toString();
    }

    public void setX(float f) {
        x = f;
    }

    public void setY(float f) {
        y = f;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setLocation(float f, float f2) {
        x = f;
        y = f2;
    }

    /**
     * Adds component-wise in place. Passing this point as the argument doubles both coordinates.
     */
    public void add(Dimension2 dimension1) {
        x += dimension1.getX();
        y += dimension1.getY();
    }

    public void subtract(Dimension2 dimension1) {
        x -= dimension1.getX();
        y -= dimension1.getY();
    }

    public void offsetY(float f) {
        y += f;
    }

    public Dimension2 getNext() {
        return null;
    }

    public Dimension2 copy() {
        return new Dimension2(x, y);
    }

}
