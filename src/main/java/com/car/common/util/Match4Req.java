/*
 * Contract for a predicate that decides whether a WorkReq matches.
 */
package com.car.common.util;

/**
 * 判断任务请求是否匹配
 *
 */
public interface Match4Req 
{
	public boolean matchs(WorkReq req);
}
