/*
 * Posts form-encoded parameters to a server endpoint and turns the JSON reply into either a list
 * of talk entries or a single result string. Each of the three methods builds its own
 * DefaultHttpClient and sends the arguments as a UTF-8 url-encoded POST to the address produced by
 * Constants.server. Each reads the body only on HTTP 200 and shuts the client's connection manager
 * down in finally. The list method reports its outcome through a HashMap with a "flag" string and,
 * on success, a "data" list of TalkListEntity. The other two return the "result" string of the "o"
 * object, or the initial empty string.
 */
package com.zalvavan.jiajiabang.http;

import android.content.Context;
import android.util.Log;

import com.zalvavan.jiajiabang.models.TalkListEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TalkListHttp {
	Context context;

	public TalkListHttp() {

	}

	public TalkListHttp(Context content) {
		this.context = content;

	}


	/***
	 * 加载说说列表
	 */
	public HashMap httpTalkList(String url, List<NameValuePair> args) throws Exception {
		// Result holder: "flag" becomes "2" when items were parsed and "0" on any failure, and
		// "data" is added only after every item has parsed.
		HashMap map = new HashMap();
		List<TalkListEntity> talklist = new ArrayList<TalkListEntity>();
		// Only the path is passed in; Constants.server turns it into the address that is posted
		// to.
		HttpPost request = new HttpPost(Constants.server(url));
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity param = new UrlEncodedFormEntity(args, "utf-8");
			request.setEntity(param);
			HttpResponse httpResponse = httpClient.execute(request);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				String result = EntityUtils.toString(entity, "utf-8");
				Log.i("http===", result);
				JSONObject jsonObject = new JSONObject(result);
				// The reply must carry an array under "o"; a missing or non-array value throws,
				// and the catch turns that into flag "0".
				JSONArray jsonArrayO = jsonObject.getJSONArray("o");
				if (result.equals("0")) {
					map.put("flag", "0");
				} else {
					// Flag "2" is set before parsing. If any item lacks a field, the catch
					// overwrites it with "0" and "data" is never added, so a partial list is never
					// returned.
					map.put("flag", "2");
					for (int i = 0; i < jsonArrayO.length(); i++) {
						JSONObject json = jsonArrayO.getJSONObject(i);
						if (json != null) {
							TalkListEntity entity1 = new TalkListEntity();
							JSONObject jsonTime = json.getJSONObject("createTime");
							int hitNu = json.getInt("hitNu");
							JSONArray jsonImage = json.getJSONArray("image");
							String messageInfo =json.getString("messageInfo");
							String nickname = json.getString("nickname");
							int status = json.getInt("status");
							int talkId = json.getInt("talkId");
							int userId = json.getInt("userId");
							String userLogo = json.getString("userLogo");
							// Stays null unless the createTime object yields a time value, which
							// is converted through Utils.jsonTimeToDate.
							Date talktime = null;
							if (jsonTime != null) {
								talktime = Utils.jsonTimeToDate(jsonTime.getLong("time"));
							}
							entity1.setStatus(status);
							entity1.setUserId(userId);
							entity1.setTalkId(talkId);
							entity1.setTalk_time(talktime);
							entity1.setHitNu(hitNu);
							entity1.setMessageInfo(messageInfo);
							entity1.setNickname(nickname);
							entity1.setUserLogo(userLogo);
							entity1.setImage(jsonImage);
							talklist.add(entity1);
						}
					}
					map.put("data", talklist);
				}
			} else {
				map.put("flag", "0");
			}
		} catch (ClientProtocolException e) {
			map.put("flag", "0");
		} catch (IOException e) {
			e.printStackTrace();
			map.put("flag", "0");
		} catch (Exception e) {
			e.printStackTrace();
			map.put("flag", "0");
		} finally {
			// Runs on success and on failure alike, releasing the connections of this call's
			// client.
			httpClient.getConnectionManager().shutdown();
		}
		return map;
	}

	/***
	 * 说说点赞
	 */
	public String httpTalkDianZan(String url, List<NameValuePair> args) {
		HttpPost request = new HttpPost(Constants.server(url));
		String result = "";
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity param = new UrlEncodedFormEntity(args, HTTP.UTF_8);
			request.setEntity(param);
			HttpResponse httpResponse = httpClient.execute(request);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				String strResult = EntityUtils.toString(entity, HTTP.UTF_8);
				Log.i("http===", strResult);
				JSONObject jsonObject = new JSONObject(strResult);
				JSONObject jsonArrayO = jsonObject.getJSONObject("o");
				// Only the "result" string inside the "o" object is returned; a non-200 status or
				// any exception leaves the initial empty string.
				result = jsonArrayO.getString("result");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each call's client is shut down here, so no connection outlives the request.
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	/***
	 * 发布说说
	 */
	public String httpTalkInsert(String url, List<NameValuePair> args) {
		HttpPost request = new HttpPost(Constants.server(url));
		String result = "";
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpEntity param = new UrlEncodedFormEntity(args, HTTP.UTF_8);
			request.setEntity(param);
			HttpResponse httpResponse = httpClient.execute(request);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				String strResult = EntityUtils.toString(entity, HTTP.UTF_8);
				Log.i("http===", strResult);
				JSONObject jsonObject = new JSONObject(strResult);
				JSONObject jsonArrayO = jsonObject.getJSONObject("o");
				// Same reply shape as the like request: the "result" field of "o" is the return
				// value.
				result = jsonArrayO.getString("result");

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}





}
