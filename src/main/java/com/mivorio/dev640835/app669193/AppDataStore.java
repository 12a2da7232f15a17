/*
 * Keeps a single AppDataStore instance that class initialization builds the first time
 * Holder.INSTANCE is read; the private constructor blocks any other.
 */
package com.mivorio.dev640835.app669193;

/**
 * The app's data store, made once on first use.
 */
public final class AppDataStore {

    static class Holder {
        static final AppDataStore INSTANCE = new AppDataStore();
    }

    private AppDataStore() { }
}
