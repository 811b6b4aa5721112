// Stand-in for the Baidu map SDK (not served): the cloud search entry, which drives the SDK's cloud centre.
package com.baidu.mapapi.cloud;

import com.baidu.platform.comjni.map.cloud.ICloudCenter;

/**
 * LBS cloud search (local search, detail, reverse geocoding) at api.map.baidu.com; each QUERY is the request's
 * parameters (ak, geotable_id, q, region, location...). The results go to the listener given to init.
 */
public class CloudManager {
    private static final String HOST = "https://api.map.baidu.com/";
    private static CloudManager instance;
    private final ICloudCenter center;

    private CloudManager() {
        try {  // the centre lives in the SDK's platform part, which the app carries
            center = (ICloudCenter) Class.forName(ICloudCenter.class.getPackage().getName() + ".a_2").newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized CloudManager getInstance() {
        if (instance == null) instance = new CloudManager();
        return instance;
    }

    public void init(CloudListener listener) {
        center.a(listener);
    }

    public boolean localSearch(String query) {
        return center.a(HOST + "geosearch/v3/local?" + query);
    }

    public boolean detailSearch(String uid, String query) {
        return center.b(HOST + "geosearch/v3/detail/" + uid + "?" + query);
    }

    public boolean rgcSearch(String query) {
        return center.c(HOST + "cloudrgc/v1?" + query);
    }
}
