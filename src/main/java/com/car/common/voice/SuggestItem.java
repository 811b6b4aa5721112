/*
 * Holds one suggestion entry, made of text fields plus an optional target point and current point.
 * toFormatString writes the entry as "\r"-separated "name:value" lines, and cloneFrom parses that
 * format back into a new item. toString builds the list label and appends the distance between the
 * two points when both are set.
 */
package com.car.common.voice;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.text.DecimalFormat;

/**
 * 提示的sug封装
 *
 */
public class SuggestItem {
	public String title;
	public String subTitle;
	public String key;
	public String city;
	public String district;
	
	public LatLng pt;
	public LatLng cur;
	
	public static SuggestItem cloneFrom( String allInOne ){
		SuggestItem it = new SuggestItem();
		
		// Each "\r"-separated line is one "name:value" pair. Lines with unknown names are ignored,
		// so the fields they would set stay null.
		String[] lines = allInOne.split( "\r");
		for(String line:lines){
			String[] res = line.split( ":", 2 );
			if( res[0].equals("title") ){
				it.title = res[1];
			}else if( res[0].equals("subTitle") ){
				it.subTitle= res[1];
			}
			else if( res[0].equals("city") ){				
				it.city = res[1];				
			}
			else if( res[0].equals("district") ){
				it.district= res[1];
			}
			else if( res[0].equals("key") ){
				it.key = res[1];				
			}
			else if( res[0].equals("pt") ){
				// A point value is "latitude,longitude". toFormatString writes latitude first, and
				// this parse reads it in the same order.
				String[] ptss = res[1].split( ",", 2 );
				
				double latitude = Double.parseDouble(ptss[0]);
				double longitude = Double.parseDouble(ptss[1]);
				it.pt = new LatLng(latitude, longitude);
			}
			else if( res[0].equals("cur") ){
				String[] ptss = res[1].split( ",", 2 );
				
				double latitude = Double.parseDouble(ptss[0]);
				double longitude = Double.parseDouble(ptss[1]);
				it.cur = new LatLng(latitude, longitude);
			}

		}

		return it;
	}
	
	/**
	 * 序列化成字符串
	 */
	public String toFormatString(){
		StringBuffer sb = new StringBuffer( 4096);
		
		// Null and empty strings are both skipped. After a round trip through cloneFrom, an empty
		// field therefore comes back as null.
		if( title != null && title.length() > 0 ){
			sb.append("title:");
			sb.append(title);
			sb.append('\r');
		}
		if( subTitle != null && subTitle.length()>0 ){
			sb.append("subTitle:");
			sb.append(subTitle);
			sb.append('\r');			
		}
		if(city!=null && city.length() > 0){
			sb.append("city:");
			sb.append(city);
			sb.append('\r');
		}
		if(district!=null && district.length() > 0){
			sb.append("district:");
			sb.append(district);
			sb.append('\r');
		}
		if(key!=null && key.length() > 0){
			sb.append("key:");
			sb.append(key);
			sb.append('\r');
		}
		if( pt != null ){
			sb.append("pt:");
			sb.append(pt.latitude);
			sb.append(",");
			sb.append(pt.longitude);
			sb.append('\r');
		}
		if( cur != null ){
			sb.append("cur:");
			sb.append(cur.latitude);
			sb.append(",");
			sb.append(cur.longitude);
			sb.append('\r');
		}


		return sb.toString();
	}
	
	@Override
	public String toString(){
		String ret = title;
		if( subTitle != null ){
			ret += ("/"+subTitle);
		}
		
		if( pt != null && cur != null ){
			// The distance is in metres and is shown in kilometres with two decimals. For example,
			// 1234.5 m becomes "1.23公里".
			double dis = DistanceUtil.getDistance(cur, pt);
			ret += "   ";
			ret += ("大约"+(new DecimalFormat( "0.00" )).format(dis/1000)+"公里");
		}
		
		return ret;
	}
}
