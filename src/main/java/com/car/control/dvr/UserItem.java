/*
 * Holds one user's name, uuid, head image and online value, initially 0.
 */
package com.car.control.dvr;

public class UserItem {
	public String name;
	public String uuid;
	public String headImg;
	public int online = 0;
	
	public UserItem(String name,String uuid) {
		this.name = name;
		this.uuid = uuid;
	}

}
