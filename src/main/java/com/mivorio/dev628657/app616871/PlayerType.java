package com.mivorio.dev628657.app616871;

/**
 * How the audio screens play their tracks; stored by name in the podcast preferences.
 */
public enum PlayerType {
    STREAM
}
