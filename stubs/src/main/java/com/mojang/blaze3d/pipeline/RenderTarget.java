// Stand-in of the host (Mojang's blaze3d) for the launcher: plain code written from the mod's calls.
package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;

/** The window's picture: the last frame drawn. */
public class RenderTarget {
    public final BufferedImage image;

    public RenderTarget(int width, int height) { image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB); }
}
