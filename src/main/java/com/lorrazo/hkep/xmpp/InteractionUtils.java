/*
 * Builds and reads the JSON and XML payloads that carry classroom commands through an XMPP chat
 * room, reading and updating shared state on an InteractionControler. The order builders put a
 * command number under the controller's c key, usually add the room id from getmRoomID(), and
 * serialize the map with Gson, so key order in the output is not fixed. addUsers must run before
 * the Set-taking getOrder101 and before getOrder103, 104 and 106, because those read studentsStr,
 * which addUsers writes. checkOrderStatus tests the bit flags held in mOrderStatusCode and
 * getOrderStatusCodeByStatus computes new ones, while the parse methods return null, "" or false
 * instead of throwing.
 */
package com.lorrazo.hkep.xmpp;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.model.DataLoader;
import com.util.LogUtil;
import com.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class InteractionUtils {

	private static final String TAG = "InteractionUtils";
	private static final boolean ISLOG = true;
	/**
	 * Session limit in milliseconds: 60 * 60 * 1000 = 3,600,000, one hour; isOperationOutTime
	 * reads it through InteractionControler.interactionUtils rather than through this instance.
	 */
	public long operationOutTime = 60 * 60 * 1000;

	public Timer mTimer;

	public InteractionControler interactionControler;

	public InteractionUtils(InteractionControler interactionControler) {
		this.interactionControler = interactionControler;
	}

	/**********************************************************
	 * 
	 * users
	 * 
	 ***********************************************************/
	public boolean stuExist(String studentsStr) {
		// Returns true only when one comma-separated entry equals XmppService.currentAccount
		// exactly; the match is case-sensitive and spaces are not trimmed, so "a, b" holds " b",
		// not "b".
		if (TextUtils.isEmpty(studentsStr)) {
			return false;
		}
		List<String> array = null;
		if (studentsStr != null && studentsStr.length() > 0) {
			array = Arrays.asList(studentsStr.split(","));
		}
		if (array != null) {
			for (String user : array) {
				if (user.equals(XmppService.currentAccount)) {
					return true;
				}
			}
		}
		return false;
	}

	public String addUsers(Set<String> users) {
		String u = "";
		// When the given set is at least as large as the loaded student list, studentsStr is
		// cleared and "" is returned, e.g. 30 members against 30 students; a null or empty set
		// also returns "" but leaves studentsStr as it was.
		if (users != null && DataLoader.getInstance().studentBeenList != null && users.size() >= DataLoader.getInstance().studentBeenList.size()) {// --
																																															// users,可以采用等号。
			interactionControler.studentsStr = "";
			return "";
		}
		if (users != null && users.size() != 0) {
			Iterator<String> it = users.iterator();
			while (it.hasNext()) {
				String user = it.next();
				u += user + ",";
			}
			// Cuts the trailing comma and lower-cases the whole list, e.g. {"A","b"} gives "A,b,"
			// and then "a,b"; the order follows the set's iterator.
			u = u.substring(0, u.lastIndexOf(",")).toLowerCase();

			interactionControler.studentsStr = u;
		}
		LogUtil.e(TAG, "addUsers ::" + u, ISLOG);
		return u;
	}

	public String stusToStr(Set<String> s) {
		String u = "";
		if (s != null && s.size() != 0) {
			Iterator<String> it = s.iterator();
			while (it.hasNext()) {
				String user = it.next();
				// Unlike addUsers, empty names are skipped, case is kept and studentsStr is not
				// touched; the length check stops lastIndexOf from returning -1 when every entry
				// was empty.
				if (TextUtils.isEmpty(user)) {
					continue;
				}
				u += user + ",";
			}
			if (u.length() > 0) {
				u = u.substring(0, u.lastIndexOf(","));
			}
		}
		LogUtil.e(TAG, "stusToStr ::" + u, ISLOG);
		return u;
	}

	/**********************************************************
	 * 
	 * room
	 * 
	 ***********************************************************/
	public String getRoomId() {
		// Joins the school code and the singleton controller's classId, e.g. school "S1" and class
		// "C9" give "S1_C9".
		String roomId = DataLoader.getInstance().getMemberSchool().schoolcode + "_" + InteractionControler.getInstance().classId;

		return roomId;
	}

	public JSONObject parseDescription(String description) {
		JSONObject j = null;
		try {
			// URLDecoder throws on a % not followed by two hex digits, so such signs are escaped
			// first: "50%" becomes "50%25" and decodes back to "50%". Decoding also turns + into a
			// space, and any failure, including a null description or bad JSON, is caught and
			// gives null.
			description = description.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
			description = URLDecoder.decode(description, "UTF-8");
			j = new JSONObject(description);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return j;
	}

	public String getRoomDescription(String tid, int cs, int c, String bid, Set<String> members, boolean isFirstCreat) {
		HashMap<String, String> m = new HashMap<String, String>();
		// tid and bid are added only when non-null, so the JSON omits those keys rather than
		// holding null.
		if (tid != null) {
			m.put("tid", tid);
		}
		if (bid != null) {
			m.put(InteractionControler.SAVE_OPENFILRE_CLASS_EBOOKCODE, bid);
		}

		m.put(InteractionControler.SAVE_OPENFILRE_CLASS_CS, cs + "");
		m.put(InteractionControler.SAVE_OPENFILRE_CLASS_C, c + "");
		m.put(InteractionControler.SAVE_OPENFILRE_CLASS_DESCRIPTION_CLASS_ID, interactionControler.classId);
		m.put(InteractionControler.SAVE_OPENFILRE_CLASS_DESCRIPTION_CLASS_TYPE, interactionControler.classType);

		// 更新开始上课时间。
		if (isFirstCreat) {
			// Only the first creation stamps a new start time; later updates resend the stored
			// startClassTime as the last-operation time.
			interactionControler.startClassTime = new Date().getTime();
		}
		m.put(InteractionControler.SAVE_OPENFILRE_CLASS_LAST_OPERATION_TIME, interactionControler.startClassTime + "");
		// addUsers also rewrites the controller's studentsStr as a side effect.
		String u = addUsers(members);
		m.put("u", u);
		// checkOrderStatus(16) falls to its general mask test, so the local IP and port are added
		// whenever bit 16 of mOrderStatusCode is set.
		if (checkOrderStatus(16)) {
			m.put("params", Utils.getLocalIpAddress() + "|52223");
		}

		Gson gson = new Gson();
		String roomDes = gson.toJson(m);
		return roomDes;
	}

	// 状态位：1 = 控制，2 = 完全控制
	public boolean checkOrderStatus(int status) {
		// Status 1 and 2 test the two low bits together; any other value is tested as a mask. With
		// mOrderStatusCode 65 (64+1), status 1 is true, 2 is false and 64 is true. For status 2 a
		// null mUserType becomes "null" and takes the student path, where code 67 also needs the
		// current book to exist locally.
		boolean isCurrStatus = false;
		if (status == 1) {// 是否是被控状态
			if ((interactionControler.mOrderStatusCode & 2) == 0 && (interactionControler.mOrderStatusCode & 1) > 0) {
				isCurrStatus = true;
			}
		} else if (status == 2) {// 是否是开启上课状态：教师权限下：== Status_Has_FullControl。
																										// 也是完全控制状态。
																										// 学生状态下 ：== Status_FullControl +
																										// Status_Control
			if ("teacher".equalsIgnoreCase(interactionControler.mUserType + "")) { // 如果是老师
				if ((interactionControler.mOrderStatusCode & 2) > 0 && (interactionControler.mOrderStatusCode & 1) > 0) {
					isCurrStatus = true;
				}
			} else {// 如果是学生
				// 完全控制状态下--- 检查教材本地是否存在
				if ((interactionControler.mOrderStatusCode & 2) > 0 && (interactionControler.mOrderStatusCode & 1) > 0
						&& DataLoader.getInstance().isXmppEBookExist(interactionControler.getCurrBid())) {
					isCurrStatus = true;
				}
			}

		} else {
			if ((status & interactionControler.mOrderStatusCode) > 0) {
				isCurrStatus = true;
			}
		}
		return isCurrStatus;
	}

	public int getOrderStatusCodeByStatus(int status, int currCode) {
		LogUtil.e(TAG, "status --" + status + "_currCode_" + currCode, ISLOG);
		int statusCode = 0;
		if (status == 0) {
			// Status 0 clears bits 1 and 2 and keeps the rest: 71 gives 68.
			statusCode = currCode & ~2 & ~1;
			LogUtil.e(TAG, " Status_NoControl & currCode --0::" + statusCode, ISLOG);

		} else if (status == 2) {
			// 清除控制位后加上完全控制与控制
			statusCode = (currCode & ~0 & ~1 & ~2) + 3;
			LogUtil.e(TAG, "Status_FullControl +  Status_Control + (Status_NoControl & currCode) --2::" + statusCode, ISLOG);
		} else if (status == 1) {// 需要将之前的控制状态清除
			// Same clearing, then only bit 1 is added: 71 becomes 69.
			statusCode = (currCode & ~0 & ~1 & ~2) + 1;
			LogUtil.e(TAG, " Status_Control + (Status_NoControl & currCode) --0::" + statusCode, ISLOG);
		} else {
			 //判断某状态是否为上一状态
			if ((status & currCode) > 0){
				// Any other status toggles its bits: 68 with status 4 gives 64, and 64 with status
				// 8 gives 72.
				statusCode =  ~status & currCode;
				 LogUtil.e(TAG, " (~status) & currCode --" + statusCode, ISLOG);
			}else{
				statusCode = status + currCode;
				 LogUtil.e(TAG, " status+ currCode --" + statusCode, ISLOG);
			}
		}
		LogUtil.e(TAG, "result ---statusCode -=" + statusCode, ISLOG);

		// Bit 64 is forced on when the result is below 64, e.g. status 0 on 3 gives 0 and then 64;
		// values of 64 or more pass through unchanged.
		if (statusCode < 64) {
			statusCode = statusCode + 64 ;
		}

		return statusCode;
	}

	public String forceOverClass() {
		HashMap<String, String> m = new HashMap<String, String>();
		// Carries c "13" and the current room id only, with no user list.
		m.put(InteractionControler.SAVE_OPENFILRE_CLASS_C, "13");
		m.put(InteractionControler.SAVE_OPENFILRE_CLASS_ROOM_JID, interactionControler.getmRoomID());
		Gson gson = new Gson();
		String roomDes = gson.toJson(m);
		return roomDes;
	}

	/**
	 * 101
	 * 
	 * @param cs
	 * @param members
	 */
	public String getOrder101(int cs, Set<String> members) {
		LogUtil.e(TAG, "getOrder101 --cs--" + cs, ISLOG);
		HashMap<String, String> m = new HashMap<String, String>();
		m.put(InteractionControler.SAVE_OPENFILRE_CLASS_C, "101");
		m.put(InteractionControler.SAVE_OPENFILRE_CLASS_CS, cs + "");
		// The u value is the controller's current studentsStr, not built from members, so addUsers
		// must already have run.
		String u = InteractionControler.getInstance().studentsStr;
		m.put("u", u);
		m.put(InteractionControler.SAVE_OPENFILRE_CLASS_ROOM_JID, interactionControler.getmRoomID());
		Gson gson = new Gson();
		String roomDes = gson.toJson(m);
		return roomDes;
	}

	/**
	 * 101
	 */
	public String getOrder101_other_enter() {
		LogUtil.e(TAG, "getOrder101_other_enter --cs--", ISLOG);
		HashMap<String, String> m = new HashMap<String, String>();
		m.put(InteractionControler.SAVE_OPENFILRE_CLASS_C, "101");
		// Uses the stored orderCode_other_enter as cs and sends no u key.
		m.put(InteractionControler.SAVE_OPENFILRE_CLASS_CS, interactionControler.orderCode_other_enter + "");
		m.put(InteractionControler.SAVE_OPENFILRE_CLASS_ROOM_JID, interactionControler.getmRoomID());
		Gson gson = new Gson();
		String roomDes = gson.toJson(m);
		return roomDes;
	}

	public String getOrder101(int cs, String u) {
		LogUtil.e(TAG, "getOrder101 --cs--" + cs, ISLOG);
		HashMap<String, String> m = new HashMap<String, String>();
		m.put(InteractionControler.SAVE_OPENFILRE_CLASS_C, "101");
		m.put(InteractionControler.SAVE_OPENFILRE_CLASS_CS, cs + "");
		m.put("u", u);
		m.put(InteractionControler.SAVE_OPENFILRE_CLASS_ROOM_JID, interactionControler.getmRoomID());
		Gson gson = new Gson();
		String roomDes = gson.toJson(m);
		return roomDes;
	}

	/**
	 * 102
	 * 
	 * @param bid
	 * @param members
	 */
	public String getOrder102(String bid, Set<String> members) {
		HashMap<String, String> m = new HashMap<String, String>();
		m.put(InteractionControler.SAVE_OPENFILRE_CLASS_C, "102");
		// bid + "" turns a null bid into the text "null" rather than dropping the key; members is
		// not read.
		m.put("bid", bid + "");
		m.put(InteractionControler.SAVE_OPENFILRE_CLASS_ROOM_JID, interactionControler.getmRoomID());
		Gson gson = new Gson();
		String roomDes = gson.toJson(m);
		return roomDes;
	}
	public String getOrder1021(String bid,int p, String roomJid) {
		HashMap<String, String> m = new HashMap<String, String>();
		// Unlike most builders, the room id comes from the caller, bid is left out when null, and
		// p is sent under "exist".
		m.put(InteractionControler.SAVE_OPENFILRE_CLASS_ROOM_JID, roomJid);
		m.put(InteractionControler.SAVE_OPENFILRE_CLASS_C, "1021");
		if(bid != null){
			m.put("bid", bid);
		}
		m.put("exist", ""+p);

		Gson gson = new Gson();
		String roomDes = gson.toJson(m);
		return roomDes;
	}

	/**
	 * 103
	 * 
	 * @param bid
	 * @param pNumber
	 * @param members
	 */
	public String getOrder103(String bid, int pNumber, Set<String> members) {
		HashMap<String, String> m = new HashMap<String, String>();
		m.put(InteractionControler.SAVE_OPENFILRE_CLASS_C, "103");
		m.put("bid", bid);
		m.put("p", pNumber + "");
		String u = InteractionControler.getInstance().studentsStr;
		m.put("u", u);
		m.put(InteractionControler.SAVE_OPENFILRE_CLASS_ROOM_JID, interactionControler.getmRoomID());
		Gson gson = new Gson();
		String roomDes = gson.toJson(m);
		return roomDes;
	}

	/**
	 * 104
	 * 
	 * @param imgPath
	 */
	public String getOrder104(String imgPath) {
		HashMap<String, String> m = new HashMap<String, String>();
		m.put(InteractionControler.SAVE_OPENFILRE_CLASS_C, "104");
		m.put("url", imgPath);

		String u = InteractionControler.getInstance().studentsStr;
		m.put("u", u);
		m.put(InteractionControler.SAVE_OPENFILRE_CLASS_ROOM_JID, interactionControler.getmRoomID());
		Gson gson = new Gson();
		String roomDes = gson.toJson(m);
		return roomDes;
	}

	public String getOrder105(String roomJid) {
		HashMap<String, String> m = new HashMap<String, String>();
		m.put(InteractionControler.SAVE_OPENFILRE_CLASS_C, "105");
		// The book id comes from the singleton controller's mBookXmppBid and the room id from the
		// argument.
		m.put("bid", InteractionControler.getInstance().mBookXmppBid);
		m.put(InteractionControler.SAVE_OPENFILRE_CLASS_ROOM_JID, roomJid);
		Gson gson = new Gson();
		String roomDes = gson.toJson(m);
		return roomDes;
	}

	public String getOrder106(String rotation) {
		HashMap<String, String> m = new HashMap<String, String>();
		m.put(InteractionControler.SAVE_OPENFILRE_CLASS_C, "106");
		m.put("bid", InteractionControler.getInstance().mBookXmppBid);
		m.put("u", InteractionControler.getInstance().studentsStr);
		// The rotation text goes under the controller's open/close key beside the current book id
		// and user list.
		m.put(InteractionControler.SAVE_OPENFILRE_CLASS_OPEN_CLOSE, rotation);
		m.put(InteractionControler.SAVE_OPENFILRE_CLASS_ROOM_JID, interactionControler.getmRoomID());
		Gson gson = new Gson();
		String roomDes = gson.toJson(m);
		return roomDes;
	}

	public String parseXML(String xml, String attName) {
		try {
			InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			// The resolver set below turns any external entity or DTD reference into an empty
			// reader, so the parser reads it as empty text instead of loading it.
			SAXBuilder builder = new SAXBuilder();
			// 不解析外部实体
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Element root = builder.build(is).getRootElement();
			// For "from", a missing attribute throws a NullPointerException that the catch below
			// turns into "".
			if (attName.equalsIgnoreCase("from")) {
				root.getAttribute("from").getValue();
				return root.getAttribute("from").getValue();
			} else if (attName.equalsIgnoreCase("status")) {
				// status and role are read from the x child in the MUC user namespace, from its
				// status element's code or its item element's role; any missing element or
				// attribute yields "".
				Namespace ns = Namespace.getNamespace("http://jabber.org/protocol/muc#user");
				Element xElement = root.getChild("x", ns);
				if (xElement != null) {
					Element statusElement = xElement.getChild("status", ns);
					if (statusElement != null) {
						Attribute atrCode = statusElement.getAttribute("code");

						if (atrCode == null) {
							return "";
						}
						String code = atrCode.getValue();
						return code;
					}
				}
			} else if (attName.equalsIgnoreCase("role")) {
				Namespace ns = Namespace.getNamespace("http://jabber.org/protocol/muc#user");
				Element xElement = root.getChild("x", ns);
				if (xElement != null) {
					Element statusElement = xElement.getChild("item", ns);
					if (statusElement != null) {
						Attribute atrCode = statusElement.getAttribute("role");

						if (atrCode == null) {
							return "";
						}
						String code = atrCode.getValue();
						return code;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached on parse errors, on unknown attName values and when an expected element is
		// missing.
		return "";
	}

	public boolean parseIpParams(String params) {
		// ip|port
		if (params == null || params.length() == 0) {
			return false;
		}
		String[] ts = params.split("\\|");
		// sendIp is stored before the port is parsed, so a bad port returns false with the new ip
		// already set; a string with no pipe throws ArrayIndexOutOfBoundsException on ts[1], which
		// is caught too.
		interactionControler.sendIp = ts[0];
		try {
			interactionControler.sendPort = Integer.parseInt(ts[1]);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/***************
	 * 
	 * 判断是否超时 1 hour
	 * 
	 * @param lastOperationTime
	 * @return
	 */
	public boolean isOperationOutTime(String lastOperationTime) {

		try {
			long last = 0l;
			// An empty time counts as 0, so the gap is the whole epoch time and the result is
			// true; a non-numeric value is caught and also gives true.
			if (!TextUtils.isEmpty(lastOperationTime)) {
				last = Long.parseLong(lastOperationTime);
			}

			long currTime = new Date().getTime();
			LogUtil.e(TAG, "isOperationOutTime ---" + currTime + "----" + last, true);
			// A gap equal to the limit still counts as in time: with the one-hour default,
			// 3,600,000 ms gives false and 3,600,001 gives true.
			if (currTime - last <= InteractionControler.interactionUtils.operationOutTime) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
		return true;
	}
	
	public long strToLong(String s){
		long l = 0l;
		// Null or empty gives 0; non-numeric text throws NumberFormatException to the caller,
		// unlike isOperationOutTime.
		if(!TextUtils.isEmpty(s)){
			l = Long.parseLong(s);
		}
		return l;
	}
}
