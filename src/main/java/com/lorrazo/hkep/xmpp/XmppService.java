/*
 * Wraps one shared Smack XMPP connection, reached through XmppConnectionUtils.getConnection(),
 * with helpers for account registration and login, vCard fields, roster groups and entries,
 * multi-user chat rooms, offline messages and file transfer. The static fields currentAccount and
 * password hold the credentials from the last login call, and later room joins and room listings
 * read currentAccount. The JID helpers turn bare ids into user or room addresses on
 * XmppConnectionUtils.SERVER_NAME_Y. Login runs a watchdog thread that closes the connection if
 * login hasn't finished within timeout milliseconds. Many methods catch and print exceptions, so
 * callers see failure as false, null, an empty result or a returned Error object.
 */
package com.lorrazo.hkep.xmpp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.model.Configs;
import com.model.DataLoader;
import com.model.TaskRespoonseListener;
import com.model.TaskType;
import com.util.LogUtil;
import com.lorrazo.hkep.db.bean.response.BaseResponse;
import com.lorrazo.hkep.db.bean.response.UserSetRoomOwner;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.OfflineMessageManager;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DelayInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.smackx.packet.VCard;

public class XmppService {

	private static final String TAG = "XmppService";

	private static final boolean ISLOG = true;

	/**
	 * Prefix on the message of both Error objects that login returns.
	 */
	public static final String Server_Openfire = "openfire server:";

	/**
	 * 30000 ms. It is both the watchdog's sleep and the Smack packet reply timeout that login sets
	 * globally.
	 */
	public final static int timeout = 1000 * 30; // 单位：毫秒

	/**
	 * Set at the start of login and not cleared if login fails, so it can name an account that
	 * never authenticated.
	 */
	public static String currentAccount;// 当前用户（登录用户）信息
	public static String password; // 当前用户（登录用户）信息

	/**
	 * One-shot watchdog that sleeps for timeout once. If nobody has called cancel by then, it
	 * marks itself timed out and closes the shared connection. After a failed attempt, login reads
	 * isTimeout to tell a watchdog-caused failure from any other.
	 */
	public static class CheckTimeOutThread extends Thread {
		private boolean isTimeout = false;
		private boolean isCancle = false;

		@Override
		public void run() {
			try {
				// An interrupt only ends the sleep early. If the thread wasn't cancelled, it still
				// goes on to close the connection.
				sleep(timeout);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (!isCancle) {
				isTimeout = true;
				// Connection 连接超时
				XmppConnectionUtils.closeConnection();
			}
		}

		/**
		 * Also resets isTimeout, so after cancel the thread reports no timeout even if it has
		 * already fired.
		 */
		public void cancel() {
			isTimeout = false;
			isCancle = true;
		}

		public boolean isTimeout() {
			return isTimeout;
		}
	}

	/**
	 * The single watchdog shared by login calls; null means none is running. A recursive retry
	 * inside login reuses the one already held here.
	 */
	static CheckTimeOutThread check;
	
	/**
	 * Adds "@" plus the server name and lowercases the id only when that suffix is missing. For
	 * example, "Alice" gives "alice@<server>", while "Alice@<server>" comes back unchanged with
	 * its case kept. A null userId throws NullPointerException at contains.
	 */
	public static String getUserJID(String userId) {
		String id = userId;
		if (!id.contains("@" + XmppConnectionUtils.SERVER_NAME_Y)) {
			return id.toLowerCase() + "@" + XmppConnectionUtils.SERVER_NAME_Y;
		}
		return id;
	}
		
	/**
	 * Cuts everything from the first "@". For example, "bob@host/res" gives "bob". The "" + jid
	 * concatenation turns a null jid into the text "null", which is returned as is.
	 */
	public static String getUserID(String jid) {
		String temp = "" + jid;
		if (!TextUtils.isEmpty(temp)) {
			if (temp.contains("@")) {
				temp = temp.substring(0, temp.indexOf("@"));
				return temp;
			}
		}
		return temp;
	}
	
	/**
	 * Appends XmppConnectionUtils.resourseId exactly as stored, without adding any separator,
	 * unless the JID already contains it.
	 */
	public static String getUserFullID(String userId) {
		String id = getUserJID(userId);
		if (!id.contains(XmppConnectionUtils.resourseId)) {
			return id + XmppConnectionUtils.resourseId;
		}
		return id;
	}
	
	public static String getRoomJID(String roomId) {
		if (TextUtils.isEmpty(roomId)) {
			return null;
		}
		if (!roomId.contains("@conference." + XmppConnectionUtils.SERVER_NAME_Y)) {
			return roomId.toLowerCase() + "@conference." + XmppConnectionUtils.SERVER_NAME_Y;
		}
		return roomId;
	}
		
	/**
	 * 注册
	 * */
	public Object register(Context context, String account, String password,
			String name, String email) {
		// Sends an in-band registration IQ of type SET. The result is Boolean true when
		// registration and the following login succeed, false for an unexpected reply type, or an
		// Error object that is returned rather than thrown, so callers must check the type. The
		// password parameter shadows the static field, which registration leaves unchanged.
		Registration registration = new Registration();
		registration.setType(IQ.Type.SET);
		registration.setTo(XmppConnectionUtils.getConnection()
				.getServiceName());
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("username", account);
		attributes.put("password", password);
		attributes.put("name", name);
		attributes.put("email", email);
		attributes.put("android", "geolo_createUser_android");
		registration.setAttributes(attributes);
		// The collector is created before the packet is sent so a fast reply can't be missed. It
		// matches only an IQ carrying this request's packet ID.
		AndFilter filter = new AndFilter(new PacketIDFilter(
				registration.getPacketID()), new PacketTypeFilter(IQ.class));
		PacketCollector collector = XmppConnectionUtils.getConnection()
				.createPacketCollector(filter);
		XmppConnectionUtils.getConnection().sendPacket(registration);
		// Waits up to the current global reply timeout. A null result means the wait timed out,
		// and cancel then releases the collector.
		IQ result = (IQ) collector.nextResult(SmackConfiguration
				.getPacketReplyTimeout());
		collector.cancel();
		if (result == null) {
			return new Error("服务器没有返回结果");
		} else if (result.getType() == IQ.Type.ERROR) {
			// Detects an existing account only through the exact text of the error's toString,
			// "conflict(409)". Any other error text becomes the generic failure.
			if (result.getError().toString().equalsIgnoreCase("conflict(409)")) {
				return new Error("这个账号已经存在");
			} else {
				return new Error("注册失败");
			}
		} else if (result.getType() == IQ.Type.RESULT) {
			try {
				// This login uses the two-argument form. Unlike the static login, it has no
				// watchdog and passes no resource.
				XmppConnectionUtils.getConnection().login(account, password);// 注册成功后登录
				Presence presence = new Presence(Presence.Type.available);// 设置为在线
				XmppConnectionUtils.getConnection().sendPacket(presence);
				return true;
			} catch (XMPPException e) {
				e.printStackTrace();
				return new Error(e.getMessage());
			}
		} else {
			return false;
		}
	}

	/**
	 * 登录 account 登录账号 password 登录密码
	 * */
	public static Object login(String account, String password, boolean relogin) {
		// Returns Boolean true or an Error whose message starts with Server_Openfire. A new
		// watchdog starts only when none is held. On success the watchdog is cancelled and
		// released.
		if (check == null) {
			try {
				check = new CheckTimeOutThread();
				check.start();
			} catch (Exception ex) {
			}
		}
		try {
			currentAccount = account;
			XmppService.password = password;
			// Changes the Smack-wide reply timeout, which affects every later request in the
			// process, such as register's collector wait and room joins.
			SmackConfiguration.setPacketReplyTimeout(XmppService.timeout);// 设置超时时间
			
			if (ISLOG) {
				Log.e(TAG, "currentAccount-"+currentAccount+":id=="+XmppConnectionUtils.resourseId.substring(1));
			}
			
			// The resource sent is resourseId without its first character.
			XmppConnectionUtils.getConnection().login(account, password, XmppConnectionUtils.resourseId.substring(1));// 登陆
			check.cancel();
			check = null;
			return true;
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			// A failure after the watchdog fired is reported as a timeout. The thread has already
			// finished, so the code only drops the reference.
			if (check != null && check.isTimeout()) {
				check = null;
				return new Error(
						Server_Openfire
								+ "connect time out");
			}
			
			if (ISLOG) {
				Log.e(TAG, "Already logged in to server");
			}
			// Any other failure closes the connection. If the message says the user is already
			// logged in, login calls itself again with the same arguments, still holding the
			// current watchdog.
			XmppConnectionUtils.closeConnection();
			if (e.getMessage() != null
					&& e.getMessage().contains("Already logged in to server")) {
				return login(account, password, true);
			}
			if (check != null) {
				check.cancel();
			}
			check = null;
			return new Error(Server_Openfire
					+ e.getMessage());
		}
	}

	/**
	 * 更新当前用户的 VCard 字段
	 * 
	 * @param type
	 *            字段名
	 * @param value
	 */
	public static void saveUserField(String type, String value) {
		// Proceeds only when XmppConnectionUtils.unOnlice() returns true. It loads the whole
		// vCard, changes one field and saves the whole card back. Errors are only printed.
		if (!XmppConnectionUtils.unOnlice()) {
			return;
		}
		try {
			VCard vcard = new VCard();
			vcard.load(XmppConnectionUtils.getConnection());
			vcard.setField(type, value);
			vcard.save(XmppConnectionUtils.getConnection());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取当前用户的 VCard 字段
	 * 
	 * @param type
	 * @return
	 */
	public static String getUserField(String type) {
		// Returns "" when unOnlice() is false or when loading fails before the field is read.
		String filed = "";
		if (!XmppConnectionUtils.unOnlice()) {
			return filed;
		}
		try {
			VCard vcard = new VCard();
			vcard.load(XmppConnectionUtils.getConnection());
			filed = vcard.getField(type);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return filed;
	}

	/**
	 * 删除账户
	 * 
	 * @param connection
	 * */
	public boolean deleteAccount(XMPPConnection connection) {
		// Any exception from the account manager is reported as false.
		try {
			connection.getAccountManager().deleteAccount();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * 获得所有组
	 * 
	 * @return 所有组集合
	 * */
	public List<RosterGroup> getGroups(Roster roster) {
		// Copies the roster's groups into a new list, so callers can change that list without
		// touching the roster.
		List<RosterGroup> groupList = new ArrayList<RosterGroup>();
		Collection<RosterGroup> rosterGroup = roster.getGroups(); // 获取好友组集
		for (RosterGroup aRosterGroup : rosterGroup) {
			groupList.add(aRosterGroup);
		}
		return groupList;
	}

	/**
	 * For an unknown groupName, Roster.getGroup returns null, and the getEntries call then throws
	 * NullPointerException.
	 */
	public List<RosterEntry> getEntriesByGroup(Roster roster, String groupName) {
		List<RosterEntry> EntrieList = new ArrayList<RosterEntry>();
		RosterGroup rosterGroup = roster.getGroup(groupName);
		Collection<RosterEntry> rosterEntry = rosterGroup.getEntries();
		for (RosterEntry aRosterEntry : rosterEntry) {
			EntrieList.add(aRosterEntry);
		}
		return EntrieList;
	}

	/**
	 * 获取所有好友信息
	 * 
	 * @return 所有好友集合
	 * */
	public List<RosterEntry> getAllEntries(Roster roster) {
		List<RosterEntry> EntrieList = new ArrayList<RosterEntry>();
		Collection<RosterEntry> rosterEntry = roster.getEntries();
		for (RosterEntry aRosterEntry : rosterEntry) {
			EntrieList.add(aRosterEntry);
		}// 循环所有好友并将其存入集合
		return EntrieList;
	}

	/**
	 * 添加一个组
	 * 
	 * @return 是否成功
	 * */
	public boolean addGroup(Roster roster, String groupName) {
		try {
			roster.createGroup(groupName);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 删除组（未实现）
	 * 
	 * @return 始终为 false
	 * */
	public boolean removeGroup(Roster roster, String groupName) {
		return false;
	}

	/**
	 * 添加一个好友
	 * 
	 * @param userName
	 *            用户ID
	 * @param name
	 *            用户信息中的昵称
	 * */
	public boolean addUser(Roster roster, String userName, String name) {
		try {
			// Passing null groups creates an entry in no group. Roster.createEntry also sends a
			// subscription request to that user.
			roster.createEntry(userName, name, null);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 添加一个好友到制定的组
	 * 
	 * @param userName
	 *            用户名
	 * @param name
	 *            昵称
	 * @param groupName
	 *            组名
	 * */
	public boolean addUsers(Roster roster, String userName, String name,
			String groupName) {
		try {
			String[] groups = { groupName };
			// Wraps the single group name in the array that createEntry expects.
			roster.createEntry(userName, name, groups);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 删除一个好友
	 * 
	 * @param userName
	 *            用户名
	 * */
	public boolean removeUser(Roster roster, String userName) {
		try {
			// Any exception from the lookup or the removal is caught and reported as false.
			RosterEntry entry = roster.getEntry(userName);// 获取用户信息
			roster.removeEntry(entry);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 把一个好友添加到指定的组
	 * 
	 * @param userName
	 *            用户名
	 * @param groupName组名
	 *            组名信息
	 * */
	public void addUserToGroup(String userName, String groupName) {
		// If groupName exists, the code adds the entry to it and returns early when the user isn't
		// in the roster. If the group doesn't exist, the entry goes into a newly created group
		// with the fixed name "我的好友", not into groupName. That group is created even when the
		// entry is null.
		XMPPConnection con = XmppConnectionUtils.getConnection();
		RosterGroup rosterGroup = con.getRoster().getGroup(groupName);// 获取组信息
		RosterEntry entry = con.getRoster().getEntry(userName);// 获取用户信息
		if (rosterGroup != null) {
			if (entry == null)
				return;
			try {
				rosterGroup.addEntry(entry);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				rosterGroup = con.getRoster().createGroup("我的好友");// 新建组
				if (entry != null)
					rosterGroup.addEntry(entry);// 用户添加到组
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 把一个好友从组中删除
	 * 
	 * @param userName
	 *            用户名
	 * @param groupName
	 *            组名
	 * */
	public void removeUserFromGroup(String userName, String groupName,
			XMPPConnection con) {
		// Does nothing when the group or the entry is missing. It uses the connection passed in,
		// not the shared one.
		RosterGroup rosterGroup = con.getRoster().getGroup(groupName);// 获取组信息
		if (rosterGroup != null) {
			try {
				RosterEntry entry = con.getRoster().getEntry(userName);// 获取用户信息
				if (entry != null)
					rosterGroup.removeEntry(entry);// 从组中删除对应用户
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 把一个房间添加到好友列表中
	 */
	public void saveRoomInRoster(String roomJid, String roomName) {
		// Creates a roster entry for the room under ID_Roster_Room_Group with a URL-encoded name,
		// then makes sure the entry is in that group, creating the group if needed.
		// getRoomsInRoster decodes the name and splits it on the first "|". A failed createEntry
		// is only printed, and the group step still runs.
		Roster roster;
		XMPPConnection con = XmppConnectionUtils.getConnection();
		roster = con.getRoster();
		try {
			roster.createEntry(roomJid, URLEncoder.encode(roomName),
					new String[] { ID_Roster_Room_Group });
		} catch (XMPPException e) {
			e.printStackTrace();
			System.out.println("失败：" + e.getMessage());
		}
		RosterGroup rosterGroup = con.getRoster().getGroup(
				ID_Roster_Room_Group);// 获取组信息
		RosterEntry entry = con.getRoster().getEntry(roomJid);// 获取用户信息
		if (rosterGroup != null) {
			if (entry == null)
				return;
			try {
				rosterGroup.addEntry(entry);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				rosterGroup = con.getRoster()
						.createGroup(ID_Roster_Room_Group);// 新建组
				if (entry != null)
					rosterGroup.addEntry(entry);// 用户添加到组
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 把最近的房间名称以 roster 条目 lastroom 保存到服务器
	 */
	public static void saveRoomInRoster(final String roomName) {
		// Hand-built roster SET for a pseudo-entry with jid 'lastroom'. URL-encoding the name
		// escapes quotes and angle brackets, so they can't break the XML attribute.
		// getRoomNameInRoster later returns that name still encoded.
		IQ saveRoom = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<query xmlns='jabber:iq:roster'><item jid='lastroom' name='"
						+ URLEncoder.encode(roomName) + "'></item></query>";
			}
		};
		saveRoom.setType(IQ.Type.SET);
		XMPPConnection con = XmppConnectionUtils.getConnection();
		// Sent without waiting for any reply.
		con.sendPacket(saveRoom);

	}

	/**
	 * Requests the full roster with a GET IQ. The reply isn't collected here.
	 */
	public static void getRosterFromServer() {
		IQ saveRoom = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<query xmlns='jabber:iq:roster'></query>";
			}
		};
		saveRoom.setType(IQ.Type.GET);
		XMPPConnection con = XmppConnectionUtils.getConnection();
		con.sendPacket(saveRoom);
	}

	/**
	 * Scans every roster entry for the user "lastroom", ignoring case. It returns that entry's
	 * stored name or null.
	 */
	public static String getRoomNameInRoster() {
		XMPPConnection con = XmppConnectionUtils.getConnection();
		Roster roster = con.getRoster();
		Collection<RosterEntry> entries = roster.getEntries();
		if (entries != null) {
			for (RosterEntry roomEntry : entries) {
				if (roomEntry.getUser().equalsIgnoreCase("lastroom")) {
					return roomEntry.getName();
				}
			}
		}
		return null;
	}

	/**
	 * 群组id
	 */
	public static final String ID_Roster_Room_Group = "ChatRoomJidGrounp";

	/**
	 * 从好友列表中获取所有房间名称
	 */
	public ArrayList<Map<String, Object>> getRoomsInRoster() {
		// Builds one map per entry in the room group. room_jid is the entry's user plus "@muc."
		// and the server, and both timestamps are the current time. The decoded name "Math|a,b"
		// gives title and room_name "Math" and member_jids "a,b". "A|b|c" splits at the first bar
		// into "A" and "b|c". A name with no "|" gives two empty strings. The jid field goes
		// through getUserJID(currentAccount), so it needs a prior login.
		XMPPConnection con = XmppConnectionUtils.getConnection();
		ArrayList<Map<String, Object>> rooms = new ArrayList<Map<String, Object>>();
		RosterGroup rosterGroup = con.getRoster().getGroup(
				ID_Roster_Room_Group);// 获取分组信息
		if (rosterGroup != null) {
			Collection<RosterEntry> entries = rosterGroup.getEntries();// 获取此群组里面的所有联系人
			for (RosterEntry entry : entries) {
				Map<String, Object> room = new HashMap<String, Object>();
				String room_jid = entry.getUser() + "@muc."
						+ XmppConnectionUtils.SERVER_NAME_Y;
				room.put("jid", getUserJID(XmppService.currentAccount));
				room.put("room_jid", room_jid);
				room.put("other_jid", room_jid);
				Date date = new Date();
				room.put("createdtime", date);
				room.put("modifytime", date);

				String str = URLDecoder.decode(entry.getName());
				String name = "";
				String member_jids = "";
				if (str.contains("|")) {
					name = str.substring(0, str.indexOf("|"));
					member_jids = str.substring(str.indexOf("|") + 1);
				}
				room.put("title", name);
				room.put("room_name", name);
				room.put("member_jids", member_jids);
				rooms.add(room);
			}
		}
		return rooms;
	}

	/**
	 * 将一个房间从好友列表中移除
	 */
	public void removeRoomFromRoster(String userName) {
		// Removes the entry only from the room group. It doesn't call roster.removeEntry.
		XMPPConnection con = XmppConnectionUtils.getConnection();
		RosterGroup rosterGroup = con.getRoster().getGroup(
				ID_Roster_Room_Group);// 获取组信息
		if (rosterGroup != null) {
			try {
				RosterEntry entry = con.getRoster().getEntry(userName);// 获取用户信息
				if (entry != null)
					rosterGroup.removeEntry(entry);// 从组中删除对应用户
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 修改当前用户的状态
	 * 
	 * @param con
	 *            xmpp connection 连接
	 * @param message
	 *            你想修改的状态值
	 */
	public void changeStateMessage(XMPPConnection con, String message) {
		// Sends an available presence carrying the status text.
		Presence presence = new Presence(Presence.Type.available);
		presence.setStatus(message);
		con.sendPacket(presence);
	}

	/**
	 * 判断某个联系人是否在线
	 */
	public boolean decideIsOnlineByJID(String jid) {
		// Roster.getPresence gives an unavailable presence for contacts with no known presence.
		// Only the type is compared, so away or busy modes still count as online.
		XMPPConnection con = XmppConnectionUtils.getConnection();
		Roster roster = con.getRoster();
		Presence prese = roster.getPresence(jid);

		if (ISLOG) {
			Log.i(TAG,"是否在线："+prese.getStatus()+"==="+jid+"==="+prese.toXML()+"==="+roster.getGroupCount());
		}

		return prese.getType() == Presence.Type.available;
	}

	public void refuse(String room, String invitor, String reason) {
		if (ISLOG) {
			Log.i(TAG,"拒绝邀请："+room + "***"+invitor + "***"+reason);
		}
		XMPPConnection con = XmppConnectionUtils.getConnection();
		// Sends a decline for a room invitation to the inviter.
		MultiUserChat.decline(con, room, invitor, reason);
	}

	/**
	 * 加入一个群会话
	 * 
	 * @param room
	 * @param owner
	 */
	public static MultiUserChat joinMultiChat(String room, String owner)
			throws XMPPException {
		// The room string is used exactly as given, with no getRoomJID conversion. The inner
		// overload catches join errors, so this returns the MultiUserChat even if the join failed.
		if (ISLOG) {
			Log.e(TAG, "加入一个群会话："+room + "***"+owner);
		}
		XMPPConnection con = XmppConnectionUtils.getConnection();
		MultiUserChat multiUserChat = new MultiUserChat(con, room);
		joinMultiChat(multiUserChat, owner);
		return multiUserChat;
	}

	public static void joinMultiChat(MultiUserChat multiUserChat, String owner) {
		try {
			// Skips rooms already joined. owner is the nickname, the password is empty, and
			// history limits of zero request no backlog on entry.
			if (!multiUserChat.isJoined()) {
				if (ISLOG) {
					LogUtil.e(TAG,
							"c-----multiUserChat----isJoined------------>---", true);
				}
				try {
					DiscussionHistory history = new DiscussionHistory();
					history.setMaxStanzas(0); // 最大记录条数
					history.setMaxChars(0); // 最大字符串条数
					multiUserChat.join(owner, "", history,
							SmackConfiguration.getPacketReplyTimeout());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 获取服务器上的房间名称列表
	public List<String> getRoomNameList() {
		// Lists disco items of the conference service and collects their display names, not their
		// JIDs. If discovery fails, the list is returned empty.
		List<String> nameList = new ArrayList<String>();
		XMPPConnection cc = XmppConnectionUtils.getConnection();
		ServiceDiscoveryManager discoManager = ServiceDiscoveryManager
				.getInstanceFor(cc);
		try {
			DiscoverItems items = discoManager.discoverItems("conference." + XmppConnectionUtils.SERVER_NAME_Y);
			for (Iterator<DiscoverItems.Item> it = items.getItems(); it.hasNext();) {
				DiscoverItems.Item item = (DiscoverItems.Item) it.next();
				nameList.add(item.getName());
			}

		} catch (XMPPException e1) {
			e1.printStackTrace();
		}

		return nameList;
	}

	/**
	 * Passes owners on to configureRoom, which appends the admin account to it. The list must
	 * therefore be mutable, and the caller sees the change.
	 */
	public static MultiUserChat createMultiChatRoom(String room,
			String roomDescription, int maxUsers, String myNickName,
			List<String> owners) throws XMPPException {
		if (ISLOG) {
			Log.e(TAG, "createMultiChatRoom--"+roomDescription+" ::"+owners);
		}
		XMPPConnection con = XmppConnectionUtils.getConnection();
		MultiUserChat multiUserChat = new MultiUserChat(con, room);
		configureRoom(multiUserChat, roomDescription, maxUsers, myNickName,
				owners);
		return multiUserChat;
	}

	/***
	 * 创建并配置房间参数，然后加入房间
	 * 
	 * @param multiUserChat
	 */
	public static void configureRoom(MultiUserChat multiUserChat,
			String roomDescription, int maxUsers, String myNickName,
			List<String> owners) {
		// Passes roomDescription as create's nickname argument. It then copies the default answer
		// for every field that isn't hidden and has a variable, and afterwards overrides selected
		// settings. An XMPPException during create or configuration is logged, and the join below
		// still runs.
		try {
			multiUserChat.create(roomDescription);
			Form form = multiUserChat.getConfigurationForm();
			Form submitForm = form.createAnswerForm();
			Iterator<FormField> fields = form.getFields();
			while (fields.hasNext()) {
				FormField formField = (FormField) fields.next();
				if ("hidden".equals(formField.getType())
						|| formField.getVariable() == null) {
					continue;
				}
				if (ISLOG) {
					LogUtil.e(TAG, "FormField :"
							+ formField.getVariable()
							+ "     "
							+ formField.getType().toString()
							+ "   "
							+ formField.getLabel(), true);
				}
				submitForm.setDefaultAnswer(formField.getVariable());
			}

			FormField oformField = new FormField("muc#roomconfig_roomdesc");
			oformField.setType("text-multi");
			form.addField(oformField);
			// Each call appends Configs.CHAT_ROOM_ADMIN again, so reusing the same list adds it
			// twice.
			owners.add(Configs.CHAT_ROOM_ADMIN);
			submitForm.setAnswer(
					"muc#roomconfig_roomowners", owners);

			submitForm.setAnswer("muc#roomconfig_persistentroom", true);// 永久
			submitForm.setAnswer("muc#roomconfig_roomdesc", roomDescription);
			submitForm.setAnswer("muc#roomconfig_enablelogging", true);// 允许记录日志
			submitForm.setAnswer("x-muc#roomconfig_registration", true);
			List<String> maxList = new ArrayList<String>();
			// The max-users field takes a list of strings, so 50 becomes ["50"].
			maxList.add(maxUsers + "");
			submitForm.setAnswer("muc#roomconfig_maxusers", maxList);// 最大人数
			submitForm.setAnswer("muc#roomconfig_membersonly", false);
			submitForm.setAnswer("muc#roomconfig_allowinvites", true);
			multiUserChat.sendConfigurationForm(submitForm);
			if (ISLOG) {
				Log.e(TAG, "createMultiChatRoom--提交" + roomDescription);
			}
		} catch (XMPPException e) {
			e.printStackTrace();
			if (ISLOG) {
				Log.e(TAG, "createMultiChatRoom--" + e.getMessage());
			}
		}
		if (ISLOG) {
			Log.e(TAG, "createMultiChatRoom--完成-" + roomDescription);
		}
		try {
			DiscussionHistory history = new DiscussionHistory();
			history.setMaxChars(0);
			// Joins with myNickName, no password and no history characters. If this fails,
			// joinMultiChat retries with currentAccount as the nickname, and that call joins only
			// if the room still reports not joined.
			multiUserChat.join(myNickName, null, history,
					SmackConfiguration.getPacketReplyTimeout());
		} catch (Exception e) {
			if (ISLOG) {
				Log.e(TAG, "join--失败-" + roomDescription);
			}
			joinMultiChat(multiUserChat, currentAccount);
		}
		if (ISLOG) {
			Log.e(TAG, "join--完成-" + roomDescription);
		}
	}

	/**
	 * Checks whether the bare JID of onwerId is among the room's configured owners, using an
	 * exact, case-sensitive comparison. Any error while reading the form leaves canUpdate false,
	 * so the server update below is requested then too.
	 */
	public static void checkInOwners(MultiUserChat multiUserChat, String onwerId) {
		String fullId = getUserJID(onwerId);
		boolean canUpdate = false;
		try {
			if (ISLOG) {
				Log.e(TAG, "检测 -owners -" + fullId);
			}
			Form form = multiUserChat.getConfigurationForm();
			form.createAnswerForm();
			FormField ff = form.getField("muc#roomconfig_roomowners");
			Iterator<String> it = ff.getValues();
			while (it.hasNext()) {
				String owner = it.next();
				if (ISLOG) {
					Log.e(TAG, "curr -owner ---" + owner);
				}
				if (fullId.equals(owner)) {
					canUpdate = true;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Asks the backend through DataLoader to make this user an owner of the room. The listener
		// ignores every outcome, so the result is neither awaited nor reported.
		if (!canUpdate) {// 更新服务器 数据
			DataLoader.getInstance().startTaskForResult(
					TaskType.FlipClassroom_UserSetRoomOwner,
					UserSetRoomOwner.url,
					UserSetRoomOwner.class,
					DataLoader.getInstance()
							.getClassRoomUserSetRoomOwnerParams(
									multiUserChat.getRoom(), fullId),
					new TaskRespoonseListener() {

						@Override
						public void taskStarted(TaskType taskType) {
							return;

						}

						@Override
						public void taskIsCanceled(TaskType taskType) {
							return;

						}

						@Override
						public boolean taskFinished(TaskType taskType,
								BaseResponse response) {
							return true;
						}

						@Override
						public void taskError(TaskType taskType,
								BaseResponse response) {
							return;

						}
					});
		}
	}
	

	// 邀请用户加入聊天室
	// muc 聊天室
	// user 用户名
	// reason 邀请信息文本
	public static void invitationUser(MultiUserChat muc, String user,
			String reason) {
		// Sends a room invitation through the MultiUserChat.
		muc.invite(user, reason);
	}

	// 向所有好友发送广播消息
	// message 消息文本
	public boolean sendBroadcast(String message) {
		// Returns false when the connection is down or no user is authenticated. true means only
		// that the message was sent to the fixed broadcast address.
		XMPPConnection con = XmppConnectionUtils.getConnection();
		if (!con.isConnected()) {
			return false;
		}
		if (con.getUser() == null) {
			return false;
		}
		Message newMessage = new Message("all@broadcast.openfire.example");
		newMessage.setBody(message);
		con.sendPacket(newMessage);
		return true;
	}

	// 获取离线消息
	public void getOfflineMsg() {
		// Iterates all offline messages and only logs them. Deletion runs after the loop, so an
		// exception during reading skips it and the messages stay on the server.
		XMPPConnection con = XmppConnectionUtils.getConnection();
		OfflineMessageManager offlineMessageManager = new OfflineMessageManager(
				con);
		try {
			Iterator<Message> it = offlineMessageManager.getMessages();
			System.out.println(offlineMessageManager.supportsFlexibleRetrieval());
			System.out.println("离线消息数量: "
					+ offlineMessageManager.getMessageCount());
			while (it.hasNext()) {
				Message message = it.next();
				if (ISLOG) {
					Log.i(TAG,"监听聊天信息:"+message.getFrom()+"***"+message.getBody()+
							"***"+message.getTo()+"***"+message.getType()+"***"+message.toXML());
				}
			}
			offlineMessageManager.deleteMessages();
		} catch (Exception e) {
			System.out.println("的苏富阿斯法规赴国:");
			e.printStackTrace();
		}
	}

	// 获取消息的延迟时间戳
	@SuppressWarnings("unused")
	private Date getStampOfDelayTime(Message message) {
		if (message.getExtensions().toArray().length > 1) {
			return ((DelayInfo) message.getExtensions().toArray()[1]).getStamp();
		} else {
			return null;
		}
	}

	/**
	 * 发送文件
	 * 
	 * @param user
	 *            用户
	 * @param file
	 *            需要发送的文件
	 */
	public static void sendFile(String user, File file) throws Exception {
		// Setting the static IBB_ONLY affects every later file transfer in the process. The target
		// is the full JID from the contact's roster presence.
		FileTransferNegotiator.IBB_ONLY = true;
		FileTransferManager transferManager = new FileTransferManager(
				XmppConnectionUtils.getConnection());
		OutgoingFileTransfer transfer = transferManager
				.createOutgoingFileTransfer(XmppConnectionUtils.getConnection()
						.getRoster().getPresence(user).getFrom());
		if (ISLOG) {
			Log.e(TAG, "要发送的文件是否存在：" + file.exists() +"***"+file.length()
					+"//////////////"+file.getPath());
		}
		// A missing file sends nothing.
		if (file.exists()) {
			transfer.sendFile(file, "data backup");
		}
		// Smack's sendFile returns before the transfer completes, so this catches only errors
		// already recorded, which are then rethrown.
		Exception e = transfer.getException();
		if (e != null) {
			e.printStackTrace();
			if (ISLOG) {
				Log.e(TAG, "sendFile--------Exception---" + e.getMessage());
			}
			throw e;
		}
	}

	/**
	 * 以流的方式发送文件
	 * 
	 * @param user
	 * @param f
	 */
	public static void sendFile2(String user, final File f) {
		// Turns on file-transfer support for the shared connection before the manager is built.
		FileTransferNegotiator.setServiceEnabled(
				XmppConnectionUtils.getConnection(), true);
		FileTransferManager transferManager = new FileTransferManager(
				XmppConnectionUtils.getConnection());
		// 创建发送文件管理对象
		final String to = XmppConnectionUtils.getConnection().getRoster()
				.getPresence(user).getFrom();
		if (ISLOG) {
			Log.e(TAG,
					"to------" + to + "///////" + user + "-------------"
							+ XmppConnectionUtils.getConnection().getRoster().getPresence(user).getStatus());
		}
		try {
			final OutgoingFileTransfer outTransfer = transferManager
					.createOutgoingFileTransfer(to);
			if (ISLOG) {
				Log.e(TAG, "上送文件" + f);
			}
			// 开始上传文件
			outTransfer.sendStream(new FileInputStream(f), f.getName(),
					f.length(), f.getName());
			// 检测上送文件的状态
			new Thread(new Runnable() {
				public void run() {
					while (!outTransfer.isDone()) {
						if (ISLOG) {
							Log.e(TAG, "进度:" + outTransfer.getProgress());
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							Log.e(TAG, Log.getStackTraceString(e));
						}
					}
					if (ISLOG) {
						Log.e(TAG, "上送状态" + outTransfer.getStatus());
						if (outTransfer.getStatus().equals(
								FileTransfer.Status.complete)) {
							Log.e(TAG, "上送完毕");
						} else if (outTransfer.getStatus().equals(
								FileTransfer.Status.error)) {
							Log.e(TAG, "上送出错");
						}
					}
				}
			}).start();
		} catch (Exception e) {
			if (ISLOG) {
				Log.e(TAG, "上送文件异常");
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}

	}

	/**
	 * 是否登陆验证
	 * */
	public boolean isAuthenticated() {
		// Returns false when there is no connection; otherwise it returns the connection's own
		// authentication flag.
		XMPPConnection con = XmppConnectionUtils.getConnection();
		if (con == null) {
			return false;
		} else {
			return con.isAuthenticated();
		}
	}
}
