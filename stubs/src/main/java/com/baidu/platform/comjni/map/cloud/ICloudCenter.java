// Part of the Baidu map SDK stand-in (not served): the cloud search centre that CloudManager drives.
package com.baidu.platform.comjni.map.cloud;

import com.baidu.mapapi.cloud.CloudListener;

/**
 * Cloud search entry points: a(listener) sets the result listener; a, b and c start a search,
 * detail search and reverse geocoding request for a url, false when nothing was sent.
 */
public interface ICloudCenter {
    void a(CloudListener listener);

    boolean a(String url);

    boolean b(String url);

    boolean c(String url);
}
