package com.WelvoMex;

        /**
         * Passes loaded stream info for one audio item back to the player.
         */
        final class StreamInfoLoadListener implements MetadataFetchTask.LoadListener {
        	
            final AudioItem item;
        	final Audio608146 this$0;

            StreamInfoLoadListener(Audio608146 aimediaplayer, AudioItem audioitem) {
                super();
                this$0 = aimediaplayer;
                item = audioitem;
            }

            @Override
            public final void onLoaded(StreamInfo streaminfo) {
                this$0.showTrackInfo(item, streaminfo);
            }

            @Override
            public final void onError(String s, int i) {
                // The text is kept only for error codes -3 and -1; other errors are dropped.
                if(i == -3 || i == -1)
                {
                    this$0.lastBadHtml = s;
                }
            }
    }
