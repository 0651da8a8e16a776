/*
 * Opens the track-info dialog for an item without fetched metadata: it removes dialog 3, clears
 * the pending request and fills title and description from the item.
 */
package com.WelvoMex;

final class TrackInfoShowRunnable implements Runnable {
			final private AudioItem item;
			final private Audio608125 owner;

			TrackInfoShowRunnable(final Audio608125 owner, final AudioItem item) {
				this.owner = owner;
				this.item = item;
			}

			@Override
			public final void run() {
				owner.removeDialog(3);
				owner.trackInfoTask = null;
				owner.pendingTrackInfoItem = null;
				owner.trackInfoTitle = item.title;
				// These blanks match what TrackInfoCallbackImpl sets for a null TrackInfo, so both
				// paths leave the same field values.
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = item.description;
				owner.trackInfoScrollY = 0;
				owner.showingTrackInfo = true;
				owner.showDialog(2);
			}

		}
