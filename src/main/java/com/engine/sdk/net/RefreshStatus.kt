/*
 * Carries one page of list results plus flags telling a list view whether to replace its items and
 * whether more pages remain; each constructor fills only the fields its caller has.
 */
package com.engine.sdk.net

/**
 * RefreshRecycleView刷新和加载更多的状态
 */
class RefreshStatus<T> {
    /** 是否刷新操作 */
    var isRefresh = false
    /** 当前页数据是否还要加载更多操作 */
    var isNeedLoadMore = false
    /** 当前页数据列表 */
    var list: List<T>? = null
    /** APIPage分页的结构 */
    var page: ApiPageResp.Page<T>? = null
    /** 标记字段 */
    var tag: Any? = null

    /**
     * Page 1 counts as a refresh, and more remains while pageIndex < totalPage: page 2 of 3 gives
     * true, page 3 of 3 gives false.
     */
    constructor(page: ApiPageResp.Page<T>) : this(page.pageIndex == 1, page.pageIndex < page.totalPage, page.pageData) {
        this.page = page
    }

    constructor(isRefresh: Boolean, list: List<T>) {
        this.isRefresh = isRefresh
        this.list = list
    }

    constructor(tag: Any, isRefresh: Boolean, list: List<T>) {
        this.tag = tag
        this.isRefresh = isRefresh
        this.list = list
    }

    constructor(isRefresh: Boolean, needLoadMore: Boolean, list: List<T>?) {
        this.isRefresh = isRefresh
        this.isNeedLoadMore = needLoadMore
        this.list = list
    }
}
