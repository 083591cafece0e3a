/*
 * Fetches a page of posts and sends like and publish requests with the same POST-and-parse
 * pattern, but posts to the url exactly as given. The list method expects "o" to be an array: its
 * first element is the array of posts and its second an object with "count" and "name". It maps
 * each post onto a TalkListEntity and returns a HashMap with "flag", "data", "count" and "name".
 * The two other methods return the "result" string under "o", or the initial empty string. Every
 * call creates and shuts down its own DefaultHttpClient.
 */
package com.zalvavan.jiajiabang.http;

import android.content.Context;
import android.util.Log;

import com.zalvavan.jiajiabang.models.TalkListEntity;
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

public class ZainijTalkListHttp extends BaseHttpClient{
	Context context;

	public ZainijTalkListHttp() {

	}

	public ZainijTalkListHttp(Context content) {
		this.context = content;

	}



	/***
	 * 加载说说列表
	 */
	public HashMap httpTalkList(String url, List<NameValuePair> args) throws Exception {
		// Keys written are "flag" ("2" on success, "0" on a caught failure), then "data", "count"
		// and "name" once all posts have parsed.
		HashMap map = new HashMap();
		List<TalkListEntity> talklist = new ArrayList<TalkListEntity>();
		// The url is used unchanged, so callers must pass a full address.
		HttpPost request = new HttpPost(url);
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
				JSONArray jsonArrayO = jsonObject.getJSONArray("o");
				if (result.equals("0")) {
					map.put("flag", "0");
				} else {
					map.put("flag", "2");
					if(jsonArrayO != null){
						// Index 0 holds the post objects and index 1 the summary object; a reply
						// with fewer elements throws and ends as flag "0".
						JSONArray talkArray = jsonArrayO.getJSONArray(0);
						JSONObject countObject = jsonArrayO.getJSONObject(1);
						int count = countObject.getInt("count");
						String name = countObject.getString("name");
						for (int i = 0; i < talkArray.length(); i++) {
							JSONObject json = talkArray.getJSONObject(i);
							if (json != null) {
								TalkListEntity entity1 = new TalkListEntity();
								JSONObject jsonTime = json.getJSONObject("createTime");
								// Server field names differ from the entity's: likeNum becomes
								// hitNu, list the image array, content the message text,
								// lifeCircleId the talk id and smallimageurl the user logo.
								int hitNu = json.getInt("likeNum");
								JSONArray jsonImage = json.getJSONArray("list");
								String messageInfo =json.getString("content");
								String nickname = json.getString("nickname");
								int talkId = json.getInt("lifeCircleId");
								int userId = json.getInt("userId");
								String userLogo = json.getString("smallimageurl");
								// commentNum is required as well; a single post without it makes
								// the whole request end with flag "0".
								int commentNum = json.getInt("commentNum");
								Date talktime = null;
								if (jsonTime != null) {
									talktime = Utils.jsonTimeToDate(jsonTime.getLong("time"));
								}
								// Unlike the other list method, no status is read from the post,
								// so it is not set on the entity.
								entity1.setUserId(userId);
								entity1.setTalkId(talkId);
								entity1.setTalk_time(talktime);
								entity1.setHitNu(hitNu);
								entity1.setMessageInfo(messageInfo);
								entity1.setNickname(nickname);
								entity1.setUserLogo(userLogo);
								entity1.setReplyCommentNumber(commentNum);
								entity1.setImage(jsonImage);
								talklist.add(entity1);
							}
						}
						// Written only after the loop, so callers never see data from a partly
						// parsed reply; a thrown error overwrites the earlier flag "2" with "0".
						map.put("data", talklist);
						map.put("count", count);
						map.put("name", name);
					}else{
						map.put("flag", "0");

					}

				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			map.put("flag", "0");
		} catch (IOException e) {
			e.printStackTrace();
			map.put("flag", "0");
		} catch (Exception e) {
			e.printStackTrace();
			map.put("flag", "0");
		} finally {
			// Releases this call's connections whether the request succeeded or not.
			httpClient.getConnectionManager().shutdown();
		}
		return map;
	}

	/***
	 * 说说点赞
	 */
	public String httpTalkDianZan(String url, List<NameValuePair> args) {
		HttpPost request = new HttpPost(url);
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
				// Returns the "result" field of the "o" object; on a non-200 status or any
				// exception the empty initial value comes back.
				result = jsonArrayO.getString("result");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	/***
	 * 发布说说
	 */
	public String httpTalkInsert(String url, List<NameValuePair> args) {
		HttpPost request = new HttpPost(url);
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
				// Same reply handling as the like request: "result" of "o", or empty on failure.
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
