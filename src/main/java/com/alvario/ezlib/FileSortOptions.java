package com.alvario.ezlib;

/**
 * How file lists compare names. With smart sort on, runs of digits compare by their value
 * ("2" before "10"); with it off, names compare letter by letter.
 */
public class FileSortOptions {

    private static boolean smartSort = true;

    public static void setSmartSort(boolean smart) {
        smartSort = smart;
    }

    static boolean isSmartSort() {
        return smartSort;
    }
}
