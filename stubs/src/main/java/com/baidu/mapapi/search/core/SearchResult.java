// Stand-in for the Baidu search SDK (not served): only the members this app calls.
package com.baidu.mapapi.search.core;

public class SearchResult {
    public enum ERRORNO { NO_ERROR, RESULT_NOT_FOUND, PERMISSION_UNFINISHED, NETWORK_ERROR }

    public ERRORNO error = ERRORNO.NO_ERROR;
}
