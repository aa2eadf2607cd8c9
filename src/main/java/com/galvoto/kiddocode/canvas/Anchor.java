/*
 * Reference points for placing text labels and images.
 */
package com.galvoto.kiddocode.canvas;

enum Anchor
{
    center,
    topleft,
    topright,
    bottomleft,
    bottomright
}
