/*
 * Passes a fetched StreamInfo with its stored item to the owner's showTrackInfo.
 */
package com.WelvoMex;

final class TrackInfoDownloadListener implements MetadataFetchTask.LoadListener {
			final private AudioItem item;
			final private Audio608125 owner;
			
			TrackInfoDownloadListener(final Audio608125 owner, final AudioItem item) {
				this.owner = owner;
				this.item = item;
			}
			
			@Override
			public final void onLoaded(final StreamInfo streamInfo) {
				owner.showTrackInfo(item, streamInfo);
			}
			
			@Override
			public final void onError(final String url, final int code) {
				// Only codes -3 and -1 record the URL in lastBadHtml; any other error code is
				// ignored.
				if (code == -3 || code == -1)
					owner.lastBadHtml = url;
			}
		};
