package com.engine.sdk.utils.fastjson;

/**
 * Read-only view of a JSON result; the getters return "" when a value is absent.
 */
public interface Helper {

    /**
     * <br> Description:获取错误详情</p>
     * @return ""默认
     */
    public String getResMsg();
    /**
     * <br> Description:Json获取 某个key 对应的value</p>
     */
    public String getContentByKey(String key);

    /**
     * <br> Description:获取错误码</p>
     * @return ""默认
     */
    public String getResCode();
}
