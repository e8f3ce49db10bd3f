/*
 * Declares no methods; MediaPlayerWrapper keeps a private field of this type.
 */
package com.stream.alquran;

public interface SourceListener {
}
