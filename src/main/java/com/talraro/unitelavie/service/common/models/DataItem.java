/*
 * Immutable holder for a shared file's name, length and stream, set once in the constructor. The
 * stream stays open here, and reading and closing it is left to the code that receives it.
 */
package com.talraro.unitelavie.service.common.models;

import java.io.InputStream;

/**
 * One file to be shared: its display name, byte length and an open stream to read it from. Not
 * sent on the wire.
 */
public class DataItem {

    /**
     * Used as given; no check is made for null or empty.
     */
    private final String name;

    private final long length;

    /**
     * Held as given; whoever reads it is responsible for closing it.
     */
    private final InputStream inputStream;

    public DataItem(String name, long length, InputStream inputStream) {
        this.name = name;
        this.length = length;
        this.inputStream = inputStream;
    }

    public String getName() {
        return name;
    }

    public long getLength() {
        return length;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public String toString() {
        // Only name and length appear, so logging an item never touches the stream.
        return "DataItem{name='" + name + "', length=" + length + "}";
    }
}
