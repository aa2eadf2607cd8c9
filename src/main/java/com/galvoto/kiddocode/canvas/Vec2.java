/*
 * Mutable float pair for positions and sizes. For example, setScaled with (2, 3) and 1.5 stores
 * (3, 4.5).
 */
package com.galvoto.kiddocode.canvas;

/**
 * a 2D vector
 */
class Vec2
{
    public float x;
    public float y;

    public Vec2 (float newX, float newY)
    {
        x = newX;
        y = newY;
    }

    public Vec2 (Vec2 that)
    {
        this.x = that.x;
        this.y = that.y;
    }

    public void set (Vec2 other)
    {
        this.x = other.x;
        this.y = other.y;
    }

    public void setScaled (Vec2 other, float scale)
    {
        this.x = scale * other.x;
        this.y = scale * other.y;
    }


}
