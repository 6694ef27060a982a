package com.elratix.eljocker;

/** How the screens hand tracks to AudioService. */
public enum PlayerType {
    STREAM
}
