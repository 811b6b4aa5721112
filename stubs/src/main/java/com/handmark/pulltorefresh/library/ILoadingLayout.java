// Stand-in for the handmark PullToRefresh library (not served): only the members this app calls.
package com.handmark.pulltorefresh.library;

/** Text of the pull-to-refresh loading header. */
public interface ILoadingLayout {
	void setLastUpdatedLabel(CharSequence label);
}
