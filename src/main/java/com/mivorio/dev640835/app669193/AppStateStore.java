/*
 * Keeps a single AppStateStore instance that class initialization builds the first time
 * Holder.INSTANCE is read; the private constructor blocks any other.
 */
package com.mivorio.dev640835.app669193;

/**
 * The app's state store, made once on first use.
 */
public final class AppStateStore {

    static class Holder {
        static final AppStateStore INSTANCE = new AppStateStore();
    }

    private AppStateStore() { }
}
