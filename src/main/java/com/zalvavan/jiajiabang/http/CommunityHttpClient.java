/*
 * Builds form parameters for the group, album, gift, message, account-book, reply and red-packet
 * endpoints and hands each request to the inherited get or post of BaseHttpClient, which adds the
 * token header and sends it on the shared asynchronous client. Every method is static and returns
 * at once; the server's reply reaches the caller only through the supplied
 * AsyncHttpResponseHandler. Most methods take the token from the logged-in user via getToken, so
 * with no user the token sent is null. Optional values are left out of the request rather than
 * sent as zero or empty, and each method's own guard decides which values count as absent.
 */
package com.zalvavan.jiajiabang.http;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalvavan.jiajiabang.CustomApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class CommunityHttpClient extends BaseHttpClient {

	// 群组相关
	public static void groupMembers(Context context, String room, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("room", room);
		post(context, "http://social.example:81/xmpp/groupmembers", params, getToken(context), responseHandler);
	}

	@Deprecated
	public static void callback(Context context, String content, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("content", content);
		post(context, "http://social.example:81/user/callback", params, getToken(context), responseHandler);
	}

	//*******&&&&&&&&&************家庭相册相关********&&&&&&&&&*****//
	//创建相册
	@Deprecated
	public static void albumcreate(Context context, String name, File cover, ArrayList<String> mobiles, AsyncHttpResponseHandler responseHandler) throws FileNotFoundException {
		RequestParams params = new RequestParams();
		params.put("name", name);
		// The cover is optional here, so with null no cover part is added; a non-null file that
		// does not exist makes put throw FileNotFoundException out of this method before anything
		// is posted.
		if(cover!=null){
			params.put("cover", cover);
		}
		// Numbers go out as indexed keys, so a list of three gives mobiles[0], mobiles[1] and
		// mobiles[2]; a null or empty list sends no member keys at all.
		if (mobiles != null && mobiles.size() > 0) {
			for (int i = 0; i < mobiles.size(); i++) {
				params.put("mobiles[" + i + "]", mobiles.get(i));
			}
		}
		post(context, "http://social.example:81/album/albumcreate", params, getToken(context), responseHandler);
	}
	//获得家庭相册列表
	@Deprecated
	public static void albumlist(Context context, int type, int id_min, String search, int gid, AsyncHttpResponseHandler responseHandler) {
		// Unlike its neighbours this request is sent with get, so the parameters travel in the
		// query string.
		RequestParams params = new RequestParams();
		params.put("type", String.valueOf(type));
		params.put("id_min", String.valueOf(id_min));
		// type and id_min are always sent, even as "0"; search is dropped when null or empty and
		// gid whenever it is not positive, so gid 0 or -1 posts no gid key.
		if(!TextUtils.isEmpty(search)){
			params.put("search", search);
		}
		if(gid>0){
			params.put("gid", String.valueOf(gid));
		}
		get(context, "http://social.example:81/album/albumlist", params, getToken(context), responseHandler);
	}
	//获取相册下的图片
	@Deprecated
	public static void piclist(Context context, int gid, int type, int id_min, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("gid", String.valueOf(gid));
		params.put("type", String.valueOf(type));
		params.put("id_min", String.valueOf(id_min));
		post(context, "http://social.example:81/album/piclist", params, getToken(context), responseHandler);
	}
	//获得相册信息
	@Deprecated
	public static void albuminfo(Context context, int gid, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("gid", String.valueOf(gid));
		post(context, "http://social.example:81/album/albuminfo", params, getToken(context), responseHandler);
	}
	//设置相册是否置顶
	@Deprecated
	public static void topalbum(Context context, int gid, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("gid", String.valueOf(gid));
		post(context, "http://social.example:81/album/topalbum", params, getToken(context), responseHandler);
	}
	//删除相册
	@Deprecated
	public static void delalbum(Context context, int gid, AsyncHttpResponseHandler responseHandler) {
		// gid is sent as given, with no positive check like the one in albumlist.
		RequestParams params = new RequestParams();
		params.put("gid", String.valueOf(gid));
		post(context, "http://social.example:81/album/delalbum", params, getToken(context), responseHandler);
	}
	//修改相册名称
	@Deprecated
	public static void editname(Context context, int gid, String name, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("gid", String.valueOf(gid));
		params.put("name", name);
		post(context, "http://social.example:81/album/editname", params, getToken(context), responseHandler);
	}
	//获得礼品列表
	@Deprecated
	public static void giftlist(Context context, String sort_id, int id_min, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		// sort_id is passed through as the caller's string, with no conversion.
		params.put("id_min", String.valueOf(id_min));
		params.put("sort_id", sort_id);
		post(context, "http://social.example:81/gift/giftlist", params, getToken(context), responseHandler);
	}
	//获得消息列表
	@Deprecated
	public static void meslist(Context context, int gid, int type, int id_min, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		// gid is sent only when positive; id_min and type are always sent.
		if(gid >0){
			params.put("gid", String.valueOf(gid));
		}
		params.put("id_min", String.valueOf(id_min));
		params.put("type", String.valueOf(type));
		post(context, "http://social.example:81/album/meslist", params, getToken(context), responseHandler);
	}
	//删除消息
	@Deprecated
	public static void delmes(Context context, int id, int gid, int type, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		// id and gid are each dropped when zero or negative, so delmes(ctx, 0, 7, 2, h) sends only
		// gid=7 and type=2, and with both non-positive only type goes out.
		if(id>0)
			params.put("id", String.valueOf(id));
		if(gid>0)
			params.put("gid", String.valueOf(gid));
		params.put("type", String.valueOf(type));
		post(context, "http://social.example:81/album/delmes", params, getToken(context), responseHandler);
	}
	//获取新消息数量
	@Deprecated
	public static void newmesnum(Context context, int gid, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		// Unlike meslist, which drops every non-positive gid, this drops only gid 0, so a negative
		// gid is still sent.
		if (gid != 0) {
			params.put("gid", String.valueOf(gid));
		}
		post(context, "http://social.example:81/album/newmesnum", params, getToken(context), responseHandler);
	}
	//获得图片的信息
	@Deprecated
	public static void picinfo(Context context, int record_id, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("record_id", String.valueOf(record_id));
		post(context, "http://social.example:81/album/picinfo", params, getToken(context), responseHandler);
	}
	//查看原图地址
	@Deprecated
	public static void developPhoto(Context context, int pic_id, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("pic_id", String.valueOf(pic_id));
		post(context, "http://social.example:81/album/developPhoto", params, getToken(context), responseHandler);
	}
	//点赞照片
	@Deprecated
	public static void likerecord(Context context, int record_id, boolean status, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("record_id", String.valueOf(record_id));
		// The flag is inverted on the wire: status true sends "0" and false sends "1".
		if(status)
			params.put("status", String.valueOf(0));
		else
			params.put("status", String.valueOf(1));
		post(context, "http://social.example:81/album/likerecord", params, getToken(context), responseHandler);
	}
	//获得评论列表
	@Deprecated
	public static void commentlist(Context context, int record_id, int id_min, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("record_id", String.valueOf(record_id));
		params.put("id_min", String.valueOf(id_min));
		post(context, "http://social.example:81/album/commentlist", params, getToken(context), responseHandler);
	}
	//评论相片消息
	@Deprecated
	public static void comment(Context context, int record_id, int comment_id, String content, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("record_id", String.valueOf(record_id));
		// comment_id 0 sends no comment_id key; any other value, negative included, is sent.
		if(comment_id!=0){
			params.put("comment_id", String.valueOf(comment_id));
		}
		params.put("content", content);
		post(context, "http://social.example:81/album/comment", params, getToken(context), responseHandler);
	}
	//邻里 && B2P 评论
	@Deprecated
	public static void talkOrFamilyReply(Context context, int commentId, String content, String flag,
				String userId, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("comment_id", String.valueOf(commentId));
		params.put("content", content);
		params.put("flag", flag);
		params.put("userId", userId);
		// Posts to a different host and path from the album methods, still through
		// Constants.server and with the user's token; commentId is always sent, 0 included.
		post(context, "http://203.0.113.9/ibsApp/ibs/replyComment", params, getToken(context), responseHandler);
	}
	//删除评论
	@Deprecated
	public static void delcomment(Context context, int comment_id, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("comment_id", String.valueOf(comment_id));
		post(context, "http://social.example:81/album/delcomment", params, getToken(context), responseHandler);
	}
	//删除相册成员
	@Deprecated
	public static void delmember(Context context, int gid, int uid, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("gid", String.valueOf(gid));
		params.put("uid", String.valueOf(uid));
		post(context, "http://social.example:81/album/delmember", params, getToken(context), responseHandler);
	}
	//添加相册成员
	@Deprecated
	public static void addmember(Context context, int gid, ArrayList<String> mobiles, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("gid", String.valueOf(gid));
		// Uses the same mobiles[i] encoding as albumcreate; gid is sent even when the list is null
		// or empty.
		if (mobiles != null && mobiles.size() > 0) {
			for (int i = 0; i < mobiles.size(); i++) {
				params.put("mobiles[" + i + "]", mobiles.get(i));
			}
		}
		post(context, "http://social.example:81/album/addmember", params, getToken(context), responseHandler);
	}
	//编辑相册封面
	@Deprecated
	public static void editcover(Context context, int gid, File cover, AsyncHttpResponseHandler responseHandler) throws FileNotFoundException {
		RequestParams params = new RequestParams();
		params.put("gid", String.valueOf(gid));
		// The cover is required here: unlike albumcreate there is no null guard, and a file that
		// does not exist makes put throw FileNotFoundException before the post.
		params.put("cover", cover);
		post(context, "http://social.example:81/album/editcover", params, getToken(context), responseHandler);
	}
	//删除图片
	@Deprecated
	public static void delrecord(Context context, int record_id, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("record_id", String.valueOf(record_id));
		post(context, "http://social.example:81/album/delrecord", params, getToken(context), responseHandler);
	}
	
	//上传相片
	@Deprecated
	public static void uploadpic(Context context, ArrayList<Integer> gid, ArrayList<File> pics, String content, int type, AsyncHttpResponseHandler responseHandler) throws FileNotFoundException {
		RequestParams params = new RequestParams();
		// Album ids go out as gid[0], gid[1] and so on in list order, so albums 5 and 9 give
		// gid[0]=5 and gid[1]=9.
		if (gid != null && gid.size() > 0) {
			for (int i = 0; i < gid.size(); i++) {
				params.put("gid[" + i + "]", String.valueOf(gid.get(i)));
			}
		}
		// Each file becomes its own pics[i] part; a file that does not exist throws
		// FileNotFoundException partway through the loop, and nothing is posted.
		if (pics != null && pics.size() > 0) {
			for (int i = 0; i < pics.size(); i++) {
				params.put("pics[" + i + "]", pics.get(i));
			}
		}
		// content is dropped when null or empty; type is always sent.
		if(!TextUtils.isEmpty(content))
			params.put("content", content);
		params.put("type", String.valueOf(type));
		post(context, "http://social.example:81/album/uploadpic", params, getToken(context), responseHandler);
	}
	//上传冲印照片
	@Deprecated
	public static void uploadhdpic(Context context, int pic_id, File HD_pic, AsyncHttpResponseHandler responseHandler) throws FileNotFoundException {
		RequestParams params = new RequestParams();
		// A single picture is still sent in the indexed form, as pic_ids[0] and HD_pic[0].
		params.put("pic_ids[0]", String.valueOf(pic_id));
		params.put("HD_pic[0]", HD_pic);
		// The token is read straight from the cast context instead of through getToken, so the
		// context passed must itself be the CustomApplication instance, and user must be non-null.
		post(context, "http://social.example:81/album/uploadhdpic", params, ((CustomApplication) context).user.token, responseHandler);
	}
	//转发图片
	@Deprecated
	public static void forwardrecord(Context context, int record_id, ArrayList<Integer> gids, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("record_id", String.valueOf(record_id));
		// gids is looped over with no null check, so it must not be null; an empty list sends only
		// record_id.
		for (int i = 0; i < gids.size(); i++) {
			params.put("gids[" + i + "]", String.valueOf(gids.get(i)));
		}
		post(context, "http://social.example:81/album/forwardrecord", params, getToken(context), responseHandler);
	}
	//获取个人相册
	@Deprecated
	public static void personalbum(Context context, int id_min, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("id_min", String.valueOf(id_min));
		post(context, "http://social.example:81/album/personalbum", params, getToken(context), responseHandler);
	}
	
	//&&&&&&&&&&******************账本相关*******************&&&&&&&&&&&&&//
 	// 提交账户配置
	@Deprecated
	public static void setfamilynum(Context context, String num, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("num", num);
		post(context, "http://social.example:81/user/setfamilynum", params, getToken(context), responseHandler);
	}
	//提交预算金额
	@Deprecated
	public static void budget(Context context, String money,
			AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		// money is sent as the caller's string, with no numeric formatting or check here.
		params.put("money", money);
		post(context, "http://social.example:81/xgj/budget", params, getToken(context), responseHandler);	
	}
	//账本首页
	@Deprecated
	public static void indexinfo(Context context, 	AsyncHttpResponseHandler responseHandler) {
		// An empty parameter set still goes out as a post carrying only the token header.
		RequestParams params = new RequestParams();
		post(context, "http://social.example:81/xgj/indexinfo", params, getToken(context), responseHandler);	
	}
	//提交消费记录
	@Deprecated
	public static void detail(Context context, String money,int sort_id,String dateline,
			AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("money", money);
		params.put("sort_id", String.valueOf(sort_id));
		params.put("dateline", dateline);
		post(context, "http://social.example:81/xgj/detail", params, getToken(context), responseHandler);	
	}
	//年账本
	@Deprecated
	public static void yearDetail(Context context, 
			String dateline,AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		// dateline is dropped when null or empty, so such a call posts no parameters at all.
		if (!TextUtils.isEmpty(dateline)) {
			params.put("dateline", dateline);
		}
		post(context, "http://social.example:81/xgj/yearDetail", params, getToken(context), responseHandler);	
	}
	//月账本
	@Deprecated
	public static void monthDetail(Context context, 
			String dateline,	AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		// Same dateline rule as yearDetail.
		if (!TextUtils.isEmpty(dateline)) {
			params.put("dateline", dateline);
		}
		post(context, "http://social.example:81/xgj/monthDetail", params, getToken(context), responseHandler);	
	}
	//周账本
	@Deprecated
	public static void weekDetail(Context context, 
			AsyncHttpResponseHandler responseHandler) {
		// Like indexinfo, posts no parameters, only the token header.
		RequestParams params = new RequestParams();
		post(context, "http://social.example:81/xgj/weekDetail", params, getToken(context), responseHandler);
	}
	//日账本
	@Deprecated
	public static void dayDetail(Context context, 
			AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		post(context, "http://social.example:81/xgj/dayDetail", params, getToken(context), responseHandler);	
	}
	//修改消费
	@Deprecated
	public static void update(Context context, String money,
			int id, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		// money is sent as given and id is converted to its decimal string.
		params.put("money", money);
		params.put("id", String.valueOf(id));
		post(context, "http://social.example:81/xgj/update", params, getToken(context), responseHandler);
	}
	//领取物业红包
	@Deprecated
	public static void getMyGetRedPacket(Context context, String userId, int mid, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("user_id", userId);
		params.put("mid", String.valueOf(mid));
		// The token argument is null here rather than getToken's value, so the user is named only
		// by the user_id parameter.
		post(context, "http://203.0.113.9/ibsApp/ibs/getMyGetRedPacket", params, null, responseHandler);
	}
}
