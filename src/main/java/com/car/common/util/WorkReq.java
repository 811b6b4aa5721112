/*
 * Contract for a unit of work that can be run or cancelled.
 */
package com.car.common.util;

public interface WorkReq 
{
	public void execute();
	public void cancel();
}
