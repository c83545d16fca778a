// A stand-in for the server's API: only the sounds that the plug-in plays.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_HARP,
    BLOCK_NOTE_BLOCK_GUITAR,
    BLOCK_NOTE_BLOCK_CHIME,
    BLOCK_NOTE_BLOCK_BASEDRUM,
    BLOCK_NOTE_BLOCK_BASS,
    BLOCK_NOTE_BLOCK_FLUTE
}
