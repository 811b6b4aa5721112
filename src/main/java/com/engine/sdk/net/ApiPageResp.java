/*
 * Response envelope for paged endpoints. The shared status and error fields come from ApiResp, and
 * data holds one Page with its index, the total page count and that page's items.
 */
package com.engine.sdk.net;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * 分页接口返回的结构: data 为一页数据
 */
public class ApiPageResp<T> extends ApiResp<ApiPageResp.Page<T>> {

    public static class Page<T> {
        private int pageIndex;
        private int totalPage;
        private List<T> pageData;

        public int getPageIndex() {
            return pageIndex;
        }

        public void setPageIndex(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        public int getTotalPage() {
            return totalPage;
        }

        public void setTotalPage(int totalPage) {
            this.totalPage = totalPage;
        }

        /**
         * Null when the response carried no item list.
         */
        @Nullable
        public List<T> getPageData() {
            return pageData;
        }

        public void setPageData(List<T> pageData) {
            this.pageData = pageData;
        }
    }
}
