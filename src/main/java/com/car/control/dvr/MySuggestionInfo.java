package com.car.control.dvr;

import com.baidu.mapapi.search.sug.SuggestionResult;

/**
 * A suggestion kept in the search history; a blank one is the "clear history" row.
 */
public class MySuggestionInfo extends SuggestionResult.SuggestionInfo {
    public MySuggestionInfo() {
    }
}
