/*
 * Names three media kinds: sticker, GIF and animation.
 */
package com.unity3d.player;

public enum OjiiType {

        STICKER,
        GIF,
        ANIMATION
    }
