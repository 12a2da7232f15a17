/*
 * Two choices for an episode; because the settings store the constant names, renaming a constant
 * breaks saved values.
 */
package com.mivorio.dev640835.app669193;

/**
 * How a podcast episode is played: streamed from its address, or downloaded to the device's
 * cache first and played from there. The constant names are what the settings store.
 */
public enum PlayerMode {
    STREAM,
    DOWNLOAD
}
