/*
 * Process-wide static search target; reset restores the empty text, page -1 and offset 0.
 */
package com.alvario.easyview.ezview;

public class SearchState
{
    public static String searchText = "";
    public static int searchPage = -1;
    public static int searchOffset = 0;

    public static void reset()
    {
        SearchState.searchText = "";
        SearchState.searchPage = -1;
        SearchState.searchOffset = 0;
    }
}
