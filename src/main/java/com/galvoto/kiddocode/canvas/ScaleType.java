package com.galvoto.kiddocode.canvas;

/**
 * Chooses how SpriteView.getDestRect maps the image or frame into the view.
 */
enum ScaleType
{
    exactFit,   // Image is scaled to fit the width and height proportionally
    horzFit,    // Image is scaled horizontally and centered vertically
    vertFit,    // Image is scaled vertically and centered horizontally
    scaleFill,  // Image is stretched to fill the view.
}
