/*
 * Supplies temporary OSS credentials by calling UploadManager.requestToken through the handler's
 * runner and unpacking the reply. It returns null on any failure, including the empty reply from a
 * non-200 response, which fails JSON parsing.
 */
package com.drarilio.adas;

import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;

import org.json.JSONObject;

class FederationTokenProvider extends OSSFederationCredentialProvider {
    final OssInitHandler initHandler;

    FederationTokenProvider(OssInitHandler initHandler) {
        this.initHandler = initHandler;
    }

    @Override
    public OSSFederationToken getFederationToken() {
        try {
            String strKey = initHandler.runner.uploader.requestToken();
            JSONObject result = new JSONObject(strKey);
            // Expected reply is {"ret":0,"key":"..."}, where key is itself a JSON string holding
            // AccessKeyId, AccessKeySecret, SecurityToken and Expiration; a nonzero ret logs msg
            // and falls through to null.
            if (result.getInt("ret") == 0) {
                String strJson = result.getString("key");
                JSONObject json = new JSONObject(strJson);
                String ak = json.getString("AccessKeyId");
                String sk = json.getString("AccessKeySecret");
                String token = json.getString("SecurityToken");
                String expiration = json.getString("Expiration");
                OSSFederationToken ossFeToken = new OSSFederationToken(ak, sk, token, expiration);
                return ossFeToken;
            } else {
                AppUtils.logDebug(initHandler.runner.uploader.TAG, "get token fail " + result.getString("msg"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
