/*
 * Calls update and then refresh on host.owner, in that order, on each run.
 */
package com.stream.alquran;

    final class PodcastRefreshRunnable implements Runnable {
		final PlayerHost host;
		
		PodcastRefreshRunnable(PlayerHost host) {
			this.host = host;
		}
		
		@Override
		public void run() {
			host.owner.update();
			host.owner.refresh();
		}
	}
