/*
 * Keeps the two limits as package-private statics, which any class of the package can write or
 * read.
 */
package com.mivorio.dev640835.app669193;

/**
 * The largest bitmap size the GPU takes, as MaxTextureSizeLinearLayout records it on its first
 * hardware-accelerated draw; 0 until then.
 */
public final class TextureLimits {

    static int maxWidth;
    static int maxHeight;

    private TextureLimits() { }
}
