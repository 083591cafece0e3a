/*
 * Keeps a chat client's local state in one SQLite file: contacts (users), the conversation list
 * (groups) and single messages, plus cached goods, activities and life-circle counts. Methods
 * without a database parameter open the database themselves, mostly inside a transaction, and
 * close it before returning. The overloads that take a SQLiteDatabase (updateUser, updateGroup,
 * insertMessage, updateGroupExit) neither open nor close it and run inside the caller's
 * transaction. Incoming XMPP messages pass through receiveChatMessage or receiveGroupChatMessage,
 * which upsert the sender, upsert the conversation row and insert the message as one unit; most
 * conversation and message queries filter by the owner field.
 */
package com.zalvavan.jiajiabang.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.zalvavan.jiajiabang.models.ActEntity;
import com.zalvavan.jiajiabang.models.GoodsEntity;
import com.zalvavan.jiajiabang.models.LiftCirclenumEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.json.JSONObject;

public class SQLHelper extends SQLiteOpenHelper {

	/**
	 * Account id fixed at construction; the groups and messages statements that filter by owner
	 * use it, so rows from different accounts in the same file stay apart.
	 */
	private String owner;

	public SQLHelper(Context context, String userId) {
		// Opens "messages.db" at schema version 3; a higher number in this call makes
		// SQLiteOpenHelper run onUpgrade on the next open.
		super(context, "messages.db", null, 3);
		owner = userId;
	}

	@Override
	public void onCreate(SQLiteDatabase db) { // 当数据库文件创建时，建立数据表
		// users holds one contact per name, where name is the part of a JID before "@"; the schema
		// does not make name unique, so updateUser keeps one row per name by querying before it
		// inserts.
		StringBuilder sqlUserBuild = new StringBuilder();
		sqlUserBuild.append("create table if not exists ").append("users").append("(")
				.append("id").append(" integer primary key autoincrement,")
				.append("name").append(" varchar(200),")
				.append("uid").append(" varchar(100),")
				.append("nick").append(" varchar(200),")
				.append("note").append(" varchar(200),")
				.append("face").append(" text")
				.append(");");

		StringBuilder sqlGroupBuild = new StringBuilder();
		// groups holds one conversation row per owner and name. num is the unread count, position
		// the pin order (higher sorts first), and the is_* flags are written from Java booleans,
		// so they hold 1 or 0.
		sqlGroupBuild.append("create table if not exists ").append("groups").append("(")
				.append("id").append(" integer primary key autoincrement,")
				.append("owner").append(" varchar(200),")
				.append("name").append(" varchar(200),")
				.append("nick").append(" varchar(400),")
				.append("room_nick").append(" varchar(400),")
				.append("face").append(" text,")
				.append("content").append(" text,")
				.append("time").append(" timestamp,")
				.append("num").append(" integer,")
				.append("type").append(" varchar(20),")
				.append("msg_type").append(" varchar(20),")
				.append("msg_bg").append(" integer,")
				.append("is_failure").append(" varchar(1),")
				.append("is_exit").append(" varchar(1),")
				.append("is_remind").append(" varchar(1),")
				.append("is_friends").append(" varchar(1),")
				.append("creator").append(" varchar(200),")
				.append("position").append(" integer")
				.append(");");

		StringBuilder sqlMsgsBuild = new StringBuilder();
		// In messages, name is the sender and group_name the conversation the message belongs to;
		// removeGroup and clearMessageRecord delete by owner and group_name.
		sqlMsgsBuild.append("create table if not exists ").append("messages").append("(")
				.append("id").append(" integer primary key autoincrement,")
				.append("owner").append(" varchar(200),")
				.append("name").append(" varchar(200),")
				.append("group_name").append(" varchar(100),")
				.append("content").append(" text,")
				.append("time").append(" timestamp,")
				.append("is_failure").append(" varchar(1),")
				.append("is_sender").append(" varchar(1),")
				.append("type").append(" varchar(20)")
				.append(");");

		StringBuilder sqlGoodsBuild = new StringBuilder();
		sqlGoodsBuild.append("create table if not exists ").append("goods").append("(");
		sqlGoodsBuild.append("id").append(" integer primary key autoincrement, ");
		sqlGoodsBuild.append("goodsname").append(" varchar(200),");
		sqlGoodsBuild.append("imageurl").append(" varchar(200),");
		sqlGoodsBuild.append("shopname").append(" varchar(200),");
		sqlGoodsBuild.append("goodsid").append(" varchar(20),");
		sqlGoodsBuild.append("originalprice").append(" varchar(20),");
		sqlGoodsBuild.append("goodsprice").append(" varchar(20),");
		sqlGoodsBuild.append("goodstype").append(" varchar(1)");
		sqlGoodsBuild.append(")");

		StringBuilder sqlActBuild = new StringBuilder();
		sqlActBuild.append("create table if not exists ").append("act_info").append("(");
		sqlActBuild.append("id").append(" integer primary key autoincrement, ");
		sqlActBuild.append("actid").append(" varchar(50),");
		sqlActBuild.append("address").append(" varchar(200),");
		sqlActBuild.append("begintime").append(" varchar(100),");
		sqlActBuild.append("endtime").append(" varchar(100),");
		sqlActBuild.append("imagename").append(" varchar(200),");
		sqlActBuild.append("money").append(" varchar(20),");
		sqlActBuild.append("title").append(" varchar(200),");
		sqlActBuild.append("type").append(" varchar(2),");
		sqlActBuild.append("userid").append(" varchar(20)");
		sqlActBuild.append(")");

		// updateLiftCirclenum only updates an existing row for a userid; rows are created by
		// saveLiftCirclenum.
		StringBuilder sqlLifeCirclenumBuild = new StringBuilder();
		sqlLifeCirclenumBuild.append("create table if not exists ").append("liftCircle_num").append("(");
		sqlLifeCirclenumBuild.append("id").append(" integer primary key autoincrement, ");
		sqlLifeCirclenumBuild.append("community_count").append(" varchar(20),");
		sqlLifeCirclenumBuild.append("family_count").append(" varchar(20),");
		sqlLifeCirclenumBuild.append("city_count").append(" varchar(20),");
		sqlLifeCirclenumBuild.append("userid").append(" varchar(20),");
		sqlLifeCirclenumBuild.append("sum_count").append(" integer,");
		sqlLifeCirclenumBuild.append("community_num").append(" integer,");
		sqlLifeCirclenumBuild.append("city_num").append(" integer,");
		sqlLifeCirclenumBuild.append("family_num").append(" integer");
		sqlLifeCirclenumBuild.append(")");

		// All six statements run in one transaction, so if any of them throws,
		// setTransactionSuccessful is skipped and endTransaction rolls all of them back; the
		// exception is printed and not rethrown.
		try {
			db.beginTransaction();
			db.execSQL(sqlUserBuild.toString());
			db.execSQL(sqlGroupBuild.toString());
			db.execSQL(sqlMsgsBuild.toString());
			db.execSQL(sqlGoodsBuild.toString());
			db.execSQL(sqlActBuild.toString());
			db.execSQL(sqlLifeCirclenumBuild.toString());
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { // 版本升级时重新执行建表语句（已存在的表不受影响）
		Log.e("SQLite", "Upgrading database from version " + oldVersion + " to " + newVersion + ".");
		// Runs the create statements again only when the version goes up. Tables that already
		// exist keep their columns, so a new column on an existing table needs its own statement
		// here.
		if (oldVersion < newVersion) {
			onCreate(db);
		}
	}

	// 收到消息状态
	public synchronized int receiveChatMessage(Message message, MessageUser user) {
		// Stores one one-to-one message and returns its messages row id, or -1 if any step throws.
		// A non-null user means the local user sent it (is_sender true, no unread increment). A
		// null user means it came from a peer: a MessageUser is built from the From JID and the
		// subject JSON, and the conversation's unread count goes up by 1.
		SQLiteDatabase db = null;
		int id = -1;
		try {
			// Defaults to the local clock; a DelayInformation extension (delayed or offline
			// delivery) replaces it with the server stamp, and the loop stops at the first one
			// found.
			long timeMillis = System.currentTimeMillis();
			for (Iterator<PacketExtension> it = message.getExtensions().iterator(); it.hasNext();) {
				PacketExtension ext = it.next();
				if (ext instanceof DelayInformation) {
					DelayInformation delayInformation = (DelayInformation) ext;
					timeMillis = delayInformation.getStamp().getTime();
					break;
				}
			}
			String content = message.getBody();
			// The subject carries JSON metadata (type, uid, face, nick, ...) that decides below
			// how the body is stored.
			MessageSubject subject = MessageSubject.fromJson(message.getSubject());

			boolean isSender = true;
			int num = 0;
			if (user == null) {
				isSender = false;
				num = 1;
				user = new MessageUser();
				user.name = message.getFrom().split("@")[0];
				user.uid = subject.uid;
				user.face = subject.face;
				user.nickname = subject.nick;
			}

			db = this.getWritableDatabase();
			assert(null != db);
			// The user upsert, conversation upsert and message insert share this transaction, so a
			// failure in any of them leaves none of them written.
			db.beginTransaction(); // 开始事务
			updateUser(db, user.nickname, user.face, user.uid, user.name, null);

			// Always true here, so this path always marks the conversation as a friend chat.
			boolean isBl = true;

			// For "bfd" the stored text becomes {"status":"0","isFriends":true} in place of the
			// body; for "jin" the original body is kept inside the JSON as groupcontent, beside
			// groupname (taken from temp_id) and groupNick.
			if ("bfd".equals(subject.type)) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("status", "0");
				jsonObject.put("isFriends", true);
				content = jsonObject.toString();
			}
			else if ("jin".equals(subject.type)) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("status", "0");
				jsonObject.put("isFriends", true);
				jsonObject.put("groupname", subject.bfdJson.opt("temp_id"));
				jsonObject.put("groupcontent", content);
				jsonObject.put("groupNick", subject.groupNick);
				content = jsonObject.toString();
			}

			// The conversation row is keyed by the peer's name and gets the possibly rewritten
			// content as its preview; num (0 or 1) is added to the stored unread count.
			updateGroup(db, owner, user.name, "chat", timeMillis, user.getDisplayName(), user.face, content, "", num, subject.type, isBl, null);

			// This runs after updateGroup, so for "new" only the messages row stores subject.news
			// while the conversation preview keeps the body.
			if ("new".equals(subject.type)) {
				content = subject.news;
			}
			// Both the sender name and the group name are the peer's name, so the chat's messages
			// are found later with group_name equal to that name.
			id = insertMessage(db, owner, user.name, timeMillis, content, user.name, isSender, subject.type);
			db.setTransactionSuccessful(); // 事务成功
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				// endTransaction commits only when setTransactionSuccessful was reached and
				// otherwise rolls back; the database is closed after every call.
				db.endTransaction(); // 关闭事务
				db.close();
			}
		}
		return id;

	}

	// 收到群消息
	public synchronized int receiveGroupChatMessage(List<MessageUser> users,MessageGroup group, Message message) {
		// Stores a group-chat event and returns the new message id, or -1 when message is null or
		// a step throws. All three arguments may be null. users only refreshes contacts. A
		// non-null group updates that conversation from the group object. A null group with a
		// message derives the conversation from the sender JID and counts it as unread.
		SQLiteDatabase db = null;
		int id = -1;
		try {
			long timeMillis = System.currentTimeMillis();
			if (message != null) {
				for (Iterator<PacketExtension> it = message.getExtensions().iterator();it.hasNext();) {
					PacketExtension ext = it.next();
					if (ext instanceof DelayInformation) {
						DelayInformation delayInformation = (DelayInformation) ext;
						timeMillis = delayInformation.getStamp().getTime();
						break;
					}
				}
			}

			// Stays 0 when a group object is supplied, so updates driven by the caller never raise
			// the unread count; only the group == null branch sets it to 1.
			int num = 0;

			db = this.getWritableDatabase();
			assert (null != db);
			db.beginTransaction(); // 开始事务
			if (users != null) {
				for (MessageUser user : users) {
					updateUser(db, user.nickname, user.face, user.uid,user.name, user.note);
				}
			}

			MessageSubject subject = null;
			if (message != null) {
				subject = MessageSubject.fromJson(message.getSubject());
			}

			String name = "";
			if (group != null) {
				if (message != null) {
					// The message's body and subject overwrite fields of the caller's MessageGroup
					// object before it is stored, so the caller sees these changes too.
					group.content = message.getBody();
					group.msgType = subject.type;
					group.roomNick = subject.groupNick;
					group.nick = subject.nick;
					Log.i("roomNick", "======="+group.roomNick);
				}


				name = group.name;
				// For type "group" with a message, the face comes from the subject's groupFace,
				// replacing group.face.
				if ("group".equals(group.type) && subject != null) {
					group.face = subject.groupFace;
				}
				// No creator is passed, so an existing row keeps its creator and a new one gets none.
				updateGroup(db, owner, name, "group", timeMillis, group.nick,group.face, group.content, "", num, group.msgType, true,group.roomNick);
			}

			if (message != null) {
				// By default the message is recorded as sent by the local account; only the group
				// == null branch below changes the sender to subject.login.
				String uid = owner;
				String content = message.getBody();
				boolean isSender = true;
				if (group == null) {
					num = 1;
					// The conversation name is the From JID's part before "@", e.g. "abc@host"
					// gives "abc", and the message is marked as received.
					name = message.getFrom().split("@")[0];
					isSender = false;
					String rlnk = subject.groupNick;
					Log.i("roomNick","+++++++++"+rlnk);
					updateGroup(db, owner, name, "group",timeMillis, subject.nick, subject.groupFace, content,"", num, subject.type, true, rlnk);
					// Storing the sender under subject.login lets the users join in findMessages
					// match this message's name column.
					updateUser(db, subject.nick, subject.face, subject.uid,subject.login, null);
					uid = subject.login;
				}
				// For "red" the whole subject is saved as JSON in place of the body, so the
				// display code can read its fields later.
				if ("red".equals(subject.type)) {
					content = subject.toJson();
				}

				id = insertMessage(db, owner, uid, timeMillis, content, name,isSender, subject.type);
			}

			db.setTransactionSuccessful(); // 事务成功
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.endTransaction(); // 关闭事务
				db.close();
			}
		}
		return id;

	}

	/* 用户表 */

	// 更新用户
	public synchronized void updateUser(SQLiteDatabase db, String nick, String face, String uid, String name, String note) {
		// A call with an empty name does nothing. Otherwise it upserts by name: nick and face are
		// always written, even when null; note only when non-empty; uid only when the row is first
		// inserted.
		if (TextUtils.isEmpty(name)) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("nick", nick);
		cv.put("face", face);
		if (!TextUtils.isEmpty(note)) {
			cv.put("note", note);
		}
		String querySelection = "name = ? ";
		String[] args = { name };
		// Only existence matters here, so the query asks for a single column and the cursor is
		// closed before the write.
		Cursor cursor = db.query("users",new String[] { "name" }, querySelection, args,null, null, null);
		if (cursor.moveToFirst()) {
			cursor.close();
			db.update("users", cv, querySelection, args);
		} else {
			cursor.close();
			cv.put("name", name);
			cv.put("uid", uid);
			db.insert("users", null, cv);
		}
	}


	// 群头像为空时需要更新群信息
	public synchronized boolean needUpdateGroup(String name){
		// Returns true only when a conversation of type "group" exists for this owner and name and
		// its face is empty; a missing row gives false. No transaction is used because it only
		// reads.
		boolean updater = false;
		SQLiteDatabase db = this.getReadableDatabase();
		assert(null != db);
		String querySelection = "owner = ? and name = ? and type =? ";
		String[] args = {owner, name, "group"};
		Cursor cursor = db.query("groups", new String[]{"face"}, querySelection, args, null, null, null);
		if (cursor.moveToFirst()) {
			String face = cursor.getString(cursor.getColumnIndex("face"));
			if (TextUtils.isEmpty(face)) {
				updater = true;
			}
		}
		if (cursor != null){
			cursor.close();
		}
		db.close();
		return updater;
	}


	//群信息 刷新
	public synchronized void updateGroup(String name, String nick, String roomNick,String face, String creator, String msgBg) {
		// Refreshes the metadata of a conversation that already exists; if the owner/name row is
		// missing nothing is written, and since setTransactionSuccessful sits inside the if, the
		// empty transaction just ends. Every argument except name is applied only when non-empty.
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = this.getWritableDatabase();
			String querySelection = "owner = ? and name = ?";
			String[] args = {owner, name};
			assert(null != db);
			db.beginTransaction(); // 开始事务
			cursor = db.query("groups", new String[]{"nick", "face"}, querySelection, args, null, null, null);
			if (cursor.moveToFirst()) {
				String tNick = cursor.getString(cursor.getColumnIndex("nick"));
				String tFace = cursor.getString(cursor.getColumnIndex("face"));

				ContentValues cv = new ContentValues();

				// The stored nick is replaced only while the row still lacks a nick or a face, so
				// a complete row keeps the nick it has.
				if ((TextUtils.isEmpty(tNick) || TextUtils.isEmpty(tFace)) && !TextUtils.isEmpty(nick)) {
					cv.put("nick", nick);
				}

				if (!TextUtils.isEmpty(roomNick)) {
					cv.put("room_nick", roomNick);
				}

				if (!TextUtils.isEmpty(face)) {
					cv.put("face", face);
				}

				if (!TextUtils.isEmpty(creator)) {
					cv.put("creator", creator);
				}

				if (!TextUtils.isEmpty(msgBg)) {
					// msgBg arrives as text; a non-numeric value makes Integer.valueOf throw,
					// which is caught below, and the transaction rolls back.
					cv.put("msg_bg", Integer.valueOf(msgBg));
				}

				db.update("groups", cv, querySelection, args);
				db.setTransactionSuccessful(); // 事务成功
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				// Checked because getWritableDatabase may have thrown before beginTransaction,
				// leaving no transaction to end.
				if (db.inTransaction()) {
					db.endTransaction(); // 关闭事务
				}
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}
	}

	/* 群会话表 */
	// 更新消息会话列表
	public synchronized void updateGroup(SQLiteDatabase db, String owner, String name, String type, long timeMillis, String nick, String face, String content, String creator, int num, String msgType, boolean isFriends, String roomNick) {
		// Upserts a conversation row inside the caller's transaction. time, content, is_failure
		// (false) and is_friends are written on every call, and msg_type when non-empty. For an
		// existing row the unread count adds num; a new row stores num, the type, reminders on,
		// msg_bg 0 and no position, so it is unpinned.
		ContentValues cv = new ContentValues();
		cv.put("time", timeMillis);
		cv.put("content", content);
		cv.put("is_failure", false);
		cv.put("is_friends", isFriends);


		if (!TextUtils.isEmpty(msgType)) {
			cv.put("msg_type", msgType);
		}



		String querySelection = "owner = ? and name = ?";
		String[] args = { owner, name };

		Cursor cursor = db.query("groups", new String[] { "num" }, querySelection, args, null, null, null);

		if (cursor.moveToFirst()) {
			// Adds to the stored count instead of replacing it, e.g. stored 3 plus num 1 gives 4;
			// passing 0 leaves it unchanged.
			cv.put("num", num + cursor.getInt(cursor.getColumnIndex("num")));
			cursor.close();
			// Chat rows take the given face on every update, even null; group rows keep their face
			// and change only non-empty creator, room nick and nick.
			if (!"group".equals(type)) {
				cv.put("face", face);
			}
			
			if ("group".equals(type)) {
				if (!TextUtils.isEmpty(creator)) {
					cv.put("creator", creator);
				}

				if (!TextUtils.isEmpty(roomNick)) {
					cv.put("room_nick", roomNick);
				}

				if (!TextUtils.isEmpty(nick)) {
					cv.put("nick", nick);
				}
			}
			db.update("groups", cv, querySelection, args);
		} else {
			cursor.close();
			cv.put("owner", owner);
			cv.put("name", name);
			cv.put("num", num);
			cv.put("type", type);
			cv.put("msg_bg", 0);
			cv.put("nick", nick);
			cv.put("room_nick", roomNick);
			// Stored as an empty string instead of NULL when no creator is given.
			cv.put("creator", (creator == null ? "" : creator));
			cv.put("is_remind", true);
			cv.put("face", face);
			db.insert("groups", null, cv);

		}
	}




	// 插入消息
	public synchronized int insertMessage(SQLiteDatabase db, String owner, String uid, long time, String content, String group, boolean isSender, String msgtype) {
		// Inserts one message row into the caller's transaction and returns its id.
		// last_insert_rowid() is per connection, so on the same db it gives the row just inserted;
		// the query returns one row per messages row, all with the same value, and only the first
		// is read.
		ContentValues cv = new ContentValues();
		cv.put("owner", owner);
		cv.put("name", uid);
		cv.put("content", content);
		cv.put("time", time);
		cv.put("group_name", group);
		cv.put("is_sender", isSender);
		cv.put("is_failure", false);
		cv.put("type", msgtype);

		db.insert("messages", null, cv);

		int id = -1;
		Cursor cursor = db.rawQuery("select last_insert_rowid() from messages", null);
		if (cursor.moveToFirst()) {
			id = cursor.getInt(0);
		}
		cursor.close();
		return id;
	}


	// 更新消息发送失败状态
	public synchronized String updateMessageFail(int id, boolean isfail) {
		// Sets is_failure on a message and returns its group_name, or null if the id is missing or
		// a step throws. The conversation row gets the same flag only when its time equals the
		// message time, which holds while that message is still the conversation's latest, since
		// updateGroup stores each message's time in the row.
		SQLiteDatabase db = null;
		Cursor cursor = null;
		String groupName = null;
		try {
			db = this.getWritableDatabase();
			assert(null != db);
			db.beginTransaction(); // 开始事务
			ContentValues cv = new ContentValues();
			cv.put("is_failure", isfail);

			String querySelection = "id = ? ";
			String[] args = { String.valueOf(id) };
			cursor = db.query("messages", new String[] { "owner", "group_name", "time" }, querySelection, args, null, null, null);
			if (cursor.moveToFirst()) {
				String tOwner = cursor.getString(cursor.getColumnIndex("owner"));
				groupName = cursor.getString(cursor.getColumnIndex("group_name"));
				long time = cursor.getLong(cursor.getColumnIndex("time"));
				cursor.close();
				db.update("messages", cv, querySelection, args);

				ContentValues gvalue = new ContentValues();
				gvalue.put("is_failure", isfail);
				// Example: a message with time 1000 in conversation "abc" also flags the "abc" row
				// only if that row's time is still 1000; after a newer message its time has moved
				// on and the row is left alone.
				querySelection = "owner = ? and name = ? and time = ?";
				args = new String[]{tOwner, groupName, String.valueOf(time)};
				db.update("groups", gvalue, querySelection, args);
			}
			db.setTransactionSuccessful(); // 事务成功
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null) {
				db.endTransaction(); // 关闭事务
				db.close();
			}
		}
		return groupName;
	}

	// 退群状态
	public synchronized void updateGroupExit(String name) {
		// Marks the conversation as exited; same as passing true.
		updateGroupExit(name, true);
	}

	/**
	 * Opens a database and a transaction around the database-taking overload below.
	 */
	public synchronized void updateGroupExit(String name, boolean isExit) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			assert(null != db);
			db.beginTransaction(); // 开始事务
			updateGroupExit(db, name, isExit);

			db.setTransactionSuccessful(); // 事务成功
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.endTransaction(); // 关闭事务
				db.close();
			}
		}
	}

	/**
	 * No open, close or transaction here; runs in whatever transaction the caller holds on db.
	 */
	public synchronized void updateGroupExit(SQLiteDatabase db, String name, boolean isExit) {
		ContentValues cv = new ContentValues();
		cv.put("is_exit", isExit);

		String querySelection = "owner = ? and name = ?";
		String[] args = { owner, name };
		db.update("groups", cv, querySelection, args);
	}

	// 开启关闭消息提醒
	public synchronized void messageRemind(String name, boolean isOpen) {
		// Turns reminders for one conversation on or off; new rows from updateGroup start with
		// reminders on.
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			assert(null != db);
			db.beginTransaction(); // 开始事务
			ContentValues cv = new ContentValues();
			cv.put("is_remind", isOpen);

			String querySelection = "owner = ? and name = ?";
			String[] args = { owner, name };
			db.update("groups", cv, querySelection, args);

			db.setTransactionSuccessful(); // 事务成功
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.endTransaction(); // 关闭事务
				db.close();
			}
		}
	}

	// 清空未读消息数
	public synchronized void clearMessageGroupNum(String name) {
		// Resets the unread count that updateGroup adds to; other columns are left as they are.
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			assert(null != db);
			db.beginTransaction(); // 开始事务
			ContentValues cv = new ContentValues();
			cv.put("num", 0);

			String querySelection = "owner = ? and name = ?";
			String[] args = { owner, name };
			db.update("groups", cv, querySelection, args);

			db.setTransactionSuccessful(); // 事务成功
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.endTransaction(); // 关闭事务
				db.close();
			}
		}
	}

	// 消息会话置顶
	public synchronized int messageGroupPlacedTop(String name) {
		// Pins a conversation by giving it one more than the largest position, e.g. a max of 2
		// gives 3, so it sorts first in findGroups. The max is taken over every row of groups, not
		// only this owner's. Returns the new position, or 0 if a step throws before it is set.
		SQLiteDatabase db = null;
		int num = 0;
		try {
			db = this.getWritableDatabase();
			assert(null != db);
			db.beginTransaction(); // 开始事务
			Cursor cursor = db.rawQuery("select max(position) from groups", null);
			if (cursor.moveToFirst()) {
				num = cursor.getInt(0) + 1;
			}
			cursor.close();

			ContentValues cv = new ContentValues();
			cv.put("position", num);

			String querySelection = "owner = ? and name = ?";
			String[] args = { owner, name };
			db.update("groups", cv, querySelection, args);

			db.setTransactionSuccessful(); // 事务成功
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.endTransaction(); // 关闭事务
				db.close();
			}
		}
		return num;
	}

	// 取消消息会话置顶
	public synchronized void clearMessageGroupPlacedTop(String name) {
		// Position 0 is the value unpinned rows share, so this row drops back into plain time
		// ordering among them.
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			assert(null != db);
			db.beginTransaction(); // 开始事务
			ContentValues cv = new ContentValues();
			cv.put("position", 0);

			String querySelection = "owner = ? and name = ?";
			String[] args = { owner, name };
			db.update("groups", cv, querySelection, args);

			db.setTransactionSuccessful(); // 事务成功
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.endTransaction(); // 关闭事务
				db.close();
			}
		}
	}

	// 获取消息会话列表
	public synchronized List<MessageGroup> findGroups() {
		// Lists this owner's conversations, pinned first (position desc) and then newest first
		// (time desc). The is_* columns hold 1 or 0, which read back as the string "1" for true.
		String querySelection = "owner = ? ";
		String[] queryArgs = { owner };
		String orderBy = "position desc,time desc";
		SQLiteDatabase db = this.getReadableDatabase();
		assert(null != db);
		Cursor cursor = db.query("groups",MessageGroup.fields, querySelection, queryArgs, null, null, orderBy);
		List<MessageGroup> groups = new ArrayList<MessageGroup>(0);
		while (cursor.moveToNext()) {
			MessageGroup group = new MessageGroup();
			group.id = cursor.getInt(cursor.getColumnIndex("id"));
			group.name = cursor.getString(cursor.getColumnIndex("name"));
			group.nick = cursor.getString(cursor.getColumnIndex("nick"));
			group.roomNick = cursor.getString(cursor.getColumnIndex("room_nick"));
			group.face = cursor.getString(cursor.getColumnIndex("face"));
			group.content = cursor.getString(cursor.getColumnIndex("content"));
			group.time = cursor.getLong(cursor.getColumnIndex("time"));
			group.type = cursor.getString(cursor.getColumnIndex("type"));
			String isFailure = cursor.getString(cursor.getColumnIndex("is_failure"));
			group.isFailure = "1".equals(isFailure);
			group.num = cursor.getInt(cursor.getColumnIndex("num"));
			group.pos = cursor.getInt(cursor.getColumnIndex("position"));
			group.creator = cursor.getString(cursor.getColumnIndex("creator"));
			String isExit = cursor.getString(cursor.getColumnIndex("is_exit"));
			group.isExit = "1".equals(isExit);
			String isRemind = cursor.getString(cursor.getColumnIndex("is_remind"));
			group.isRemind = "1".equals(isRemind);
			String isFriends = cursor.getString(cursor.getColumnIndex("is_friends"));
			group.isFriends = "1".equals(isFriends);
			group.msgType = cursor.getString(cursor.getColumnIndex("msg_type"));
			group.msgBg = cursor.getInt(cursor.getColumnIndex("msg_bg"));
			groups.add(group);
		}
		cursor.close();
		db.close();
		return groups;
	}

	/**
	 * Looks up a conversation by its row id alone, with no owner filter; returns null when no row
	 * matches.
	 */
	public synchronized MessageGroup findGroup(int id) {
		String querySelection = "id = ? ";
		String[] queryArgs = { String.valueOf(id) };
		SQLiteDatabase db = this.getReadableDatabase();
		assert(null != db);
		Cursor cursor = db.query("groups", MessageGroup.fields,querySelection, queryArgs, null, null, null);
		MessageGroup group = null;
		if (cursor.moveToFirst()) {
			group = new MessageGroup();
			group.id = cursor.getInt(cursor.getColumnIndex("id"));
			group.name = cursor.getString(cursor.getColumnIndex("name"));
			group.nick = cursor.getString(cursor.getColumnIndex("nick"));
			group.roomNick = cursor.getString(cursor.getColumnIndex("room_nick"));
			group.face = cursor.getString(cursor.getColumnIndex("face"));
			group.content = cursor.getString(cursor.getColumnIndex("content"));
			group.time = cursor.getLong(cursor.getColumnIndex("time"));
			group.type = cursor.getString(cursor.getColumnIndex("type"));
			String isFailure = cursor.getString(cursor.getColumnIndex("is_failure"));
			group.isFailure = "1".equals(isFailure);
			group.num = cursor.getInt(cursor.getColumnIndex("num"));
			group.pos = cursor.getInt(cursor.getColumnIndex("position"));
			group.creator = cursor.getString(cursor.getColumnIndex("creator"));
			String isExit = cursor.getString(cursor.getColumnIndex("is_exit"));
			group.isExit = "1".equals(isExit);
			String isRemind = cursor.getString(cursor.getColumnIndex("is_remind"));
			group.isRemind = "1".equals(isRemind);
			String isFriends = cursor.getString(cursor.getColumnIndex("is_friends"));
			group.isFriends = "1".equals(isFriends);
			group.msgType = cursor.getString(cursor.getColumnIndex("msg_type"));
			group.msgBg = cursor.getInt(cursor.getColumnIndex("msg_bg"));
		}
		cursor.close();
		db.close();
		return group;
	}

	//会话移除
	public synchronized void removeGroup(String name) {
		// Deletes the conversation's messages and then its row in one transaction; one argument
		// array serves both deletes because each clause takes owner first and name second.
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			assert (null != db);
			db.beginTransaction(); // 开始事务

			String whereClause = "owner = ? and group_name = ?";
			String[] whereArg = { owner, name };
			db.delete("messages", whereClause, whereArg);


			whereClause = "owner = ? and name = ?";
			db.delete("groups", whereClause, whereArg);

			db.setTransactionSuccessful(); // 事务成功
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.endTransaction(); // 关闭事务
				db.close();
			}
		}
	}

	/* 消息表 */

	// 清空聊天记录
	public synchronized void clearMessageRecord(String name) {
		// Deletes the conversation's messages but keeps its row, blanking only its preview text;
		// unread count, time and pin stay.
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			assert(null != db);
			db.beginTransaction(); // 开始事务

			String whereClause = "owner = ? and group_name = ?";
			String[] whereArg = { owner, name };
			db.delete("messages", whereClause, whereArg);

			whereClause = "owner = ? and name = ?";
			ContentValues cv = new ContentValues();
			cv.put("content", "");
			db.update("groups", cv, whereClause, whereArg);

			db.setTransactionSuccessful(); // 事务成功
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.endTransaction(); // 关闭事务
				db.close();
			}
		}
	}

	// 获取消息列表
	public synchronized List<UserMessage> findMessages(String name, long minTime, String search, int limit, boolean up) {
		// Returns one page of a conversation's messages, oldest first. minTime above 0 bounds the
		// page: up keeps time >= minTime, otherwise only times before it. A non-empty search
		// matches content by LIKE and keeps only type 'nml'. limit 0 or below becomes 20.
		String querySelection = "owner = ? and group_name = ?";
		List<String> queryArgs = new ArrayList<String>();
		queryArgs.add(String.valueOf(owner));
		queryArgs.add(String.valueOf(name));
		if (minTime > 0) {
			querySelection += " and time " + (up ? " >= " : " < ")+ minTime;
		}
		if (!TextUtils.isEmpty(search)) {
			querySelection += " and content like ?";
			queryArgs.add("%" + search + "%");
			querySelection += " and type == 'nml'";
		}
		if (limit <= 0) {
			limit = 20;
		}
		SQLiteDatabase db = this.getReadableDatabase();
		assert(null != db);
		// Takes the newest limit rows by id; the left join adds user columns, which are null when
		// no users row has that name.
		Cursor cursor = db.rawQuery("select messages.id,messages.name as name,content,time,is_sender,messages.type as type,is_failure,uid,nick,note,face from messages left join users on messages.name = users.name where "+ querySelection + " order by messages.id desc limit " + limit, queryArgs.toArray(new String[queryArgs.size()]));
		List<UserMessage> messages = new ArrayList<UserMessage>(0);
		long lastTime = 0;
		// Walking the cursor backwards turns newest-first into oldest-first, e.g. 50 matches with
		// limit 20 give ids 31 to 50 in ascending order. Time separators from MessagesHelper are
		// inserted only when not searching.
		if (cursor.moveToLast()) {
			do {
				UserMessage message = messageFromCursor(cursor);
				if (TextUtils.isEmpty(search)) {
					UserMessage showTime = MessagesHelper.timeUserMessage(message, lastTime);
					if (showTime != null) {
						messages.add(showTime);
					}
					lastTime = message.time;
				}
				messages.add(message);
			} while (cursor.moveToPrevious());
		}
		cursor.close();
		db.close();
		return messages;
	}

	// 获取消息Item
	public synchronized UserMessage findMessageToList(List<UserMessage> messages, int id) {
		// Reads one message by id. With a null list it just returns it; otherwise it may append a
		// time separator based on the list's last item, then the message itself. Returns null when
		// no row matches.
		UserMessage message = null;
		SQLiteDatabase db = this.getReadableDatabase();
		assert (null != db);

		Cursor cursor = db.rawQuery("select messages.id,messages.name as name,content,time,is_sender,messages.type as type,is_failure,uid,nick,note,face from messages left join users on messages.name = users.name where messages.id = "+ id, null);
		if (messages == null) {
			if (cursor.moveToFirst()) {
				message = messageFromCursor(cursor);
			}
		} else {
			long lastTime = 0;
			if (messages.size() > 0) {
				UserMessage last = messages.get(messages.size() - 1);
				lastTime = last.time;
			}
			if (cursor.moveToFirst()) {
				message = messageFromCursor(cursor);
				UserMessage showTime = MessagesHelper.timeUserMessage(message,lastTime);
				if (showTime != null) {
					messages.add(showTime);
				}

				// For a received message, earlier entries from the same sender get the newly read
				// user object, so their nick and face follow the latest users row.
				if (!message.isSender && message.user != null) {
					for (UserMessage um : messages) {
						if (um.user != null && um.user.name != null&& um.user.name.equals(message.user.name)) {
							um.user = message.user;
						}
					}
				}
				messages.add(message);
			}
		}
		cursor.close();
		db.close();
		return message;
	}

	// 更新消息内容
	public synchronized void updateMessageContent(int id, String content, Boolean isFriends) {
		// Replaces a message's content and, in the same transaction, the preview of its
		// conversation row, but only when that row's msg_type equals the message type. A null
		// isFriends leaves is_friends unchanged.
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = this.getWritableDatabase();
			assert(null != db);
			db.beginTransaction(); // 开始事务

			ContentValues cv = new ContentValues();
			cv.put("content", content);

			String querySelection = "id = ? ";
			String[] args = { String.valueOf(id) };
			cursor = db.query("messages",new String[] { "owner", "group_name","type" }, querySelection, args, null, null,null);
			if (cursor.moveToFirst()) {
				String tOwner = cursor.getString(cursor.getColumnIndex("owner"));
				String groupName = cursor.getString(cursor.getColumnIndex("group_name"));
				String msgType = cursor.getString(cursor.getColumnIndex("type"));
				cursor.close();

				db.update("messages", cv, querySelection, args);
				ContentValues gvalue = new ContentValues();
				gvalue.put("content", content);

				// 按消息类型（如 bfd、jin）同步会话的好友状态
				if (isFriends != null) {
					gvalue.put("is_friends", isFriends);
				}
				querySelection = "owner = ? and name = ? and msg_type = ?";
				args = new String[] { tOwner, groupName, msgType };
				db.update("groups", gvalue, querySelection, args);
			}
			db.setTransactionSuccessful(); // 事务成功
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null) {
				db.endTransaction(); // 关闭事务
				db.close();
			}
		}
	}

	// 获取消息Message
	private UserMessage messageFromCursor(Cursor cursor) {
		// Expects the column names of the join queries above. user is always created, so it is
		// non-null even when no users row joined and its fields are null; setShowType runs last,
		// after every field is set.
		UserMessage message = new UserMessage();
		message.id = cursor.getInt(cursor.getColumnIndex("id"));
		message.name = cursor.getString(cursor.getColumnIndex("name"));
		message.content = cursor.getString(cursor.getColumnIndex("content"));
		message.time = cursor.getLong(cursor.getColumnIndex("time"));
		message.type = cursor.getString(cursor.getColumnIndex("type"));
		String isSender = cursor.getString(cursor.getColumnIndex("is_sender"));
		message.isSender = "1".equals(isSender);
		String isFailure = cursor.getString(cursor.getColumnIndex("is_failure"));
		message.isFailure = "1".equals(isFailure);

		message.user = new MessageUser();
		message.user.uid = cursor.getString(cursor.getColumnIndex("uid"));
		message.user.name = message.name;
		message.user.nickname = cursor.getString(cursor.getColumnIndex("nick"));
		message.user.note = cursor.getString(cursor.getColumnIndex("note"));
		message.user.face = cursor.getString(cursor.getColumnIndex("face"));
		message.setShowType();
		return message;
	}

	// 查找用户
	public synchronized MessageUser findMessageUser(String name) {
		// Never returns null: an unknown name gives an empty MessageUser whose fields are all
		// null.
		String querySelection = "name = ? ";
		String[] queryArgs = { name };
		SQLiteDatabase db = this.getReadableDatabase();
		assert (null != db);
		Cursor cursor = db.query("users", MessageUser.fields,querySelection, queryArgs, null, null, null);
		MessageUser user = new MessageUser();
		if (cursor.moveToFirst()) {
			user.name = cursor.getString(cursor.getColumnIndex("name"));
			user.uid = cursor.getString(cursor.getColumnIndex("uid"));
			user.nickname = cursor.getString(cursor.getColumnIndex("nick"));
			user.note = cursor.getString(cursor.getColumnIndex("note"));
			user.face = cursor.getString(cursor.getColumnIndex("face"));
		}
		cursor.close();
		db.close();
		return user;
	}

	// 移除消息
	public synchronized UserMessage removeMessage(int id) {

		// Deletes one message and returns its id, name, content, group_name and type, or null if
		// the id is missing. The conversation row, including its preview, is left as it was.
		SQLiteDatabase db = null;
		UserMessage message = null;
		try {
			db = this.getWritableDatabase();
			assert(null != db);
			db.beginTransaction(); // 开始事务

			String whereClause = "id = ?";
			String[] whereArg = { String.valueOf(id) };
			Cursor cursor = db.query("messages",UserMessage.fields, whereClause, whereArg,
					null, null, null);

			if (cursor.moveToFirst()) {
				message = new UserMessage();
				message.id = cursor.getInt(cursor.getColumnIndex("id"));
				message.name = cursor.getString(cursor.getColumnIndex("name"));
				message.content = cursor.getString(cursor.getColumnIndex("content"));
				message.groupName = cursor.getString(cursor.getColumnIndex("group_name"));
				message.type = cursor.getString(cursor.getColumnIndex("type"));
				db.delete("messages", whereClause, whereArg);
			}

			cursor.close();
			db.setTransactionSuccessful(); // 事务成功
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.endTransaction(); // 关闭事务
				db.close();
			}
		}

		return message;
	}

	// 更新用户名
	public synchronized void updateUser(String name, String nick) {
		// Changes the nick of an existing contact only; an unknown name inserts nothing, and an
		// empty name returns at once.
		if (TextUtils.isEmpty(name)) {
			return;
		}
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			assert(null != db);
			db.beginTransaction(); // 开始事务

			ContentValues cv = new ContentValues();
			if (!TextUtils.isEmpty(nick)) {
				cv.put("nick", nick);
			}
			String querySelection = "name = ? ";
			String[] args = { name };
			Cursor user = db.query("users",new String[] { "name" }, querySelection, args,null, null, null);
			if (user.moveToFirst()) {
				user.close();
				db.update("users", cv, querySelection, args);
			} else {
				user.close();
			}
			db.setTransactionSuccessful(); // 事务成功
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.endTransaction(); // 关闭事务
				db.close();
			}
		}
	}

	/**
	 * 保存商品信息表
	 *
	 * @param goods
	 */
	public synchronized void saveGoods(GoodsEntity goods) {
		// Each call appends a row without a transaction and without checking goodsid, so saving
		// the same goods twice leaves two rows; deleteAllGoods clears them.
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			assert(null != db);
			ContentValues cv = new ContentValues();
			cv.put("goodsid", goods.goodsid);
			cv.put("goodsname", goods.goodsname);
			cv.put("imageurl", goods.imageurl);
			cv.put("shopname", goods.shopname);
			cv.put("originalprice", goods.originalprice);
			cv.put("goodsprice", goods.goodsprice);
			cv.put("goodstype", goods.goodsType);
			db.insert("goods", null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 保存活动信息到表
	 *
	 * @param act
	 */
	public synchronized void saveAct(ActEntity act) {
		// Appends one activity row per call with no duplicate check; deleteAllActs removes them by
		// user and type.
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			assert(null != db);
			ContentValues cv = new ContentValues();
			cv.put("actid", act.actid);
			cv.put("address", act.address);
			cv.put("begintime", act.begintime);
			cv.put("endtime", act.endtime);
			cv.put("imagename", act.imagename);
			cv.put("money", act.money);
			cv.put("title", act.title);
			cv.put("type", act.type);
			cv.put("userid", act.userId);
			db.insert("act_info", null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 保存生活圈数量
	 *
	 * @param lentity
	 */
	public synchronized void saveLiftCirclenum(LiftCirclenumEntity lentity) {
		// Appends a row; updateLiftCirclenum only updates rows that exist, so the first save for a
		// userid must come through here.
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			assert(null != db);
			ContentValues cv = new ContentValues();
			cv.put("community_count", lentity.community_count);
			cv.put("family_count", lentity.family_count);
			cv.put("city_count", lentity.city_count);
			cv.put("sum_count", lentity.sum_count);
			cv.put("community_num", lentity.community_num);
			cv.put("city_num", lentity.city_num);
			cv.put("family_num", lentity.family_num);
			cv.put("userid", lentity.userId);
			db.insert("liftCircle_num", null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 更新生活圈数量
	 *
	 * @param lentity
	 */
	public synchronized void updateLiftCirclenum(LiftCirclenumEntity lentity) {
		// An empty userId returns before any database work; otherwise every count column is
		// overwritten on the rows for that userid, and a missing row is left missing.
		if (TextUtils.isEmpty(lentity.userId)) {
			return;
		}
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			assert(null != db);
			db.beginTransaction(); // 开始事务
			ContentValues cv = new ContentValues();
			cv.put("community_count", lentity.community_count);
			cv.put("family_count", lentity.family_count);
			cv.put("community_num", lentity.community_num);
			cv.put("city_num", lentity.city_num);
			cv.put("family_num", lentity.family_num);
			cv.put("city_count", lentity.city_count);
			cv.put("sum_count", lentity.sum_count);
			cv.put("userid", lentity.userId);
			String querySelection = "userid = ? ";
			String[] args = { lentity.userId };
			Cursor user = db.query("liftCircle_num",
					new String[] { "userid" },
					querySelection, args, null, null, null);
			if (user.moveToFirst()) {
				user.close();
				db.update("liftCircle_num", cv, querySelection,
						args);
			} else {
				user.close();
			}
			db.setTransactionSuccessful(); // 事务成功
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.endTransaction(); // 关闭事务
				db.close();
			}
		}
	}

	/**
	 * Reads the first row for userId; with no row it returns an empty entity, never null.
	 */
	public synchronized LiftCirclenumEntity findLiftCirclenum(String userId) {
		String querySelection = "userid = ? ";
		String[] queryArgs = { userId };
		SQLiteDatabase db = this.getReadableDatabase();
		assert(null != db);
		Cursor cursor = db.query("liftCircle_num",
				LiftCirclenumEntity.fields, querySelection, queryArgs, null,
				null, null);
		LiftCirclenumEntity lentity = new LiftCirclenumEntity();
		if (cursor.moveToFirst()) {
			lentity.community_count = cursor
					.getString(cursor
							.getColumnIndex("community_count"));
			lentity.family_count = cursor.getString(cursor
					.getColumnIndex("family_count"));
			lentity.city_count = cursor.getString(cursor
					.getColumnIndex("city_count"));
			lentity.sum_count = cursor.getInt(cursor
					.getColumnIndex("sum_count"));
			lentity.community_num = cursor.getInt(cursor
					.getColumnIndex("community_num"));
			lentity.family_num = cursor.getInt(cursor
					.getColumnIndex("family_num"));
			lentity.city_num = cursor.getInt(cursor
					.getColumnIndex("city_num"));
			lentity.userId = cursor.getString(cursor
					.getColumnIndex("userid"));
		}
		cursor.close();
		db.close();
		return lentity;
	}

	/**
	 * 查找返回所有商品
	 *
	 * @param goodstype
	 */
	public synchronized List<GoodsEntity> findGoodsList(int goodstype) {
		// goodstype of 0 or below returns all goods; any other value filters by that type. Returns
		// null if a step throws before the list is built, and an empty list when nothing matches.
		SQLiteDatabase db = null;
		List<GoodsEntity> goodsList = null;
		Cursor cursor = null;
		try {
			db = this.getWritableDatabase();
			assert(null != db);
			db.beginTransaction();
			String whereClause = null;
			String[] whereArg = null;
			if (goodstype > 0) {
				whereClause = "goodstype= ? ";
				whereArg = new String[] { String.valueOf(goodstype) };
			}
			cursor = db.query("goods", GoodsEntity.fields,
					whereClause, whereArg, null, null, null);
			goodsList = new ArrayList<GoodsEntity>();
			while (cursor.moveToNext()) {
				GoodsEntity goods = new GoodsEntity();
				goods.goodsid = cursor.getString(cursor
						.getColumnIndex("goodsid"));
				goods.goodsname = cursor.getString(cursor
						.getColumnIndex("goodsname"));
				goods.shopname = cursor.getString(cursor
						.getColumnIndex("shopname"));
				goods.imageurl = cursor.getString(cursor
						.getColumnIndex("imageurl"));
				goods.goodsprice = cursor.getString(cursor
						.getColumnIndex("goodsprice"));
				goods.originalprice = cursor.getString(cursor
						.getColumnIndex("originalprice"));
				goods.goodsType = cursor.getString(cursor
						.getColumnIndex("goodstype"));
				goodsList.add(goods);
			}
			cursor.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.endTransaction(); // 关闭事务
				db.close();
			}
		}
		return goodsList;
	}

	/**
	 * 查找返回所有活动
	 *
	 * @param type
	 * @param userId
	 */
	public synchronized List<ActEntity> findActList(String type, String userId) {
		// Filters by both type and userid; the returned entities carry the columns read below but
		// not type or userid. Returns null if a step throws before the list is built.
		SQLiteDatabase db = null;
		List<ActEntity> actList = null;
		Cursor cursor = null;
		try {
			db = this.getWritableDatabase();
			assert(null != db);
			db.beginTransaction(); // 开始事务
			String whereClause = "type= ?  and  userid = ? ";
			String[] whereArg = new String[] {
					String.valueOf(type), userId };
			cursor = db.query("act_info", ActEntity.fields,
					whereClause, whereArg, null, null, null);
			actList = new ArrayList<ActEntity>();
			while (cursor.moveToNext()) {
				ActEntity act = new ActEntity();
				act.actid = cursor.getString(cursor
						.getColumnIndex("actid"));
				act.address = cursor.getString(cursor
						.getColumnIndex("address"));
				act.begintime = cursor.getString(cursor
						.getColumnIndex("begintime"));
				act.endtime = cursor.getString(cursor
						.getColumnIndex("endtime"));
				act.imagename = cursor.getString(cursor
						.getColumnIndex("imagename"));
				act.money = cursor.getString(cursor
						.getColumnIndex("money"));
				act.title = cursor.getString(cursor
						.getColumnIndex("title"));
				actList.add(act);
			}
			cursor.close();
			db.setTransactionSuccessful(); // 事务成功
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.endTransaction(); // 关闭事务
				db.close();
			}
		}
		return actList;
	}

	/**
	 * 删除商品信息，类型为"0"时删除全部
	 *
	 * @param goodstype
	 */
	public synchronized void deleteAllGoods(String goodstype) {
		// "0" passes a null where clause, which deletes every goods row; any other value deletes
		// only rows with that goodstype.
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			assert(null != db);
			String whereClause = null;
			String[] whereArg = null;
			if (!"0".equals(goodstype)) {
				whereClause = "goodstype = ? ";
				whereArg = new String[] { goodstype };
			}
			db.delete("goods", whereClause, whereArg);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 删除用户指定类型的所有活动信息
	 *
	 * @param userId
	 * @param type
	 */
	public synchronized void deleteAllActs(String userId, String type) {
		// Removes only the rows matching both userId and type; other users' and other types'
		// activities stay.
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			assert (null != db);
			String whereClause = "userid = ?  and type= ? ";
			String[] whereArg = new String[] { userId, type };
			db.delete("act_info", whereClause, whereArg);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

}
