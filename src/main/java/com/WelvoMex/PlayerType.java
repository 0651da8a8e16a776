package com.WelvoMex;

/** How the screens play their tracks: streamed by the AudioService. */
public enum PlayerType {
    STREAM
}
