/*
 * Holds one ad play record. ADManager skips the storage delete when id is -1 and leaves the
 * clicked parameter out of the report when clicked is -1.
 */
package com.car.ad;

/**
 * 汽车广告上报信息包装类
 * 
 */
class ADReportItem {
	/**
	 * 上报的id
	 */
	long id = -1;
	/**
	 * 用户的clientid
	 */
	long clientid;
	/**
	 * 广告id
	 */
	long adid;
	/**
	 * 点击次数
	 */
	int clicked = -1;
	long playtime;
	String model;
	String token;
	String city;

	@Override
	public String toString() {
		String result = "";
		result += "(id = " + id + ",";
		result += "clientid = " + clientid + ",";
		result += "adid = " + adid + ",";
		result += "playtime = " + playtime + ",";
		result += "clicked = " + clicked + ",";
		result += "model = " + model + ",";
		result += "token = " + token + ",";
		result += "city = " + city + ")";

		return result;
	}
}
