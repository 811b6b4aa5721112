/*
 * Wraps one speech-semantic result held in public JSON fields that callers fill in, and turns it
 * into display text and typed values. The is… predicates classify the result by its operation and
 * service strings. The getters each read one part of the result: slot values from semantic, result
 * arrays from data, and a link from webPage. getFinalText ties these together. It picks a branch
 * from the operation, calls the matching getters, and falls back to the raw text when a getter
 * yields null. JSON errors are swallowed, so every getter returns null, an empty list or its
 * default instead of throwing.
 */
package com.car.common.voice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语义理解结果封装类
 *
 */
public class IFlySemanticWrapper {
	public String text;
	public String service;
	public String operation;
	/**
	 * Holds the "slots" object that getWebsite, getCallNumberOrName, getEndPoi and
	 * needRequeryCurCityWeather read.
	 */
	public JSONObject semantic;
	public JSONObject webPage;
	/**
	 * Service payload whose "result" array is read as music entries or weather entries.
	 */
	public JSONObject data;
	
	//操作类型字符串
	public static final String OP_CALL = "CALL";//打电话
	public static final String OP_LAUNCH = "LAUNCH";//启动应用
	public static final String OP_QUERY = "QUERY";//查询
	public static final String OP_PLAY = "PLAY";//播放音乐
	public static final String OP_POSITION = "POSITION";//定位
	public static final String OP_OPEN = "OPEN";//打开网页
	public static final String OP_ROUTE = "ROUTE";//导航
	
	public boolean isCallAction(){
		return OP_CALL.equals(operation);
	}

	public boolean isNaviAction(){
		return OP_ROUTE.equals(operation);
	}

	public boolean isQueryAction(){
		return OP_QUERY.equals(operation);
	}

	public boolean isOpenAction(){
		return OP_OPEN.equals(operation);
	}
	
	public boolean isMusicAction(){
		// Both the PLAY operation and the "music" service are needed, so a PLAY result from
		// another service is not music.
		return OP_PLAY.equals(operation) && service!=null && service.equals("music");
	}
	
	/**
	 * 加载音乐列表json串
	 */
	public String getMusicJsonSring(){
		String json = null;
		if(data!=null ){
			try {
				if( data.has("result")){
					JSONArray arrays = data.getJSONArray("result");
					if( arrays.length()>0 ){
						// Returns the whole data object as text, not just the array, and only when
						// "result" has at least one entry; otherwise the result is null.
						json = data.toString();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return json;
	}
	
	/**
	 * 加载音乐列表
	 */
	public ArrayList<SuggestItem> getMusicList(){
		ArrayList<SuggestItem> list = new ArrayList<SuggestItem>();
		
		if(data!=null ){
			try {
				if( data.has("result")){
					JSONArray arrays = data.getJSONArray("result");
					// Each entry maps singer to subTitle, name to title and downloadUrl to key. A
					// missing field throws, which ends the loop but keeps the items already added.
					for( int i=0;i<arrays.length(); i++){
						SuggestItem si = new SuggestItem();
						JSONObject result = arrays.getJSONObject(i);
						si.subTitle = result.getString("singer");
						si.title = result.getString("name");
						si.key = result.getString("downloadUrl");
						list.add(si);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return list;
	}
	
	public String getWebsite(){
		String site = null;
		if(semantic != null && semantic.has("slots")){
			try {
				JSONObject slot = semantic.getJSONObject("slots");
				if(slot.has("url")){
					site = slot.getString("url");
				}
			} catch (JSONException e) {
			}
		}
		
		return site;
	}
	
	String getWeatherTips(){
		String ret = null;

		if(data!=null ){
			try {
				if( data.has("result")){
					JSONArray arrays = data.getJSONArray("result");
					for( int i=0;i<arrays.length(); i++){
						SuggestItem si = new SuggestItem();
						JSONObject result = arrays.getJSONObject(i);
						si.subTitle = result.getString("weather");
						si.title = result.getString("city");
						si.key = result.getString("tempRange");
						
						String date = result.getString("date");
						String lastupdatetime = result.getString("lastUpdateTime");
						// Picks the first entry whose lastUpdateTime string contains its date
						// string. For city A, weather B and tempRange C, the result is "A, B, 温度,
						// C". If no entry matches, the result stays null.
						if( lastupdatetime.contains(date) ){
							ret = si.title+", "+si.subTitle + ", 温度, "+si.key ;
							break;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}

	public String getUrl(){
		String ret = null;
		
		if(webPage != null && webPage.has("url")){
			try {
				ret = webPage.getString("url");
			} catch (JSONException e) {
			}
		}
	
		return ret;
	}
	
	public boolean isWeatherService(){
		return service != null && service.equals("weather");
	}
	
	public boolean isRestaunantService(){
		return service != null && service.equals("restaurant");
	}
	
	/**
	 * 是否需要查询当前城市的天气；指定了其他城市时不需要
	 */
	public boolean needRequeryCurCityWeather(){
		boolean ret = true;
		if(semantic != null && semantic.has("slots")){
			try {
				JSONObject slot = semantic.getJSONObject("slots");
				if(slot.has("location")){
					JSONObject loc = slot.getJSONObject("location");
					if( loc.has("city")){
						String city = loc.getString("city");
						// Only an explicit city other than CURRENT_CITY turns the result false. A
						// missing location, a missing city or a JSON error leaves it true.
						if(!city.equals("CURRENT_CITY")){
							ret = false;
						}
					}
				}
			} catch (JSONException e) {
			}
		}

		return ret;
	}
	
	public String getCallNumberOrName(){
		String ret = null;
		if(semantic != null && semantic.has("slots")){
			try {
				JSONObject slot = semantic.getJSONObject("slots");
				// A "code" slot takes priority over "name" when both are present.
				if(slot.has("code")){
					ret = slot.getString("code");
				}else if(slot.has("name")){
					ret = slot.getString("name");
				}
			} catch (JSONException e) {
			}
		}
		
		return ret;
	}
	
	public String getEndPoi(){
		String ret = null;
		if(semantic != null && semantic.has("slots")){
			try {
				JSONObject slot = semantic.getJSONObject("slots");
				if( slot.has("endLoc") ){
					JSONObject loc = slot.getJSONObject("endLoc");
					if( loc.has("poi")){
						String poi = loc.getString("poi");
						String city = null;
						
						if( loc.has("areaAddr") ){
							city = loc.getString("areaAddr");
						}
						else if(loc.has("cityAddr")){
							city = loc.getString("cityAddr");
						}
						
						// The area address is preferred over the city address, and it is prefixed
						// unless the POI already starts with it. For example, POI "火车站" with
						// cityAddr "广州" gives "广州火车站", while "广州火车站" stays unchanged.
						if( city!=null && !poi.startsWith(city)){
							poi = city + poi;
						}
						ret = poi;
					}
				}
			} catch (JSONException e) {
			}
		}
		
		return ret;
	}
	
	/**
	 * 上层部分ACTION用这个API，返回界面提示文字
	 * @param ignoreLocal 未使用
	 */
	public String getFinalText( boolean ignoreLocal ){
		// The raw recognized text is the default whenever no branch below replaces it.
		String finstr = text;
		
		if( isCallAction() ){
			String name = getCallNumberOrName();
			if( name != null ){
				finstr = "呼叫"+name;
			}
		}
		else if( isNaviAction() ){
			String endpoi = getEndPoi();
			if( endpoi != null ){
				finstr = "导航到"+endpoi;
			}
		}
		//不展示网页类查询的结果
		else if( isQueryAction() ){
			String url = getUrl();
			// Weather text is built only when a URL is present. The restaurant text is chosen only
			// when the URL is null.
			if( url != null ){
				if( isWeatherService() ){
					if( needRequeryCurCityWeather() ){
						// When the current city is requested, a fixed city name is used instead of
						// a looked-up location.
						String cur = "深圳";
						finstr = "查询"+cur+"天气";
					}else{
						String tips = getWeatherTips();
						if( tips != null ){
							// If no weather entry matches, finstr keeps the raw text.
							finstr = "查询"+tips+":"+url;
						}
					}
				}
			}else if(isRestaunantService()){
				finstr = "附近的美食";
			}
		}
		else if( isOpenAction() ){
			String url = getWebsite();
			if( url != null ){
				finstr = "跳转"+url;
			}
		}
		
		return finstr;
	}
}
