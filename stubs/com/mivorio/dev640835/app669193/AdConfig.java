// Stand-in for the ad SDK's configuration, which can't be had here: only the ad positions the
// screens name.
package com.mivorio.dev640835.app669193;

public final class AdConfig {

    private AdConfig() { }

    public enum Position { CONTENT }
}
