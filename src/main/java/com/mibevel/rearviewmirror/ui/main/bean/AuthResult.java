/*
 * Pulls the status and the result_code value out of an authorization result map. Fields stay null
 * when the map or its result entry is missing.
 */
package com.mibevel.rearviewmirror.ui.main.bean;

import java.util.Map;

/**
 * 支付宝授权结果: resultStatus, 以及 result 串 (key=value&...) 中的 result_code
 */
public class AuthResult {
    private String resultStatus;
    private String resultCode;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        String result = rawResult.get("result");
        if (result == null) {
            return;
        }
        // Pairs are split on &, and a later result_code pair overwrites an earlier one. For
        // example, "success=true&result_code={200}" gives "200" with removeBrackets and "{200}"
        // without it.
        for (String pair : result.split("&")) {
            if (pair.startsWith("result_code=")) {
                resultCode = pair.substring("result_code=".length());
                // 值可能带有 {} 包裹
                if (removeBrackets && resultCode.startsWith("{") && resultCode.endsWith("}")) {
                    resultCode = resultCode.substring(1, resultCode.length() - 1);
                }
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }
}
