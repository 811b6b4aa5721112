/*
 * Stateless string helpers; each method stands alone and reads only its arguments, apart from
 * getJson, which reads an asset through the given context.
 */
package com.mibevel.rearviewmirror.utils;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 字符串工具
 */
public class StringUtils {

    /** 是否为大陆手机号 */
    public static boolean isTruePhone(String phone) {
        // Eleven digits, starting with 1 and then 3 to 9: "13812345678" passes, "12345678901"
        // fails.
        return phone != null && phone.matches("^1[3-9]\\d{9}$");
    }

    /** 读取assets下的文本文件 */
    public static String getJson(String fileName, Context context) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(fileName), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks, so the lines are joined together. On an IOException
                // the text read so far, possibly empty, is returned.
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /** 反馈图片列表中的url以逗号连接(跳过添加按钮项) */
    public static String getpicture(List<?> datas) {
        StringBuilder sb = new StringBuilder();
        for (Object o : datas) {
            // Only map items with a String url count: [{url=a}, add item, {url=b}] gives "a,b".
            if (o instanceof Map && ((Map<?, ?>) o).get("url") instanceof String) {
                if (sb.length() > 0) sb.append(',');
                sb.append(((Map<?, ?>) o).get("url"));
            }
        }
        return sb.toString();
    }

    /** 保留两位小数 */
    public static String keepTwoDecimal(String number) {
        if (TextUtils.isEmpty(number)) return "0.00";
        // HALF_UP rounds "1.005" to "1.01". Text that isn't a number throws NumberFormatException.
        return new BigDecimal(number).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    public static String keepTwoDecimal(double number) {
        return keepTwoDecimal(String.valueOf(number));
    }

    /** a=1&b=2 形式的字符串转为json字符串 */
    public static String getJsonStrByQueryUrl(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            // Pairs without "=" or with an empty key are skipped, values are not URL-decoded, and
            // a repeated key keeps its last value. For example, "a=1&b=2" gives {"a":"1","b":"2"}.
            if (i > 0) map.put(pair.substring(0, i), pair.substring(i + 1));
        }
        return JSON.toJSONString(map);
    }
}
