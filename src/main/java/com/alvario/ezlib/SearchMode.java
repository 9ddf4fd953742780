/*
 * Chooses whether a search checks file names, contents, both or nothing.
 */
package com.alvario.ezlib;

public enum SearchMode {
    NONE,
    FILENAME,
    CONTENTS,
    ALL,
}
