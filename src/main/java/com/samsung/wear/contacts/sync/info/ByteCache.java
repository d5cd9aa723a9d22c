/*
 * Process-wide holder for one byte array. The JVM creates the single instance when getInstance()
 * first loads the holder class. setData keeps the reference without copying it.
 */
package com.samsung.wear.contacts.sync.info;

public class ByteCache {

    private byte[] data = null;

    private static class ByteCacheHolder {
        static ByteCache instance = new ByteCache();
    }

    public static ByteCache getInstance() {
        return ByteCacheHolder.instance;
    }

    public byte[] getData() {
        return ByteCacheHolder.instance.data;
    }

    public void setData(byte[] data) {
        if (ByteCacheHolder.instance.data == data) return;

        ByteCacheHolder.instance.data = data;
    }
}
