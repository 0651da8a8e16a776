/*
 * Hands a loaded StreamInfo for its item to the owner's showTrackInfo; on error it records the
 * failing URL in the owner's lastBadHtml only for codes -3 and -1, and other codes have no effect.
 */
package com.WelvoMex;

        final class StreamInfoLoadListener implements MetadataFetchTask.LoadListener {
        	
            final AudioItem item;
        	final Audio608146 owner;

            StreamInfoLoadListener(Audio608146 player, AudioItem item) {
                super();
                owner = player;
                this.item = item;
            }

            @Override
            public final void onLoaded(StreamInfo streamInfo) {
                owner.showTrackInfo(item, streamInfo);
            }

            @Override
            public final void onError(String url, int code) {
                if(code == -3 || code == -1)
                {
                    owner.lastBadHtml = url;
                }
            }
    }
