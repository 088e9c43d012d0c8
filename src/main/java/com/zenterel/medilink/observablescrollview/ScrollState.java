package com.zenterel.medilink.observablescrollview;

/**
 * Direction of the last scroll, reported when the finger is lifted. UP means the content moved
 * up (the user scrolled towards the end).
 */
public enum ScrollState {
    STOP,
    UP,
    DOWN,
}
