/*
 * Runnable that copies the audio service's playback position into the seek bar and current time
 * view, and posts the activity's refreshRunnable again one second later while the service is
 * playing.
 */
package com.stream.alquran;

    /**
     * Runnable task to update the progress bar.
     */
    final class PodcastProgressTask2 implements Runnable {

        final Podcast12529 activity;
        
        PodcastProgressTask2(final Podcast12529 activity) {
            this.activity = activity;
        }
        
        @Override
        public final void run() {

            // With no service bound, nothing is updated and the loop stops.
            if (activity.audioService == null) {
                return;
            }
            
            // check for a currently-running progress bar task.
            if (activity.seekBar != null) {
                final int position = activity.audioService.getPosition();

                // A position of -1 shows 0:00 instead of a formatted time.
                if (position != -1) {
                    activity.seekBar.setProgress(position);
                    // currentTimeView is not null-checked, so it must exist whenever seekBar does.
                    activity.currentTimeView.setText(TimeFormatter.formatMillis(position));
                }

                else {
                    activity.seekBar.setProgress(position);
                    activity.currentTimeView.setText("0:00");
                }

                // Paused or stopped playback gets this one refresh and no repost, which ends the
                // loop.
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.refreshRunnable, 1000);
                }
            }

            // initialize the progress bar.
            else {
            }
        }
    }
