/*
 * Wraps an Android MediaPlayer with its own record of the player's state and last action, checking
 * that state before most calls so that invalid calls throw IllegalStateException instead of
 * reaching the platform. Three forwarder objects update the state from the platform's prepared,
 * completion and error callbacks before passing each event to an optional listener. For http,
 * https and rtsp sources it also runs its own play clock, used while the platform still reports
 * position 0. The usual order is setDataSource, prepareAsync, then start; reset and reinitialize
 * return to IDLE, and release ends use of the player.
 */
package com.stream.alquran;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

public final class MediaPlayerWrapper {

    /**
     * Replaces the player with a fresh one in IDLE and clears all source and clock fields. A
     * player still preparing is released on a thread of its own, so this call does not wait for
     * it.
     */
    public final void reinitialize() {
        boolean preparing = isPreparing();
        if (preparing) {
            Thread releaserThread = new Thread(new PlayerReleaser(player));
            releaserThread.start();
        } else if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        setState(PlayerState.IDLE);
        action = PlayerAction.NONE;
        dataSourceType = DataSourceType.NONE;
        dataSource = "";
        accumulatedMillis = 0L;
        playStartMillis = 0L;
        // Each new player needs the forwarders attached again, or the state would stop following
        // its callbacks; optional listeners are copied across only when set.
        player.setOnPreparedListener(preparedForwarder);
        player.setOnCompletionListener(completionForwarder);
        player.setOnErrorListener(errorForwarder);
        if(bufferingListener != null) player.setOnBufferingUpdateListener(bufferingListener);
        if(infoListener != null) player.setOnInfoListener(infoListener);
        if(seekCompleteListener != null) player.setOnSeekCompleteListener(seekCompleteListener);
        if(videoSizeListener != null) player.setOnVideoSizeChangedListener(videoSizeListener);
    }

    /**
     * Allowed states come from PlayerAction.isAllowedIn. The action is recorded before the check,
     * so it also reflects an attempt that then throws.
     */
    public final void setVolume(float leftVolume, float rightVolume) {
        setAction(PlayerAction.SET_VOLUME);
        if(canPerform(PlayerAction.SET_VOLUME)) {
            player.setVolume(leftVolume, rightVolume);
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * For streams the clock restarts at the target: seeking to 30000 while STARTED sets 30000
     * accumulated and starts timing now, while any other state leaves timing stopped.
     */
    public final void seekTo(int msec) {
        setAction(PlayerAction.SEEK_TO);
        if(canPerform(PlayerAction.SEEK_TO)) {
            player.seekTo(msec);
            if(streaming) {
                accumulatedMillis = msec;
                playStartMillis = state == PlayerState.STARTED ? System.currentTimeMillis() : 0L;
            }
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Only actions that report themselves as tracked replace the last recorded one.
     */
    final void setAction(PlayerAction newAction) {
        if(newAction.isTracked()) action = newAction;
    }

    final void setState(PlayerState newState) {
        if(newState != state) {
            state = newState;
        }
    }

    /**
     * Allowed only in IDLE, and any platform failure moves the wrapper to ERROR and rethrows the
     * same exception.
     */
    public final void setDataSource(String path) throws IOException {
        setAction(PlayerAction.SET_DATA_SOURCE);
        if(state != PlayerState.IDLE) {
            throw new IllegalStateException();
        }
        try {
            player.setDataSource(path);
            dataSourceType = DataSourceType.PATH_OR_URL;
            dataSource = path;
            setState(PlayerState.INITIALIZED);
            // Set after INITIALIZED because isRemoteSource looks at the source only while active;
            // a path starting "HTTP:" or "rtsp:" gives true, and a plain file path gives false.
            streaming = isRemoteSource();
        } catch(IllegalArgumentException e1) {
            setState(PlayerState.ERROR);
            throw e1;
        } catch (IllegalStateException e2) {
            setState(PlayerState.ERROR);
            throw e2;
        } catch (IOException e3) {
            setState(PlayerState.ERROR);
            throw e3;
        }
    }

    /**
     * Only allowed in IDLE, like setDataSource(String); the descriptor range is played as the
     * whole source (a bundled asset).
     */
    public final void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        if(state != PlayerState.IDLE) {
            throw new IllegalStateException();
        }
        try {
            player.setDataSource(fd, offset, length);
            dataSourceType = DataSourceType.FILE_DESCRIPTOR;
            dataSource = "";
            // Descriptor sources are never streams, so the play clock stays unused.
            streaming = false;
            setState(PlayerState.INITIALIZED);
        } catch(IllegalArgumentException e1) {
            setState(PlayerState.ERROR);
            throw e1;
        } catch (IOException e3) {
            setState(PlayerState.ERROR);
            throw e3;
        }
    }

    /**
     * Allowed in INITIALIZED and STOPPED; PreparedForwarder moves the state on to PREPARED.
     */
    public final void prepareAsync() {
        if(state != PlayerState.INITIALIZED && state != PlayerState.STOPPED) {
            throw new IllegalStateException();
        }
        setState(PlayerState.PREPARING);
        // PREPARING is set before the call so that release and reinitialize see an unfinished
        // preparation.
        player.prepareAsync();
    }

    /**
     * Allowed once prepared (also paused or completed). For streams the play clock starts here.
     */
    public final void start() {
        if(state != PlayerState.PREPARED && state != PlayerState.STARTED && state != PlayerState.PAUSED && state != PlayerState.PLAYBACK_COMPLETED) {
            throw new IllegalStateException();
        }
        player.start();
        if(streaming) {
            // Time from before a pause is already in accumulatedMillis, so only the new interval
            // starts here.
            playStartMillis = System.currentTimeMillis();
        }
        setState(PlayerState.STARTED);
    }

    /**
     * Does nothing before the player is prepared, as there is nothing to stop yet.
     */
    public final void stop() {
        if(state == PlayerState.PREPARED || state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.PLAYBACK_COMPLETED) {
            player.stop();
            setState(PlayerState.STOPPED);
        }
    }

    /**
     * Milliseconds, or 0 while no prepared source is known.
     */
    public final int getDuration() {
        if(state == PlayerState.PREPARED || state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.STOPPED || state == PlayerState.PLAYBACK_COMPLETED) {
            return player.getDuration();
        }
        return 0;
    }

    public final void setLooping(boolean looping) {
        setAction(PlayerAction.SET_LOOPING);
        if(canPerform(PlayerAction.SET_LOOPING)) {
            player.setLooping(looping);
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * True in INITIALIZED, PREPARING, PREPARED, PAUSED and PLAYBACK_COMPLETED, and otherwise
     * whenever isPlaying is true; going through isPlaying also records IS_PLAYING as the last
     * action.
     */
    public final boolean isActive() {
        return isPlaying() || isPaused() || state == PlayerState.INITIALIZED || state == PlayerState.PREPARING || state == PlayerState.PREPARED || state == PlayerState.PLAYBACK_COMPLETED;
    }

    public final boolean canPerform(PlayerAction action) {
        return action.isAllowedIn(state);
    }

    /**
     * Compares the first five or six characters ignoring case, so "HTTPS:" counts; the length
     * checks keep substring from throwing on short values such as "rtsp".
     */
    public final boolean isRemoteSource() {
        boolean remote = false;
        if(isActive()) {
            if(dataSourceType == DataSourceType.PATH_OR_URL) {
                boolean http = false;
                boolean https = false;
                boolean rtsp = false;
                if(dataSource != null) {
                    if (dataSource.length() > 4 && "http:".equalsIgnoreCase(dataSource.substring(0, 5))) {
                        http = true;
                    } else if (dataSource.length() > 5 && "https:".equalsIgnoreCase(dataSource.substring(0, 6))) {
                        https = true;
                    } else if (dataSource.length() > 4 && "rtsp:".equalsIgnoreCase(dataSource.substring(0, 5))) {
                        rtsp = true;
                    }
                }
                remote = http || https || rtsp;
            }
        }
        return remote;
    }

    public final boolean isFileSource() {
        // Same check for a "file:" prefix, which also needs the wrapper to be active and the
        // source to be a path or URL.
        return isActive() && dataSourceType == DataSourceType.PATH_OR_URL && dataSource != null && dataSource.length() > 4 && "file:".equalsIgnoreCase(dataSource.substring(0, 5));
    }

    public final boolean isPlaying() {
        setAction(PlayerAction.IS_PLAYING);
        return canPerform(PlayerAction.IS_PLAYING) && player.isPlaying();
    }

    public final boolean isPaused() {
        return state == PlayerState.PAUSED;
    }

    /**
     * For streams, the time since the last start is added to the clock: started at 10000, paused
     * at 14000 with 2000 already stored gives 6000.
     */
    public final void pause() {
        setAction(PlayerAction.PAUSE);
        if(canPerform(PlayerAction.PAUSE)) {
            player.pause();
            if (streaming && playStartMillis > 0L) {
                accumulatedMillis += System.currentTimeMillis() - playStartMillis;
                playStartMillis = 0L;
            }
            setState(PlayerState.PAUSED);
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Runs without any state check, and leaves dataSourceType, dataSource and the streaming flag
     * unchanged.
     */
    public final void reset() {
        setAction(PlayerAction.RESET);
        player.reset();
        if(streaming) {
            playStartMillis = 0L;
            accumulatedMillis = 0L;
        }
        setState(PlayerState.IDLE);
    }

    /**
     * Afterwards player is null, so any call that reaches it throws NullPointerException until
     * reinitialize creates a new one.
     */
    public final synchronized void release() {
        boolean preparing = isPreparing();
        setAction(PlayerAction.RELEASE);
        setState(PlayerState.RELEASING);
        if(preparing) {
            Thread releaserThread = new Thread(new PlayerReleaser(player));
            releaserThread.start();
        } else {
            player.release();
        }
        setState(PlayerState.RELEASED);
        player = null;
    }

    /**
     * For streams, a non-zero platform position is trusted: the clock is dropped and streaming is
     * turned off, so later calls read the platform directly. While the platform reports 0, the
     * estimate is the stored time plus the running interval, so 6000 stored and started 1500 ms
     * ago gives 7500. With no timing at all, or when the action is not allowed, the result is 0.
     */
    public final int getCurrentPosition() {
        setAction(PlayerAction.GET_CURRENT_POSITION);
        if(canPerform(PlayerAction.GET_CURRENT_POSITION)) {
            if(streaming) {
                int position = player.getCurrentPosition();
                if (position == 0) {
                    if (accumulatedMillis > 0L || playStartMillis > 0L) {
                        position = (int) (accumulatedMillis + (playStartMillis > 0L ? System.currentTimeMillis() - playStartMillis : 0L));
                        return position;
                    }
                } else {
                    accumulatedMillis = 0L;
                    playStartMillis = 0L;
                    streaming = false;
                    return position;
                }
            } else {
                return player.getCurrentPosition();
            }
        }
        return 0;
    }

    private boolean isPreparing() {
        return state == PlayerState.PREPARING;
    }

    /**
     * Package-private; starts in IDLE with a new platform player wired to the three forwarders.
     */
    MediaPlayerWrapper() {
        dataSourceType = DataSourceType.NONE;
        dataSource = "";
        preparedForwarder = new PreparedForwarder(this);
        completionForwarder = new CompletionForwarder(this);
        errorForwarder = new ErrorForwarder(this);
        streaming = false;
        player = new MediaPlayer();
        state = PlayerState.IDLE;
        action = PlayerAction.NONE;
        player.setOnPreparedListener(preparedForwarder);
        player.setOnCompletionListener(completionForwarder);
        player.setOnErrorListener(errorForwarder);
    }

    private MediaPlayer.OnPreparedListener preparedForwarder;
    private MediaPlayer.OnCompletionListener completionForwarder;
    private MediaPlayer.OnErrorListener errorForwarder;
    PlayerRef sink;
    DataSourceType dataSourceType;
    String dataSource;
    /**
     * Stream play time in milliseconds gathered before the current run.
     */
    long accumulatedMillis;
    /**
     * Wall-clock start of the current stream run, or 0 while not timing.
     */
    long playStartMillis;
    boolean streaming;
    MediaPlayer player;
    /**
     * Volatile, so writes from the callback forwarders and from callers are visible across
     * threads.
     */
    volatile PlayerState state;
    volatile PlayerAction action;
    private SourceListener sourceListener;
    private StateListener stateListener;
    MediaPlayer.OnPreparedListener preparedListener;
    MediaPlayer.OnCompletionListener completionListener;
    MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;
    MediaPlayer.OnInfoListener infoListener;
    MediaPlayer.OnSeekCompleteListener seekCompleteListener;
    private MediaPlayer.OnVideoSizeChangedListener videoSizeListener;
}
