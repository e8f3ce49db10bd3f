/*
 * Adds nothing to BaseCallback, so implementations provide only its members.
 */
package com.stream.alquran;

public interface PlaybackControl extends BaseCallback{

}
