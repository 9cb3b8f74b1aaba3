/*
 * A singleton that runs classroom control between teacher and student devices over XMPP multi-user
 * chat rooms. The teacher opens a class by creating or joining a room and writes the shared class
 * state into the room description as JSON: control bits "cs", book "bid", students "u", teacher
 * "tid" and last operation time "clot". Orders travel as JSON bodies whose "c" field picks the
 * action, sent either to the room or one-to-one. Incoming packets go from the listener in
 * addAllListener through executeMessage to processingMessage; outgoing actions go through
 * sendMessage, which moves network work off the caller's thread. Results reach the UI as Android
 * Handler messages through handlerSendMessage. loginOpenFire must succeed before init, and
 * syncLogout drops the instance.
 */
package com.lorrazo.hkep.xmpp;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.selrorel.ClassFileTransfer;
import com.lorrarix.CacheHandler;
import com.model.DataLoader;
import com.model.Defines;
import com.model.LogControler;
import com.model.OperationLog;
import com.model.TaskRespoonseListener;
import com.model.TaskType;
import com.util.AppUtil;
import com.util.LogUtil;
import com.util.ScreenShot;
import com.util.Utils;
import com.lorrazo.hkep.HKEPEbookApp;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.response.BaseResponse;
import com.lorrazo.hkep.db.bean.response.UserGetRoom;
import com.lorrazo.hkep.db.bean.response.UserSetRoom;
import com.lorrazo.hkep.db.bean.toBean.MemberBean;
import com.lorrazo.hkep.home.LoadingUtil;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.json.JSONObject;

public class InteractionControler {
	/**
	 * JSON keys shared by orders and room descriptions; in a 106 order, "s" equal to "1" opens
	 * class management and anything else closes it.
	 */
	public static String SAVE_OPENFILRE_CLASS_ROOM_JID = "roomid";
	public static String SAVE_OPENFILRE_CLASS_CS = "cs";
	public static String SAVE_OPENFILRE_CLASS_C = "c";
	public static String SAVE_OPENFILRE_CLASS_OPEN_CLOSE = "s";
	public static String SAVE_OPENFILRE_CLASS_EBOOKCODE = "bid";
	public static String SAVE_OPENFILRE_CLASS_USER_LIST = "u";// 学生列表
	public static String SAVE_OPENFILRE_CLASS_LAST_OPERATION_TIME = "clot";// 最后操作时间
	public static String SAVE_OPENFILRE_CLASS_TEACHER_ID = "tid";// 老师的account
	public static String SAVE_OPENFILRE_CLASS_DESCRIPTION_CLASS_ID = "cid";
	public static String SAVE_OPENFILRE_CLASS_DESCRIPTION_CLASS_TYPE = "ct";

	/** 教师端推送到学生端功能开关 */
	public final static int Status_NoControl = 0;// 无控制
	/**
	 * Single-bit flags OR-ed together into mOrderStatusCode and tested through
	 * interactionUtils.checkOrderStatus; for example Status_Control | Status_Screenshot gives 1 |
	 * 16 = 17.
	 */
	public final static int Status_Control = 1;// 控制
	public final static int Status_FullControl = 1 << 1;// 完全控制
	public final static int Status_SyncRecord = 1 << 2;// 同步笔记
	public final static int Status_BlackWindow = 1 << 3;
	public final static int Status_Screenshot = 1 << 4;// 截屏
	public final static int Status_ShowTool = 1 << 5;// 显示工具条
	
	
	/**
	 * Created in getInstance together with the controller and bound to it; it builds the order
	 * strings and parses room descriptions.
	 */
	public static InteractionUtils interactionUtils;

	private static boolean ISLOG = true;
	public static String SAVE_OPENFILRE_USER_FIELD_INFO_ROOM_ID = "roomid";
	/**
	 * Set back to null by syncLogout, so the next getInstance builds a fresh controller with empty
	 * handler lists and rooms.
	 */
	private static InteractionControler controler;
	/**
	 * Handlers registered with isGlobal true; init adds the application handler here.
	 */
	private ArrayList<Handler> mGlobalHandlerList = new ArrayList<Handler>();
	/**
	 * Non-global handlers; handlerSendMessage notifies these before the global ones.
	 */
	private ArrayList<Handler> mHandlerList = new ArrayList<Handler>();

	/**
	 * Records the last type passed to sendMessage; XmppTimetask overwrites it with
	 * ConnectStatus_None.
	 */
	private int mCurrentMsgType = 0;
	// 发送通知 1 在线操作
	public static final int MessageType_UserPresence = 1;
	// 发送通知 2 加入班级和老师
	public static final int MessageType_JionRoom = 2;
	// 发送通知 3 更改控制状态
	public static final int MessageType_UdapteOrderStatu = 3;
	// 发送通知 4 更改电子书页码
	public static final int MessageType_UdaptePage = 4;
	// 发送通知 5 离开聊天室
	public static final int MessageType_leaveRoom = 5;
	// 发送通知 6 被其他设备登录
	public static final int MessageType_ForceOffline = 6;
	// 发送通知 7 截屏
	public static final int MessageType_SendFile = 7;
	// 发送通知 8 其他通知
	public static final int MessageType_Other = 8;
	// 发送通知 9 打开网页
	public static final int MessageType_OpenWeb = 9;
	// 发送通知 10 请求屏幕快照
	public static final int MessageType_ReceiveScreenshot = 10;
	// 发送通知 11 查询学生电子书状态
	public static final int MessageType_ChangeBook = 11;
	// 接收 12 电子书状态更改通知
	public static final int MessageType_ChangeBookStatu = 12;
	// 接收 13 其他老师进入上课，教师强制关闭
	public static final int MessageType_ForceOverClass = 13;
	// 接收 14 其他老师进入
	public static final int MessageType_OtherTeacherEnter = 14;
	// 接收 15 开课提示消息通知
	public static final int MessageType_StartClassShowTip = 15;
	// 接收 16 班级超出了开课时间，强制进入上课
	public static final int MessageType_ForceEnterClass = 16;
	// 接收 17 上课成功
	public static final int MessageType_SuccessStartClass = 17;
	// 接收 18 net error
	public static final int MessageType_NetworkError = 18;
	// 接收 19 开课进度
	public static final int MessageType_Progress = 19;
	// 接收 20 open web 开课进度
	public static final int MessageType_Progress_OpenWeb = 20;
	// 接收 arg0 有人进入教室后提示其他老师，手动关闭提示框
	public static final int MessageType_ShowDialog = 21;
	// 接收 arg0 token失效
	public static final int MessageType_TokenInvalid = 22;
	// 接收 arg0 开课超时后，在线的老师点击退出，手动关闭上课生面
	public static final int MessageType_UdaptePageCheck = 23;
	// 接收 arg0 开课超时后,在线老师点击终止上课，手动关闭上课界面
	public static final int MessageType_Close = 24;

	// 发送通知 25 加入班级或小组
	public static final int MessageType_JoinToClassOrGroup = 25;
	
	// 关闭开课进度
	public static final int MessageType_Progress_off = 26;

	/**
	 * Bitmask of the Status_* flags, copied from the "cs" value of 101 orders or of room
	 * descriptions, and reset to 0 when a class closes.
	 */
	public int mOrderStatusCode = 0;

	/***************************************************************
	 * online type 在线状态
	 ***************************************************************************/
	public static final int OnlineType_Off = 101;// 不在线
	/**
	 * Values kept in mOnlineMap; the teacher maps a student's 1021 "exist" reply of 0, 1 or 2 onto
	 * the last three of them.
	 */
	public static final int OnlineType_On = 102;// 在线无电子书
	public static final int OnlineType_OnAndExistBook = 103;// 在线并存在
	public static final int OnlineType_OnAndNewBook = 104;// 在线并能提供电子书没有
	/**
	 * Values of the "c" field that processingMessage switches on.
	 */
	public final int orderCode_101 = 101;
	public final int orderCode_102 = 102;
	public final int orderCode_1021 = 1021;
	public final int orderCode_103 = 103;
	public final int orderCode_104 = 104;
	public final int orderCode_105 = 105;
	public final int orderCode_106 = 106;
	/**
	 * A "cs" value announcing that another teacher has taken the class over; students ignore 101
	 * orders that carry it.
	 */
	public int orderCode_other_enter = 100000000;

	/**
	 * True while this device runs an open class; most teacher sends are skipped while it is false.
	 */
	public boolean mIsOpenClassPattern = false;
	/**
	 * Enables page sync: the UdaptePage and ChangeBook sends need it together with
	 * mIsOpenClassPattern.
	 */
	public boolean mIsOpenClassControl = false;

	// 标示联网状态
	public boolean mIsConnectionable = false;
	/**
	 * Delay in milliseconds before each reconnect attempt (3000 ms).
	 */
	private int mLogintime = 3000;
	/**
	 * Set to ConnectStatus_Reconnect while a reconnect is scheduled and back to ConnectStatus_None
	 * when the timer task runs.
	 */
	private int mConnectStatus = 1000;
	public static final int ConnectStatus_None = 1000;
	public static final int ConnectStatus_Reconnect = 1002;
	/**
	 * On students, set and cleared by 106 orders; on teachers, mRoomJID is rebuilt by getmRoomJID
	 * whenever it is empty.
	 */
	public String mRoomID;
	public String mRoomJID;
	public String mUserType;
	public Context mContext;
	/**
	 * At most one pending reconnect; reconnect cancels the old timer before it schedules a new
	 * one.
	 */
	private Timer mReConnectTimer;
	/**
	 * Screenshot socket. The teacher creates it on port 52223 to receive; a student creates it to
	 * send. clossSocket closes it and sets it to null so it is rebuilt on the next use.
	 */
	private ClassFileTransfer mClassFileTransfer;
	/**
	 * Room of the teacher's own class; getMultiUserChatByRoomJID(true) uses it before falling back
	 * to checkMuc.
	 */
	public MultiUserChat teaMuc;
	/**
	 * Upload target for student screenshots, filled by initIPPORT from a description's "params".
	 */
	public String sendIp;
	public int sendPort;
	/**
	 * Joined rooms keyed by room JID, each with the book, teacher and control status read from its
	 * description.
	 */
	private HashMap<String, MucBean> mMucMap = new HashMap<String, MucBean>();

	/**
	 * Book code restored from the description when a teacher rejoins a running class.
	 */
	public String mBookXmppBid = null;
	/**
	 * Last page received in a 103 order, or sent by UdaptePage.
	 */
	private int mCurrentPage = 0;

	/**
	 * Taken from the description's "clot" when a class is restored within time.
	 */
	public long startClassTime;

	/**
	 * Lets page sync go out even when no student is selected.
	 */
	public boolean isAll = false;
	/**
	 * Boolean result of a successful XmppService.login.
	 */
	public boolean isStart = false;

	public String className = "";
	public String classId = null;
	public String classType = null;
	/**
	 * Source for getTeacherName; filled by setTSList.
	 */
	private ArrayList<MemberBean.MemberSimpleBean> mTeacherJSArr = null;

	public String studentsStr = "";

	/**
	 * Keyed by user JID. The value is an OnlineType_* value from 1021 replies, or 0 when the
	 * participant left the room.
	 */
	public HashMap<String, Integer> mOnlineMap = new HashMap<String, Integer>();
	/**
	 * JIDs built by setTSList. Teachers are passed to room creation in checkMuc; students receive
	 * 105 orders from JoinToClassOrGroup.
	 */
	private ArrayList<String> mTeacherList = new ArrayList<String>();
	private ArrayList<String> mStudentList = new ArrayList<String>();

	/**
	 * Selected students, each member code mapped to itself; its key set is what 101, 103 and 102
	 * orders and descriptions carry.
	 */
	public HashMap<String, String> mSelectedStuMap = new HashMap<String, String>();

	/**
	 * Empty input gives null. A value that already contains "@" is taken as a full JID and
	 * returned unchanged, so "sc1_7a@conf" stays as it is, while "sc1_7a" goes through
	 * XmppService.getRoomJID.
	 */
	public String toRoomJID(String roomID) {
		if (TextUtils.isEmpty(roomID)) {
			return null;
		}
		if (roomID.contains("@")) {
			return roomID;
		}
		return XmppService.getRoomJID(roomID);
	}

	/**
	 * Builds the JID from school code, "_" and classId, lowercased, and caches it in mRoomJID. For
	 * example school "SC1" and class "7A" give toRoomJID("SC1_7A") lowercased. Assigning null to
	 * mRoomJID forces a rebuild; an empty classId always gives "".
	 */
	public String getmRoomJID() {
		if (TextUtils.isEmpty(this.classId)) {
			Log.e(TAG, "getmRoomJID---classId---null");
			return "";
		}
		if (TextUtils.isEmpty(mRoomJID)) {
			mRoomJID = (toRoomJID(DataLoader.getInstance().getMemberSchool().getSchoolcode() + "_" + classId)).toLowerCase();
		}
		return mRoomJID;
	}

	
	/**
	 * Returns mRoomID when set; otherwise computes the lowercase "school_class" id without storing
	 * it.
	 */
	public String getmRoomID() {
		
		if (TextUtils.isEmpty(this.classId)) {
			Log.e(TAG, "getmRoomID---classId---null");
			return "";
		}
		
		return TextUtils.isEmpty(mRoomID) ? (DataLoader.getInstance().getMemberSchool().getSchoolcode() + "_" + classId).toLowerCase() : mRoomID;
	}
	
	/**
	 * Always computes from school code and classId and ignores mRoomID.
	 */
	public String getmRoomIDNew() {
		
		if (TextUtils.isEmpty(this.classId)) {
			Log.e(TAG, "getmRoomIDNew---classId---null");
			return "";
		}
		
		return (DataLoader.getInstance().getMemberSchool().getSchoolcode()
				+ "_" + classId).toLowerCase();
	}

	public HashMap<String, String> getSelectedStuMap() {
		return mSelectedStuMap;
	}

	public void setOpenClassControlable(boolean isControlable) {
		mIsOpenClassControl = isControlable;
	}

	public boolean isOpenClassPattern() {
		return mIsOpenClassPattern;
	}

	public boolean isOpenClassControl() {
		return mIsOpenClassControl;
	}

	public int getOrderStatusCode() {
		return mOrderStatusCode;
	}

	private static String TAG = "InteractionControler";

	/**
	 * Creates the controller and interactionUtils together on the first call or after syncLogout.
	 */
	public static InteractionControler getInstance() {
		if (controler == null) {
			controler = new InteractionControler();
			interactionUtils = new InteractionUtils(controler);
		}
		return controler;
	}

	/**
	 * Resets selections, class id and type and the room map, then registers listeners on the
	 * current connection. It needs a live XmppConnectionUtils connection, and each call adds
	 * another connection listener and packet listener. loginOpenFire calls it on the UI thread
	 * after login.
	 */
	public void init() {
		mSelectedStuMap.clear();
		classId = "";
		classType = "";
		mMucMap.clear();
		mContext = HKEPEbookApp.HKEPEbookAppInstance;
		mIsConnectionable = true;
		mUserType = DataLoader.getInstance().getMemberTypeName();
		addAllListener();
		setHandlerListenner(HKEPEbookApp.HKEPEbookAppInstance.mHandler, true);

	}

	/**
	 * These three work through getMucBean(mRoomJID), so they read or write the entry of the
	 * current room.
	 */
	public String getCurrBid() {
		return getMucBean(mRoomJID).bid;
	}

	public String getCurrTid() {
		return getMucBean(mRoomJID).tid;
	}

	public void setCurrBid(String bookCode) {
		getMucBean(mRoomJID).bid = bookCode;
	}

	/**
	 * Never returns null: when roomJID has no entry, it returns a new MucBean that is not put in
	 * the map.
	 */
	public MucBean getMucBean(String roomJID) {
		if (mMucMap.get(roomJID) == null) {
			return new MucBean();
		}
		return mMucMap.get(mRoomJID);
	}

	/**
	 * Converts the account to a lowercased user JID before the lookup; an account with no recorded
	 * reply reports OnlineType_Off.
	 */
	public int getOnlineType(String account) {

		String userJID = XmppService.getUserJID(accountNormalToXmpp(account)).toLowerCase();
		if (mOnlineMap.containsKey(userJID)) {
			return mOnlineMap.get(userJID);
		}
		return OnlineType_Off;
	}

	/**
	 * Matches membercode without regard to case and picks the zh or en name by locale. With no
	 * teacher list it returns "", and with no match it returns the account itself.
	 */
	public String getTeacherName(String account) {
		if (mTeacherJSArr == null) {
			return "";
		}
		for (int i = 0; i < mTeacherJSArr.size(); i++) {
			LogUtil.e(TAG,"mTeacherJSAr---------"+account+"   -------------"+mTeacherJSArr.get(i).membercode,ISLOG);
			if (mTeacherJSArr.get(i).membercode.equalsIgnoreCase(account)) {
				return Defines.isLanguageZh(mContext) ? mTeacherJSArr.get(i).membername.zh : mTeacherJSArr.get(i).membername.en;
			}
		}
		return account;
	}

	/**
	 * Replaces both JID lists. teacherJSList may be null, but studentJSList must not be.
	 */
	public void setTSList(ArrayList<MemberBean.MemberSimpleBean> teacherJSList, ArrayList<MemberBean.StudentBean> studentJSList) {
		mTeacherList.clear();
		this.mTeacherJSArr = teacherJSList;
		LogUtil.e(TAG, "mTeacherList---------" + AppUtil.encodeToJson(teacherJSList), ISLOG);

		if (teacherJSList != null) {
			for (int i = 0; i < teacherJSList.size(); i++) {
				mTeacherList.add(XmppService.getUserJID(accountNormalToXmpp(teacherJSList.get(i).membercode)));
			}
		}
		mStudentList.clear();
		for (int i = 0; i < studentJSList.size(); i++) {
			mStudentList.add(XmppService.getUserJID(accountNormalToXmpp(studentJSList.get(i).membercode)));
		}
	}

	/**
	 * Adds every non-null student and keeps earlier selections, then pushes the selection on a
	 * background thread with mOrderStatusCode as both the status and the description code.
	 */
	public void stuAllSelect(ArrayList<MemberBean.StudentBean> list) {
		for (int i = 0; i < list.size(); i++) {
			MemberBean.StudentBean bean = list.get(i);
			if (bean != null) {
				mSelectedStuMap.put(bean.membercode, bean.membercode);
			}
		}
		LogUtil.e(TAG,"stuAllSelect---------"+mSelectedStuMap.size(),ISLOG );
		sendMultiOrder(mIsOpenClassPattern, mSelectedStuMap.keySet(), mOrderStatusCode, mOrderStatusCode);
	}

	/**
	 * Does nothing unless a class is open. It rewrites the room description with the current
	 * selection, then sends a 106 order to this one student. When open is false it also reports
	 * the account with code 106 to the server through UserSetRoom. getMultiUserChatByRoomJID(true)
	 * may create the room.
	 */
	public void sendSingleOrder(String account, int code, boolean open) {
		if (!mIsOpenClassPattern) {
			return;
		}
		String string = accountNormalToXmpp(account);
		MultiUserChat muc = getMultiUserChatByRoomJID(true);
		try {
			String roomDes = interactionUtils.getRoomDescription(XmppService.currentAccount, mOrderStatusCode, 101, DataLoader.getInstance().getCurrentXMPPBId(), mSelectedStuMap.keySet(), false);
			chageRoomDes(muc, roomDes);
			if (open) {
				singleSendMessage(XmppService.getUserJID(string), interactionUtils.getOrder106("0"));
			} else {
				singleSendMessage(XmppService.getUserJID(string),interactionUtils.getOrder106("1"));
				DataLoader.getInstance().startTaskForResult(TaskType.FlipClassroom_UserSetroom, UserSetRoom.url,
						UserSetRoom.class, DataLoader.getInstance().getClassRoomUserSetRoomParams(getInstance().getmRoomID(), account, orderCode_106), null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the handler only once per list, so registering it twice does not double the deliveries.
	 */
	public void setHandlerListenner(Handler handler, boolean isGlobal) {

		if (isGlobal) {
			if (!this.mGlobalHandlerList.contains(handler)) {
				this.mGlobalHandlerList.add(handler);
			}
		} else {
			if (!this.mHandlerList.contains(handler)) {
				mHandlerList.add(handler);
			}
		}
	}

	/**
	 * Removes the handler from both lists, whichever one it was added to.
	 */
	public void removeHandlerListenner(Handler handler) {
		mGlobalHandlerList.remove(handler);
		mHandlerList.remove(handler);
	}

	/**
	 * msg.obj is the varargs array itself, so receivers cast to Object[]. For example
	 * handlerSendMessage(MessageType_UdaptePage, "b1", 3) delivers Object[]{"b1", 3}. Each message
	 * is handled later on its handler's own thread.
	 */
	public void handlerSendMessage(int msgType, Object... obj) {

		for (Handler handler : mHandlerList) {
			Message msg = handler.obtainMessage();
			msg.what = msgType;
			msg.obj = obj;
			msg.sendToTarget();
		}

		for (Handler handler : mGlobalHandlerList) {
			Message msg = handler.obtainMessage();
			msg.what = msgType;
			msg.obj = obj;
			msg.sendToTarget();
		}
	}

	/**
	 * Runs on a new thread. It stops when the class is closed or the current room has no MucBean.
	 * The description is written with orderNum, and the 101 order carries statuCode with the given
	 * students.
	 */
	private void sendMultiOrder(final boolean isOpenClassPattern, final Set<String> setStudents, final int statuCode, final int orderNum) {

		Thread thread = new Thread() {
			@Override
			public void run() {
				if (isOpenClassPattern) {
					MucBean mucBean = mMucMap.get(getmRoomJID());
					if (mucBean == null) {
						return;
					}
					MultiUserChat muc = mucBean.muc;

					try {
						String roomDes = interactionUtils.getRoomDescription(XmppService.currentAccount, orderNum, 101,
								DataLoader.getInstance().getCurrentXMPPBId(), setStudents, false);
						chageRoomDes(muc, roomDes);
						mucSendMessage(muc, interactionUtils.getOrder101(statuCode, setStudents));
						LogUtil.e(TAG, "修改课堂管理详情---" + roomDes, ISLOG);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		thread.start();
	}
	/**
	 * 更改roomdescripation  bookid
	 */
	public void updateClassDescriptionBookCode() {
		// Rewrites the description with the current book id. It is a no-op when the room has no
		// bean or muc, or when no class is open.
		MucBean mucBean = mMucMap.get(getmRoomJID());
		if(mucBean == null) {
			return;
		}
		MultiUserChat muc = mucBean.muc;
		
		if (muc != null && isOpenClassPattern()) {
			String roomDes = interactionUtils.getRoomDescription(XmppService.currentAccount, mOrderStatusCode, 101,
					DataLoader.getInstance().getCurrentXMPPBId(), mSelectedStuMap.keySet(), false);
			chageRoomDes(muc, roomDes);
		}
	
	}

	/**
	 * Sets the room description through the room configuration form: it fetches the form, builds
	 * an answer and sets muc#roomconfig_roomdesc. This description is the shared state that
	 * students and rejoining teachers read back through getMucDescription. Failures are only
	 * logged, so callers go on as if it had succeeded.
	 */
	private void chageRoomDes(MultiUserChat muc, String roomDes) {

		try {
			LogUtil.e(TAG, "start_chageRoomDes =" + roomDes, true);
			Form submitForm = muc.getConfigurationForm().createAnswerForm();
			submitForm.setAnswer("muc#roomconfig_roomdesc", roomDes);

			muc.sendConfigurationForm(submitForm);
			LogUtil.e(TAG, "end_chageRoomDes =" + roomDes, true);
		} catch (Exception e) {

			LogUtil.e(TAG, "Error_chageRoomDes =" + e.getMessage(), true);
		}

	}

	/**
	 * A null muc falls back to the current room JID. It first reads muc#roominfo_description from
	 * service discovery; if that fails or is empty, it uses MultiUserChat.getRoomInfo, which can
	 * throw XMPPException to the caller.
	 */
	protected String getMucDescription(MultiUserChat muc) throws XMPPException {
		String roomJID;
		if (muc == null) {
			roomJID = getmRoomJID();
		} else {
			roomJID = muc.getRoom();
		}
		String desc = "";
		try {
			// Constructing the manager registers it for the connection, so getInstanceFor below
			// finds an instance.
			new ServiceDiscoveryManager(XmppConnectionUtils.getConnection());
			desc = (String) Form.getFormFrom(ServiceDiscoveryManager.getInstanceFor(XmppConnectionUtils.getConnection()).discoverInfo(roomJID))
					.getField("muc#roominfo_description").getValues().next();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return TextUtils.isEmpty(desc) ? (MultiUserChat.getRoomInfo(XmppConnectionUtils.getConnection(), roomJID)).getDescription() : desc;
	}

	/**
	 * Persisted user field that loginOpenFire reads for non-"SDNT" roles to restore a class;
	 * closeClassRoom sets it to "".
	 */
	public void saveRoomId(String roomID) {
		XmppService.saveUserField(SAVE_OPENFILRE_USER_FIELD_INFO_ROOM_ID, roomID);
	}

	public String getRoomId() {

		return XmppService.getUserField(SAVE_OPENFILRE_USER_FIELD_INFO_ROOM_ID);
	}

	/**
	 * Sends a 102 book-state query to the whole room with no student filter; students answer with
	 * 1021.
	 */
	public void checkStudentsBookState() {
		mucSendMessage(getMultiUserChatByRoomJID(true), interactionUtils.getOrder102(DataLoader.getInstance().getCurrentXMPPBId(), null));
	}

	/**
	 * Student reply through the student-side room lookup, which joins the room again on every
	 * call.
	 */
	public void sendBookState() {
		mucSendMessage(getMultiUserChatByRoomJID(false),interactionUtils.getOrder1021(getCurrBid(), DataLoader.getInstance().getXmppEBookStatu(getCurrBid()), mRoomID));
	}

	public int getConnectStatus() {
		return mConnectStatus;
	}

	public void reScreenshot() {

		sendMessage(MessageType_ReceiveScreenshot);
	}

	/**
	 * Tests one Status_* bit against the current control state through interactionUtils.
	 */
	public boolean checkOrderStatus(int orderType) {
		return interactionUtils.checkOrderStatus(orderType);
	}

	/**
	 * The null filter passes every packet. IQ and presence packets are only logged. Message bodies
	 * that are empty or fail new JSONObject are dropped, and the message type decides whether the
	 * room path or the private path of executeMessage is used.
	 */
	public void addAllListener() {
		XmppConnectionUtils.getConnection().addConnectionListener(new XmppConnectionListener());

		XmppConnectionUtils.getConnection().addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				if (packet instanceof IQ) {
					IQ iq = (IQ) packet;
					String xml = iq.toXML();
					LogUtil.e(TAG, "PacketListener->" + xml, ISLOG);
				} else if (packet instanceof Presence) {
					Presence p = (Presence) packet;
					String xml = p.toXML();
					LogUtil.e(TAG, "PacketListener-packet------------------------------------------------------------->" + xml, ISLOG);
				} else if (packet instanceof org.jivesoftware.smack.packet.Message) {
					LogUtil.e(TAG, "c---------Message-------->", ISLOG);
					org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;
					String xml = message.toXML();
					String body = message.getBody();
					LogUtil.e(TAG, "xml-----------" + xml, ISLOG);
					try {
						if (TextUtils.isEmpty(body)) {
							LogUtil.e(TAG, "isEmpty(body)---" + xml, ISLOG);
							return;
						}
						// 校验消息体是否为JSON
						new JSONObject(body);

						if (org.jivesoftware.smack.packet.Message.Type.groupchat.equals(message.getType())) {
							executeMessage((org.jivesoftware.smack.packet.Message) packet, true);

						} else {
							executeMessage((org.jivesoftware.smack.packet.Message) packet, false);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, null);

	}

	/**
	 * For a group chat, "from" has the form "room@service/nick", and only the nickname goes on as
	 * the account; for example "sc1_7a@conf/t001" gives "t001". Teachers handle every room order.
	 * Students handle it only when "u" is empty or lists them. A private message is handled only
	 * when "to" contains this member's JID.
	 */
	private void executeMessage(org.jivesoftware.smack.packet.Message message, boolean isGroupChat) {
		String content = message.getBody();
		String from = message.getFrom();
		String to = message.getTo();
		LogUtil.e(TAG, "c---------executeMessage-------->" + from + "---" + (isGroupChat ? "聊天室消息" : "个人消息"), ISLOG);
		if (content != null) {
			// Replaces a "%" that is not followed by two hex digits with "%25", so "50%" becomes
			// "50%25" before URLDecoder.decode.
			content = content.replaceAll("%(?![0-9a-fA-F]{2})", "%25");

			JSONObject jsonObject = null;
			try {
				URLDecoder.decode(content, "UTF-8");

				jsonObject = new JSONObject(message.getBody());
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (jsonObject != null) {
				if (isGroupChat) {
					String roomJID = from.substring(0, from.indexOf("/"));
					String xmppAccount = from.substring(from.indexOf("/") + 1);
					if (DataLoader.getInstance().isMemberTeacher()) {
						processingMessage(xmppAccount, jsonObject);
					} else {
						if (TextUtils.isEmpty(jsonObject.optString(SAVE_OPENFILRE_CLASS_USER_LIST))
								|| interactionUtils.stuExist(jsonObject.optString(SAVE_OPENFILRE_CLASS_USER_LIST))) {
							processingMessage(xmppAccount, jsonObject);
						}
					}
				} else {
					if (to.contains(XmppService.getUserJID(accountNormalToXmpp(DataLoader.getInstance().getMemberCode())))) {
						processingMessage(from, jsonObject);
					}
				}
			}
		}
	}

	/**
	 * Dispatches on the "c" code. state is the room JID built from "roomid", or "" when it is
	 * missing. The role checks compare against mUserType, which init sets.
	 */
	public void processingMessage(String account, JSONObject jsonObject) {

		String bookId = jsonObject.optString(SAVE_OPENFILRE_CLASS_EBOOKCODE);
		String mucRoomId = jsonObject.optString(SAVE_OPENFILRE_CLASS_ROOM_JID, "");

		String state = "";
		if (!TextUtils.isEmpty(mucRoomId))
			state = new String(toRoomJID(mucRoomId));
		int signType = jsonObject.optInt(SAVE_OPENFILRE_CLASS_C);
		LogUtil.e(TAG, "--------c------------------->" + jsonObject.toString(), ISLOG);

		LogUtil.e(TAG, state + "--------roomjid--------state--------->" + mRoomJID, ISLOG);

		switch (signType) {
		// A student answers a book-state query with 1021 when "bid" is set and not the text
		// "null". The answer goes to the room if this student has joined it, otherwise privately
		// to the sender's bare account plus the resource id.
		case orderCode_102:
			// 1021

			if (mUserType.equalsIgnoreCase("student")) {

				try {
					Log.e(TAG, "executeMessage(Message, boolean)exit---------==" + bookId);

					if (!TextUtils.isEmpty(bookId) && !bookId.equalsIgnoreCase("null")) {
						// 学生
						if (mMucMap.containsKey(state)) {
							Log.e(TAG, "containsKey---------==");
							mucSendMessage(mMucMap.get(state).muc, interactionUtils.getOrder1021(bookId, DataLoader.getInstance().getXmppEBookStatu(bookId), mucRoomId));
						} else {
							Log.e(TAG, "singleSendMessage-----from----==" + account);
							singleSendMessage(XmppService.getUserJID(account.contains("@") ? account.substring(0, account.indexOf("@")) : account)
											+ XmppConnectionUtils.resourseId,
									interactionUtils.getOrder1021(bookId, DataLoader.getInstance().getXmppEBookStatu(bookId), mucRoomId));
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			break;
		// The teacher records the student's state under the user JID of the part of the account
		// before "@" ("s01@host/r" gives "s01"), then notifies UserPresence with that account.
		case orderCode_1021:

			Log.e(TAG, "orderCode_1021-----mUserType---" + mUserType);
			// 老师
			if (mUserType.equalsIgnoreCase("teacher")) {

				int c = jsonObject.optInt("exist");
				int onlineType = OnlineType_On;
				switch (c) {

				case 0:
					onlineType = OnlineType_On;
					break;
				case 1:
					onlineType = OnlineType_OnAndNewBook;
					break;
				case 2:
					onlineType = OnlineType_OnAndExistBook;
					break;
				default:
					onlineType = OnlineType_Off;
					break;

				}

				account = account.contains("@") ? account.substring(0, account.indexOf("@")) : account;
				Log.e(TAG, "onlineType---" + onlineType + "---singleSendMessage-----userid----==" + account);
				Log.e(TAG, "-------getUserJID--" + XmppService.getUserJID(account));
				mOnlineMap.put(XmppService.getUserJID(account),onlineType);
				Log.e(TAG, "-------mOnlineMap--" + AppUtil.encodeToJson(mOnlineMap));
				handlerSendMessage(MessageType_UserPresence, account);// userID
			}
			
			break;

		// Teacher takeover notices and students' orders are handled here. && binds tighter than
		// ||, so the condition reads isTeacherChange || (student && state equals mRoomJID).
		case orderCode_101:
			int status = jsonObject.optInt(SAVE_OPENFILRE_CLASS_CS);
			if (status == orderCode_other_enter
					&& mUserType.equalsIgnoreCase("student")) {
				return;
			}
			boolean isTeacherChange = status == orderCode_other_enter
					&& (!XmppService.currentAccount.equals(XmppService
							.getUserID(account)));
			if (isTeacherChange || mUserType.equalsIgnoreCase("student")
					&& state.equals(mRoomJID)) {

				// Only a teacher reaches this branch. Confirming the dialog leaves the room,
				// resets the class state, clears all rooms, and notifies Close and then
				// ForceOverClass with the sender.
				if (status == orderCode_other_enter) {
					LogUtil.e(TAG, "orderCode_other_enter-------from--------"
							+ account, ISLOG);
					final String from = account;
					final Activity activity = (Activity) HKEPEbookApp.HKEPEbookAppInstance.app_activity;

					String teacherName = getTeacherName(account.contains("@") ? account
							.substring(0, account.indexOf("@")) : account);

					final String msg = String
							.format(activity
									.getString(R.string.message_other_teacher_enter),
									teacherName, this.className);
					LogUtil.e(TAG, "msg -from-" + account + " ---" + msg,
							ISLOG);
					HKEPEbookApp.HKEPEbookAppInstance.app_activity
							.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Defines.showMsgDialogTitleListener(
											activity,
											"",
											msg,
											false,
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {

													Defines.dissmissCustomAlertDialog(activity);
													sendMessage(MessageType_leaveRoom);
													mIsOpenClassPattern = false;
													mIsOpenClassControl = false;
													mOrderStatusCode = 0;
													mMucMap.clear();
													handlerSendMessage(MessageType_Close, new Object());
													handlerSendMessage(MessageType_ForceOverClass,from);
												}
											});
								}
							});
				}
				// For a takeover this stores the takeover value itself until the dialog handler
				// sets it back to 0.
				mOrderStatusCode = jsonObject.optInt(SAVE_OPENFILRE_CLASS_CS);
				LogUtil.e(TAG, "student--orderCode_101 --cs--"
						+ mOrderStatusCode, true);
				String ipParams = jsonObject.optString("params");
				interactionUtils.parseIpParams(ipParams);
				// Closing the socket makes the next ReceiveScreenshot build a new receiver for the
				// new status.
				clossSocket();
				handlerSendMessage(MessageType_UdapteOrderStatu, new Object());
			}
			break;
		case orderCode_103:

			// Only the room the student is currently managed by may move its page; the book is
			// stored on that room's bean.
			if (mUserType.equalsIgnoreCase("student") && state.equals(mRoomJID)) {
				setCurrBid(bookId);
				mCurrentPage = jsonObject.optInt("p");
				LogUtil.e(TAG, DataLoader.getInstance().getCurrentXMPPBId()
						+ "___orderCode_103" + "  __" + bookId + "__"
						+ mCurrentPage, ISLOG);
				handlerSendMessage(MessageType_UdaptePage, bookId, mCurrentPage);
			}
			break;
		// The access token is appended only when the sender's bare JID equals the current room
		// teacher's JID; links from anyone else open unchanged.
		case orderCode_104:

			if (mUserType.equalsIgnoreCase("student")) {
				String url = jsonObject.optString("url");
				String tid = getCurrTid();
				String sender = account.contains("/") ? account.substring(0, account.indexOf("/")) : account;
				if (!TextUtils.isEmpty(tid) && sender.equalsIgnoreCase(XmppService.getUserJID(accountNormalToXmpp(tid)))) {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("access_token", HKEPEbookApp.token);
					url = DataLoader.getInstance().addParamsToURL(url, params);
				}
				handlerSendMessage(MessageType_OpenWeb, url);
			}
			break;
		// Reuses the room when isMucHas confirms it has a description; otherwise it joins and
		// stores a new MucBean. With a "bid" set, it then reports the state of that book to the
		// room.
		case orderCode_105:

			if (mUserType.equalsIgnoreCase("student")) {
				try {
					MultiUserChat muc = isMucHas(state);
					if (muc == null) {
						LogUtil.e(TAG, "第一次加入当前房间" + state, ISLOG);
						muc = XmppService.joinMultiChat(state, DataLoader.getInstance().getMemberCode());
						MucBean mucBean = new MucBean(muc, bookId, state);
						mMucMap.put(state, mucBean);
					}

					if (!TextUtils.isEmpty(bookId)) {
						mucSendMessage(
								muc,
								interactionUtils.getOrder1021(
										getCurrBid(),
										DataLoader.getInstance()
												.getXmppEBookStatu(bookId),
										mucRoomId));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;

		// "s" equal to "1" makes this room the current one and loads its description, which needs
		// mMucMap to hold it already, normally from a preceding 105. Any other value clears state
		// only when it names the current room.
		case orderCode_106:
			if (mUserType.equalsIgnoreCase("student")) {
				try {
					Log.e(TAG, "-------------------orderCode_106---------==" + state);
					if (jsonObject.optString(
							SAVE_OPENFILRE_CLASS_OPEN_CLOSE, "0").
							equals("1")) {
						Log.e(TAG, "开启课堂管理---------==" + state);
						mRoomID = mucRoomId;
						mRoomJID = toRoomJID(state);
						refreshMucInfo(state, mMucMap.get(state).muc, "");
					} else {
						if (state.equals(mRoomJID)) {

							Log.e(TAG, "关闭课堂管理---------==" + state);
							mRoomID = "";
							mRoomJID = "";
							mOrderStatusCode = 0;
							handlerSendMessage(
									MessageType_UdapteOrderStatu,
									new Object());

						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		// Order code 13 from another teacher brings up the same takeover dialog on teacher
		// devices; the account is cut at its first "@".
		case MessageType_ForceOverClass:

			if (mUserType.equalsIgnoreCase("teacher")) {
				final Activity activity = (Activity) HKEPEbookApp.HKEPEbookAppInstance.app_activity;
				String teacherName = getTeacherName(account.substring(0, account
						.indexOf("@")));

				final String msg = String
						.format(activity
								.getString(R.string.message_other_teacher_enter),
								teacherName, this.className);
				LogUtil.e(TAG, "msg -from-" + account + " ---" + msg, ISLOG);
				final String from = account;
				HKEPEbookApp.HKEPEbookAppInstance.app_activity
						.runOnUiThread(new Runnable() {


							@Override
							public void run() {
								Defines.showMsgDialogTitleListener(
										activity,
										"",
										msg,
										false,
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {

												Defines.dissmissCustomAlertDialog(activity);
												sendMessage(MessageType_leaveRoom);
												mIsOpenClassPattern = false;
												mIsOpenClassControl = false;
												mOrderStatusCode = 0;
												mMucMap.clear();
												handlerSendMessage(MessageType_Close, new Object());
												handlerSendMessage(MessageType_ForceOverClass,from);
											}
										});
							}
						});
			}
			break;
		}
	}

	/**
	 * 更新room description
	 */
	protected void refreshMucInfo(String roomJID, MultiUserChat muc, String description) {

		// Loads the description when none is given. A non-empty one fills the bean's bid, cid, ct,
		// tid and control status and replaces mOrderStatusCode, then notifies UdapteOrderStatu.
		// The bean is always stored under roomJID with this muc.
		MucBean mucBean = getMucBean(roomJID);

		if (TextUtils.isEmpty(description)) {
			try {
				description = getMucDescription(muc);
			} catch (XMPPException e) {

				e.printStackTrace();
			}
		}
		// '\0' is the char 0, so this test means the description is not empty.
		if (description != null && '\0' != description.length()) {
			JSONObject jsonObject2 = interactionUtils
					.parseDescription(description);
			mucBean.bid = jsonObject2.optString("bid");
			mucBean.cid = jsonObject2.optString(
					SAVE_OPENFILRE_CLASS_DESCRIPTION_CLASS_ID, "");
			mucBean.ct = jsonObject2.optString(
					SAVE_OPENFILRE_CLASS_DESCRIPTION_CLASS_TYPE, "");
			mucBean.tid = jsonObject2.optString("tid", "");
			mucBean.controlSatus = jsonObject2
					.optInt(SAVE_OPENFILRE_CLASS_CS);
			mOrderStatusCode = jsonObject2.optInt(SAVE_OPENFILRE_CLASS_CS);

			handlerSendMessage(MessageType_UdapteOrderStatu, new Object());
		}
		mucBean.muc = muc;
		mMucMap.put(roomJID, mucBean);
	}

	/**
	 * Runs on a new thread. Closing resets the state, clears the room description and logs
	 * "ebookcmsclose". Opening rebuilds the room JID and creates or joins the room. If its
	 * description names a different "tid", it asks the user before starting instead of starting at
	 * once.
	 */
	public void setOpenClassPatternable(final Activity activity,
			final boolean isOpen, final int page) {
		Thread thread = new Thread() {
			@Override
			public void run() {

				if (!isOpen) {
					mIsOpenClassPattern = isOpen;
					mIsOpenClassControl = false;
					mOrderStatusCode = 0;
					closeClassRoom();
					handlerSendMessage(MessageType_Close, new Object());
					
					new OperationLog(mContext).uploadOperationLog("ebookcmsclose", "");
				} else {
					try {
						// Clearing first makes getmRoomJID rebuild the JID from the current
						// classId.
						mRoomJID = null;
						mRoomJID = 	getmRoomJID();
						
						
						LogUtil.e(TAG,	":::::开始教师:: " + " ===" + mRoomJID, ISLOG);

						teaMuc = checkMuc(mRoomJID);
						String description = getMucDescription(teaMuc);
						if (!TextUtils.isEmpty(description)) {
							JSONObject jsonObject = interactionUtils
									.parseDescription(description);
							final String tid = jsonObject.optString("tid");

							LogUtil.e(TAG, ":::::::tid ::" + tid + " " + " ===" + XmppService.currentAccount, ISLOG);
							if (tid != null && '\0' != tid.length() && !tid.equalsIgnoreCase(XmppService.currentAccount)) {

								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										
										Defines.showMsgDialogListener(activity,
														String.format(activity.getString(R.string.message_class_no_over),className,
																getTeacherName(accountXmppToNormal(tid))),
														new View.OnClickListener() {
															@Override
															public void onClick(View v) {
																Defines.dissmissCustomAlertDialog(activity);
																handlerSendMessage(MessageType_Close, new Object());


															}
														},
														new View.OnClickListener() {
															@Override
															public void onClick(View v) {

																Defines.dissmissCustomAlertDialog(activity);
																String tidxmpp = accountNormalToXmpp(tid);
																LogUtil.e(TAG, ":::::::tid ::" + tid + " " + " ==key=" + tidxmpp, ISLOG);
																
																// Announces the takeover before starting, then sends
																// a 101 order with status 0 once the new class is
																// set up.
																mucSendMessage(getMultiUserChatByRoomJID(true), interactionUtils.getOrder101_other_enter());
												
																startClassPatternable(isOpen, page);
																							
																mucSendMessage(getMultiUserChatByRoomJID(true), interactionUtils.getOrder101(0, ""));
																
															}
														});
											}
										});
								
								// Stops the thread; the dialog's confirm button now owns the
								// start.
								return;

							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					// Reached when the description is empty, names no teacher or names this
					// teacher, or when reading it failed.
					try {
						startClassPatternable(isOpen, page);
						new OperationLog(mContext).uploadOperationLog("ebookcmsopen", "");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		};
		thread.start();
	}

	/**
	 * The order matters: progress, open flag, status reset, success notice, saved room id, new
	 * description, server record with code 106, 106 "1" to the room, an optional page push, then
	 * progress off. If the description step throws, Close is notified, but the later steps still
	 * run.
	 */
	public void startClassPatternable(Boolean isOpen, int page) {
		handlerSendMessage(MessageType_Progress,1);// 开课进度 "1"
		mIsOpenClassPattern = isOpen;
		mOrderStatusCode = 0;
		try {

			handlerSendMessage(MessageType_SuccessStartClass ,new Object());
			saveRoomId(DataLoader.getInstance().getMemberSchool().getSchoolcode()+"_"+getInstance().classId);
			
			String roomDes = interactionUtils.getRoomDescription(XmppService.currentAccount, mOrderStatusCode, 101, DataLoader.getInstance().getCurrentXMPPBId(), mSelectedStuMap.keySet(),  true);
			chageRoomDes(getMultiUserChatByRoomJID(true),roomDes);
			
			
		} catch (Exception e) {
			e.printStackTrace();
			handlerSendMessage(MessageType_Close, new Object());

		}
		
	
		DataLoader.getInstance().startTaskForResult(TaskType.FlipClassroom_UserSetroom, UserSetRoom.url,
		UserSetRoom.class, DataLoader.getInstance().getClassRoomUserSetRoomParams(getmRoomID(), interactionUtils.stusToStr(mSelectedStuMap.keySet()), 106), null);
			
		
			mucSendMessage(getMultiUserChatByRoomJID(true), interactionUtils.getOrder106("1"));
			if (mIsOpenClassControl) {
				sendMessage(MessageType_UdaptePage, DataLoader.getInstance().getCurrentXMPPBId(), page);
			}
			
			handlerSendMessage(MessageType_Progress_off,1);
		
	}

	/**
	 * 获取房间聊天室
	 */
	private MultiUserChat getMultiUserChatByRoomJID(boolean isTeaOr) {
		// The teacher side (true) uses teaMuc or checkMuc, which may create the room. The student
		// side needs a mMucMap entry for mRoomJID, builds a MultiUserChat when the entry has none,
		// and joins on every call.
		LogUtil.e(TAG, "getMultiUserChatByRoomJID =" + getmRoomJID(), ISLOG);

		MultiUserChat multiUserChat = null;
		if (isTeaOr) {
			multiUserChat = teaMuc != null ? teaMuc : checkMuc(mRoomJID);
		} else {
			multiUserChat  = mMucMap.get(mRoomJID).muc;
			if(multiUserChat == null) {
				multiUserChat = new MultiUserChat(XmppConnectionUtils.getConnection(), mRoomJID);
			}
			XmppService.joinMultiChat(multiUserChat, DataLoader.getInstance().getMemberCode());
		}
		
		return multiUserChat;
	}

	/**
	 * A null room is skipped, and send errors are only printed, so callers never see a failure.
	 */
	public void mucSendMessage(MultiUserChat muc, String content) {

		try {

			LogUtil.e(TAG, (muc != null) + "--mucSendMessage =" + content, true);
			if(muc != null) {
				final org.jivesoftware.smack.packet.Message message = muc.createMessage();
				message.setBody(content);
				muc.sendMessage(message);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens a new Chat to the full JID on each call, with no message listener.
	 */
	private void singleSendMessage(String name, String content) {

		LogUtil.e(TAG, "singleSendMessage--name--" + name, ISLOG);

		Chat chat = XmppConnectionUtils.getConnection().getChatManager().createChat(name, null);
		org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
		message.setBody(content);
		try {
			chat.sendMessage(message);
		} catch (XMPPException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Sets mCurrentMsgType, then runs the chosen action; the network work runs on a thread or an
	 * AsyncTask.
	 */
	public void sendMessage(int msgType, final Object... args) {
		mCurrentMsgType = msgType;
		switch (msgType) {

		// Student only. args[0] is a book code and args[1] a Boolean; with no args it resends the
		// current book state. A change is reported only for the current room's book: true reports
		// exist 1 and, under control, replays the last page locally; false reports 0.
		case MessageType_ChangeBookStatu:

			if (mUserType != null && mUserType.equalsIgnoreCase("student") && getCurrBid() != null) {

				new AsyncTask() {

					@Override
					protected Object doInBackground(Object... params) {

						if (args != null && args.length != 0) {
							if (getCurrBid().equalsIgnoreCase((String) args[0])) {
								try {
									if ((Boolean) args[1]) {
										mucSendMessage(getMultiUserChatByRoomJID(false), interactionUtils.getOrder1021(getCurrBid(),
												1, getmRoomID()));
										if (interactionUtils.checkOrderStatus(Status_Control)
												|| interactionUtils.checkOrderStatus(Status_FullControl)) {
											handlerSendMessage(
													InteractionControler.MessageType_UdaptePage,
													getCurrBid(),
													mCurrentPage);
										}
									} else {
										mucSendMessage(getMultiUserChatByRoomJID(false), interactionUtils.getOrder1021(getCurrBid(),
												0, getmRoomID()));
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} else {

							try {
								sendBookState();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						return null;
					}
				}.execute();
			}
			break;
		// A teacher asks the selected students for their book state, only when the current room is
		// known and both the class and control are on.
		case MessageType_ChangeBook:
			new AsyncTask() {

				@Override
				protected Object doInBackground(Object... params) {
					if (mUserType != null && mMucMap != null && mRoomJID != null) {
						if (mUserType.equalsIgnoreCase("teacher")
								&& mMucMap.containsKey(mRoomJID)) {

							final MultiUserChat multiUserChat = getMultiUserChatByRoomJID(true);
							try {
								if (mIsOpenClassPattern && mIsOpenClassControl) {

									mucSendMessage(
											multiUserChat,
											interactionUtils.getOrder102(
													DataLoader.getInstance()
															.getCurrentXMPPBId(),
													mSelectedStuMap.keySet()));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					return null;
				}
			}.execute();
			break;

		// Uses the teacher-side lookup, so it may create or join the room before leaving it. The
		// map entry is removed, but teaMuc keeps its value.
		case MessageType_leaveRoom:

			if (mRoomJID != null && mMucMap != null) {
				MultiUserChat muc = getMultiUserChatByRoomJID(true);
				if (muc != null) {
					muc.leave();
					mMucMap.remove(mRoomJID);
				}
			}
			break;
		case MessageType_ForceOverClass:

			break;
		// args[0] is the Activity and args[1] the View to capture, into a fixed file name that
		// each capture overwrites. A capture failure notifies an Error and logs code "111".
		case MessageType_SendFile:
			LogUtil.e(TAG, "MessageType_SendFile", ISLOG);

			final File file = new File(CacheHandler.getInstance()
					.getScreenShotFolder(mContext), "screenShot.jpg");

			try {
				ScreenShot.shoot((Activity) args[0], (View) args[1],
						file.getAbsolutePath());

			} catch (Exception e1) {
				e1.printStackTrace();
				handlerSendMessage(InteractionControler.MessageType_SendFile,
						new Error(mContext
								.getString(R.string.message_commit_screen_fail)));
				try {
					LogControler.getInstance().addLogMsg(
									mContext,
									"111",
									DataLoader.getInstance().getLogFileName(),
									mContext.getResources().getString(
											R.string.message_commit_screen_fail));
				} catch (Exception e) {
				}
			}
			new Thread() {
				public void run() {
					try {

						if (mClassFileTransfer == null) {
							mClassFileTransfer = new ClassFileTransfer();
						}

						// Without a known address, it reads "params" from the current room's
						// description through initIPPORT.
						if (TextUtils.isEmpty(sendIp) || sendPort == 0) {

							String description = getMucDescription((mMucMap.get(mRoomJID)).muc);
							if (!TextUtils.isEmpty(description)) {
								JSONObject objects = interactionUtils.parseDescription(description);
								String ipParams = objects.optString("params");
								initIPPORT(ipParams);
							}
						}
						// The header is account, file length and "|" delimiters; for example a
						// 20480-byte file from "s01" gives "s01|20480|".
						ClassFileTransfer.xmppSendFile(getCurrTid(), sendIp,
								sendPort, file, XmppService.currentAccount
										+ "|" + file.length() + "|");
						handlerSendMessage(MessageType_SendFile, args[1]);

					} catch (Exception e) {
						handlerSendMessage(
								InteractionControler.MessageType_SendFile,
								new Error(mContext
										.getString(R.string.message_commit_screen_fail)));
						e.printStackTrace();
						try {
							LogControler
									.getInstance()
									.addLogMsg(
											mContext,
											"111",
											DataLoader.getInstance()
													.getLogFileName(),
											mContext.getResources()
													.getString(
															R.string.message_commit_screen_fail));
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}

				}
			}.start();

			break;
		case MessageType_Other:
			handlerSendMessage(MessageType_Other, XmppService.currentAccount);
			break;
		// Passes the single progress argument on to the handlers unchanged.
		case MessageType_Progress:
		case MessageType_Progress_OpenWeb:
			handlerSendMessage(msgType, args[0]);
			break;
		// args[0] is the book code and args[1] the Integer page. It goes out only with the class
		// and control on and some students selected or isAll set; it sends a 103 order and then
		// refreshes the description.
		case MessageType_UdaptePage:
			if (mIsOpenClassPattern && mIsOpenClassControl && (mSelectedStuMap.size() != 0 || isAll)) {
				mCurrentPage = (Integer) args[1];
				new AsyncTask() {

					@Override
					protected Object doInBackground(Object... params) {
						try {
							MultiUserChat muc = getMultiUserChatByRoomJID(true);
							mucSendMessage(muc, interactionUtils.getOrder103((String) args[0], mCurrentPage, mSelectedStuMap.keySet()));
							String roomDes = interactionUtils.getRoomDescription(XmppService.currentAccount, mOrderStatusCode, 101, DataLoader.getInstance().getCurrentXMPPBId(), mSelectedStuMap.keySet(), false);
							chageRoomDes(muc, roomDes);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}
				}.execute();
			}
			break;
		// args[0] is the Status_* bit being toggled; interactionUtils turns it into the new mask.
		// Only teachers send, and only with an open class and a non-empty selection. Failures are
		// notified back under the same type with an Error.
		case MessageType_UdapteOrderStatu:
			
			
			
			if (mIsOpenClassPattern && mSelectedStuMap.size()!=0) {
				mOrderStatusCode = interactionUtils.getOrderStatusCodeByStatus((Integer) args[0], mOrderStatusCode);
				new AsyncTask() {

					@Override
					protected Object doInBackground(Object... params) {
						try {

							if (mUserType.equalsIgnoreCase("teacher")) {
								MultiUserChat muc = getMultiUserChatByRoomJID(true);

									// Turning on Status_Screenshot also sets up the receiving
									// socket.
									if ((Integer) args[0] == Status_Screenshot) {
										sendMessage(InteractionControler.MessageType_ReceiveScreenshot);
									}


									// Without the Control or FullControl bits, 64 is sent instead
									// of the mask. For example a mask of 17 (1|16) gives 17 & 3 =
									// 1, so 17 goes out; a mask of 16 sends 64.
									int orderCode  = (mOrderStatusCode & (Status_Control | Status_FullControl)) > 0 ?
											mOrderStatusCode : 64;
									mucSendMessage(muc, interactionUtils.getOrder101(orderCode, mSelectedStuMap.keySet()));
									String roomDes = interactionUtils.getRoomDescription(XmppService.currentAccount, mOrderStatusCode, 101, DataLoader.getInstance().getCurrentXMPPBId(), mSelectedStuMap.keySet(), false);
									chageRoomDes(muc, roomDes);


							}

						} catch (Exception e) {
							
							e.printStackTrace();
							handlerSendMessage(MessageType_UdapteOrderStatu, new Error(e.getMessage()));
						}
						return null;
					}
				}.execute();
			}
			break;
		// args[0] is the URL and args[1] a comma-separated list of accounts. Each account gets a
		// private 104 order at JID plus resource id, and a failure for one account is notified
		// without stopping the rest.
		case MessageType_OpenWeb:
			LogUtil.e(TAG, "MessageType_OpenWeb", ISLOG);
			
			new AsyncTask() {


				@Override
				protected Object doInBackground(Object... params) {
					String url = (String)args[0];
					String[] accounts = ((String)args[1]).split(",");
					for(String name:accounts){
						try {
							LogUtil.e(TAG, "MessageType_OpenWeb--name--"+name, ISLOG);

							singleSendMessage(XmppService.getUserJID(name) + XmppConnectionUtils.resourseId, interactionUtils.getOrder104(url));
						} catch (Exception e) {
							e.printStackTrace();
							handlerSendMessage(MessageType_Other, new Error(e.getMessage()));
						}
					}
					return null;
				}
			}.execute();
			break;
		// Runs only with an open class and selected students. If the screenshot bit is off, it
		// closes the socket; otherwise it creates the port 52223 receiver once, and each finished
		// download notifies ReceiveScreenshot.
		case MessageType_ReceiveScreenshot:
			LogUtil.e(TAG, "MessageType_ReceiveScreenshot", ISLOG);
			if (mIsOpenClassPattern && mSelectedStuMap.size()!=0) {
				new AsyncTask() {

					@Override
					protected Object doInBackground(Object... params) {

						if (mMucMap == null || mRoomJID == null) {
							return null;
						}

						if (!interactionUtils.checkOrderStatus(Status_Screenshot)) {
							clossSocket();
							return null;
						}

						if (mClassFileTransfer == null) {
							mClassFileTransfer = new ClassFileTransfer(52223);
							mClassFileTransfer
									.setOnLoadListener(new ClassFileTransfer.OnLoadListener() {

										@Override
										public void finishDownLoad() {
											handlerSendMessage(InteractionControler.MessageType_ReceiveScreenshot);
										}
									});

							mClassFileTransfer
									.xmppReceiveFile(CacheHandler.getInstance()
											.getScreenShotFolder(mContext));

						}
						return null;
					}
				}.execute();
			}
			break;
		case MessageType_JionRoom:
			break;
		// args[0] is the room id sent in 105 to every JID in mStudentList. The thread pool
		// executor lets this run alongside the serial AsyncTasks used elsewhere.
		case MessageType_JoinToClassOrGroup:
			new AsyncTask() {

				@Override
				protected Object doInBackground(Object... params) {
					try {
						for (String name : mStudentList) {
							singleSendMessage(name,interactionUtils.getOrder105((String) args[0]));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;

				}
			}.executeOnExecutor(AsyncTask. THREAD_POOL_EXECUTOR);
			break;
		default:
			break;
		}
	}

	/**
	 * Each call cancels the pending attempt, so several calls within mLogintime ms end in a single
	 * attempt 3000 ms after the last call.
	 */
	public synchronized void reconnect(boolean isNeedInit) {
		mConnectStatus = ConnectStatus_Reconnect;
		if (mReConnectTimer != null) {
			mReConnectTimer.cancel();
		}
		mReConnectTimer = new Timer();
		mReConnectTimer.schedule(new XmppTimetask(isNeedInit), mLogintime);
	}

	/**
	 * A one-shot reconnect attempt that either schedules the next check or starts a full login.
	 */
	class XmppTimetask extends TimerTask {
		boolean isNeedInit;

		public XmppTimetask(boolean isNeedInit) {
			this.isNeedInit = isNeedInit;
		}

		@Override
		public void run() {
			Log.e(TAG, "==reconnect");
			// Cancels this timer so that no later task from it runs; a new Timer is created when
			// rescheduling.
			mReConnectTimer.cancel();
			mConnectStatus = ConnectStatus_None;
			mCurrentMsgType = ConnectStatus_None;

			try {
				// getConnection() connects a new connection itself; a second connect() breaks it
				if (!XmppConnectionUtils.getConnection().isConnected())
					XmppConnectionUtils.getConnection().connect();
			} catch (XMPPException e) {

				e.printStackTrace();
			}

			// While unOnlice() holds and the session is authenticated, it only checks again after
			// mLogintime; otherwise it logs in again on the current activity.
			if (XmppConnectionUtils.unOnlice()
					&& XmppConnectionUtils.getConnection().isAuthenticated()) {
				mReConnectTimer = new Timer();
				mReConnectTimer.schedule(new XmppTimetask(isNeedInit),
						mLogintime);
			} else {
				loginOpenFire((Activity) HKEPEbookApp.HKEPEbookAppInstance.app_activity,
						null);
			}
		}
	};

	/**
	 * Shows the loading dialog, then logs in on a background thread. An Error result is logged
	 * with code "105" and ends the wait. A Boolean result is stored in isStart, and init plus the
	 * class restore follow on the UI thread. Every path that finishes runs callback and removes
	 * the dialog on the UI thread.
	 */
	public void loginOpenFire(final Activity activity, final Runnable callback) {

		activity.runOnUiThread(new Runnable() {


			@Override
			public void run() {

				LoadingUtil.getInstance().showCustomDialog(activity);
			}
		});
		final Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				String clientNumber = HKEPEbookApp.userInfoRespsonseBean.membercode;
				Object result = XmppService.login(accountNormalToXmpp(clientNumber).toLowerCase(),clientNumber.replaceAll("@","#"), true);

				LogUtil.e(TAG, "===openfire==login======" + result, true);
				if (result instanceof Error) {
					LogControler.getInstance().addLogMsg(activity, "105",
							DataLoader.getInstance().getLogFileName(),((Error) result).getMessage());
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (callback != null) {
								callback.run();
							}
							LoadingUtil.getInstance().removeCustomDialog();
						}
					});
				} else {
					getInstance().isStart = ((Boolean) result).booleanValue();

					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							getInstance().init();
							LogUtil.e(TAG, "===openfire==login=role==" + HKEPEbookApp.userInfoRespsonseBean.role,ISLOG );
							// "SDNT" accounts ask the server for their rooms; other roles restore
							// from the room id saved by saveRoomId.
							if ("SDNT".equals(HKEPEbookApp.userInfoRespsonseBean.role)) {
								DataLoader
										.getInstance()
										.startTaskForResult(
												TaskType.FlipClassroom_UserGetroom,
												UserGetRoom.url,
												UserGetRoom.class,
												DataLoader
														.getInstance()
														.getClassRoomUserGetRoomParams(HKEPEbookApp.userInfoRespsonseBean.membercode),new TaskRespoonseListener() {

													@Override
													public void taskIsCanceled(
															TaskType taskType) {

													}

													@Override
													public void taskError(
															TaskType taskType,
															BaseResponse base) {

														activity.runOnUiThread(new Runnable() {

															@Override
															public void run() {
																if (callback != null) {

																	callback.run();
																}

																LoadingUtil.getInstance().removeCustomDialog();

															}
														});
													}

													@Override
													public boolean taskFinished(
															TaskType taskType,
															BaseResponse result) {

														try {
															LogUtil.e(
																	TAG,
																	"jsonObject"
																			+ AppUtil.encodeToJson(result.data),
																	ISLOG);
															UserGetRoom.ResData userRes = AppUtil
																	.jsonObjtoBean(
																			result.data,
																			UserGetRoom.ResData.class);
				
															getInstance()
																	.backClassRoom(
																			userRes);
				
														} catch (Exception e) {
															e.printStackTrace();
														} finally {
															activity.runOnUiThread(new Runnable() {
																
																@Override
																public void run() {
																	if (callback != null) {
				
																		callback.run();
																	}
				
																	LoadingUtil.getInstance().removeCustomDialog();
				
																}
															});
														}
														return true;
													}

													@Override
													public void taskStarted(
															TaskType taskType) {

													}
												});
							} else {
								String roomId = getRoomId();
								getInstance().backClassRoom(roomId);
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (callback != null) {

											callback.run();
										}

										LoadingUtil.getInstance()
												.removeCustomDialog();

									}
								});
							}
						}
					});
				}
			}
		});
		thread.start();
	}

	/**
	 * Restores the main room first. Then, for each ready room whose description is not empty, it
	 * feeds a synthetic 105 order to processingMessage so the student joins that room too.
	 */
	public void backClassRoom(UserGetRoom.ResData res) {
		if (res.data == null) {
			return;
		}
		backClassRoom(res.data.roomid);
		if (res.data.readyRoomIds != null) {

			for (int i = 0; i < res.data.readyRoomIds.size(); i++) {

				try {
					String roomId = res.data.readyRoomIds.get(i);
					LogUtil.e(TAG,"readyRoomIds -回显在线状态-" + roomId, ISLOG);
					if (!TextUtils.isEmpty(roomId)) {
						String roomJid = "";
						if (!roomId.contains("@")) {
							roomJid = toRoomJID(roomId);
						}
						 MultiUserChat multiUserChat = new MultiUserChat(XmppConnectionUtils.getConnection(), roomJid);
						String description = MultiUserChat.getRoomInfo(XmppConnectionUtils.getConnection(), roomJid).getDescription();
						
						LogUtil.e(TAG, " -回显在线状态-description--"+description, ISLOG);
						if(!TextUtils.isEmpty(description) ) {
					

							LogUtil.e(TAG,
									" -回显在线状态-105--" + roomId, ISLOG);
							JSONObject jsonObject = new JSONObject();
							jsonObject.put(SAVE_OPENFILRE_CLASS_ROOM_JID, roomId);
							jsonObject.put(SAVE_OPENFILRE_CLASS_C, "105");
							processingMessage("", jsonObject);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void initIPPORT(String ipString) {
		if (!TextUtils.isEmpty(ipString) && ipString.contains("|")) {
			String[] ips = ipString.split("\\|");
			sendIp = ips[0];
			try {

				sendPort = Integer.parseInt(ips[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}

			LogUtil.e(TAG, "ip---" + sendIp + "----" + sendPort, ISLOG);
		}
	}

	/**
	 * Rebuilds class state from the room description after login. A missing or expired "clot"
	 * feeds a synthetic 106 close. A listed student feeds 105 and then 106 open. The teacher named
	 * by "tid" rejoins and takes back control. Any exception ends the restore quietly.
	 */
	public void backClassRoom(String roomId) {

		try {
			LogUtil.e(TAG, "backClassRoom --" + roomId, ISLOG);

			if (TextUtils.isEmpty(roomId)) {
				return;
			}

			String roomJid = "";
			if (!roomId.contains("@")) {
				roomJid = toRoomJID(roomId);
			}

			MultiUserChat muc = new MultiUserChat(XmppConnectionUtils.getConnection(), roomJid);
			// The result is not kept; the call throws when the room info cannot be fetched, which
			// ends the restore through the catch below.
			MultiUserChat.getRoomInfo(XmppConnectionUtils.getConnection(), roomJid);

			String description = getMucDescription(muc);
			LogUtil.e(TAG, "backClassRoom -description-" + description,ISLOG);

			if (!TextUtils.isEmpty(description)) {
				JSONObject jsonObject = interactionUtils.parseDescription(description);

				String lastTime = jsonObject.optString(SAVE_OPENFILRE_CLASS_LAST_OPERATION_TIME);
				boolean isOutTime = interactionUtils.isOperationOutTime(lastTime);

				LogUtil.e(TAG,"backClassRoom -isOperationOutTime-" + interactionUtils.isOperationOutTime(lastTime), ISLOG);

				// A description written by closeClassRoom, "{cs:0}", has no "clot", so it always
				// takes this close path.
				if (!jsonObject.has(SAVE_OPENFILRE_CLASS_LAST_OPERATION_TIME) || isOutTime) {// 时间不存在或过时
					LogUtil.e(TAG, "时间不存在 或 过时 关闭课堂管理", ISLOG);
					JSONObject json = new JSONObject();
					json.put(SAVE_OPENFILRE_CLASS_ROOM_JID, roomId);
					json.put(SAVE_OPENFILRE_CLASS_C, "106");
					json.put("bid" , jsonObject.opt("bid"));
					json.put( SAVE_OPENFILRE_CLASS_OPEN_CLOSE, "0");
					processingMessage("", json);
					return;
				} else {// 重置上课开时时间
					startClassTime = interactionUtils.strToLong(lastTime);
				}

				// 105 must come before 106, because the 106 handler reads the room from mMucMap,
				// which the 105 handler fills.
				if (!DataLoader.getInstance().isMemberTeacher()) {
					if (TextUtils.isEmpty(jsonObject.optString(SAVE_OPENFILRE_CLASS_USER_LIST))
							|| interactionUtils.stuExist(jsonObject.optString(SAVE_OPENFILRE_CLASS_USER_LIST))) {

						initIPPORT(jsonObject .optString("params"));
						
						LogUtil.e(TAG, "学生恢复课堂管理·", ISLOG);
						JSONObject json = new JSONObject();
						json.put(SAVE_OPENFILRE_CLASS_ROOM_JID, roomId);
						json.put("bid" ,jsonObject.get("bid"));
						json.put( SAVE_OPENFILRE_CLASS_C,"105");
						processingMessage("", json);
						
						
						JSONObject jsonObject2 = new JSONObject();
						jsonObject2.put(SAVE_OPENFILRE_CLASS_ROOM_JID, roomId);
						jsonObject2.put(SAVE_OPENFILRE_CLASS_C, "106");
						jsonObject2.put("bid" ,jsonObject.get("bid"));
						jsonObject2.put(SAVE_OPENFILRE_CLASS_OPEN_CLOSE, "1");
						processingMessage("", jsonObject2);
					}
					return;
				} else {
					LogUtil.e(TAG, "backClassRoom -老师---" + XmppService.currentAccount + "---------" + jsonObject.optString("tid"), ISLOG);
					// Only the teacher named in "tid" takes the class back; other teachers leave
					// the room state untouched.
					if (!XmppService.currentAccount
							.equals(jsonObject.optString("tid"))) {
						return;
					}
					if (jsonObject != null
							&& XmppService.currentAccount
									.equals(jsonObject
											.optString("tid"))) {
						if (putSelecetdSut(jsonObject
								.optString(SAVE_OPENFILRE_CLASS_USER_LIST))) {
							return;
						}
						XmppService.joinMultiChat(muc, DataLoader
								.getInstance().getMemberCode());
						teaMuc = muc;
						mBookXmppBid = jsonObject
								.optString(SAVE_OPENFILRE_CLASS_EBOOKCODE);

						classId = jsonObject.optString(SAVE_OPENFILRE_CLASS_DESCRIPTION_CLASS_ID, "");
						classType = jsonObject.optString(SAVE_OPENFILRE_CLASS_DESCRIPTION_CLASS_TYPE, "");
						
						mOrderStatusCode = jsonObject.optInt(SAVE_OPENFILRE_CLASS_CS);
						// Bits 1 and 2 are Status_Control and Status_FullControl, so control is
						// back on when either is set in the restored mask.
						mIsOpenClassControl = interactionUtils.checkOrderStatus(1)|| interactionUtils.checkOrderStatus(2);
						mIsOpenClassPattern = true;
					
						// Invites every student again with a 105 order for this room.
						sendMessage(MessageType_JoinToClassOrGroup,getmRoomID());
					}
				}
			}

			LogUtil.e(TAG, "roomId--" + roomJid, ISLOG);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Adds each comma-separated code that is not yet selected; "s1,s2" with s1 already selected
	 * adds only s2. It then passes the whole selection to interactionUtils.addUsers. An empty
	 * string changes nothing.
	 */
	protected boolean putSelecetdSut(String stuString) {

		if (!TextUtils.isEmpty(stuString)) {
			List<String> list = Arrays.asList((stuString.split(",")));

			if (list == null) {
				return true;
			}
			for (String name : list) {
				if (!mSelectedStuMap.containsKey(name)) {
					mSelectedStuMap.put(name, name);
				}
			}

			interactionUtils.addUsers(mSelectedStuMap.keySet());
		}
		return false;
	}

	/**
	 * Tracks connection health and turns unexpected disconnects into either a forced logout or a
	 * reconnect.
	 */
	class XmppConnectionListener implements ConnectionListener {

		@Override
		public void connectionClosed() {

			LogUtil.e(TAG, "===connectionClosed======", true);
			mIsConnectionable = false;
		}

		@Override
		public void connectionClosedOnError(Exception arg0) {
			LogUtil.e(TAG, "===connectionClosedOnError======", true);
			// A still-connected connection means nothing needs doing.
			if (XmppConnectionUtils.getConnection().isConnected()) {

				return;
			}
			// MessageType_ForceOffline
			mConnectStatus = 1000;
			mIsConnectionable = false;
			// The XMPP "conflict" stream error is raised when the same account logs in elsewhere.
			// Credentials are cleared and the connection closed, and no reconnect is tried.
			if ("stream:error (conflict)".equalsIgnoreCase(arg0.getMessage())) {
				Log.e(TAG, "XmppConnectionListener----message_force_offline");
				handlerSendMessage(MessageType_ForceOffline, mContext.getString(R.string.message_force_offline));
				XmppService.currentAccount = null;
				XmppService.password = null;
				XmppConnectionUtils.closeConnection();
			} else {
				// Other errors warn the UI only during a class, then close the connection and
				// schedule a reconnect when the device has internet.
				if (mIsOpenClassPattern || mOrderStatusCode != 0) {
					handlerSendMessage(MessageType_NetworkError, mContext.getString(R.string.message_openfire_error));
				}
				XmppConnectionUtils.closeConnection();
				if(Utils.isInternetAvaiable(mContext)) {

					 reconnect(false);
				}
				
			}
		}

		@Override
		public void reconnectingIn(int arg0) {
			LogUtil.e(TAG, "===reconnectingIn======", true);
		}

		@Override
		public void reconnectionFailed(Exception arg0) {
			LogUtil.e(TAG, "===reconnectionFailed======", true);
		}

		@Override
		public void reconnectionSuccessful() {
			LogUtil.e(TAG, "===reconnectionSuccessful======", true);
			mIsConnectionable = true;
		}

	}

	/**
	 * A teacher closes an open class. A student reports OnlineType_Off to every joined room and
	 * leaves it. Both then close the connection and the screenshot socket and drop the singleton.
	 */
	public void syncLogout() {

		LogUtil.e(TAG, "syncLogout", ISLOG);

		if (DataLoader.getInstance().isMemberTeacher()) {
			if (isOpenClassPattern()) {
				closeClassRoom();
			}
		} else {
			Iterator<String> keys = mMucMap.keySet().iterator();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				MucBean bean = mMucMap.get(key);
				if (bean != null && bean.muc != null) {
					mucSendMessage(
							bean.muc,
							interactionUtils.getOrder1021(DataLoader
									.getInstance().getCurrentXMPPBId(),
									OnlineType_Off, getmRoomID()));
					// 注销账号
					bean.muc.leave();
				}

			}
			mMucMap.clear();
		}
		XmppConnectionUtils.closeConnection();
		XmppService.currentAccount = null;
		clossSocket();

		controler = null;
	}

	/**
	 * Setting the field to null lets the lazy creators in sendMessage build a new transfer next
	 * time.
	 */
	private void clossSocket() {
		if (mClassFileTransfer != null) {
			mClassFileTransfer.close();
			mClassFileTransfer = null;
		}
	}

	/**
	 * Clears the saved room id, writes "{cs:0}" as the description so that a later backClassRoom
	 * closes management, and broadcasts a 106 "0" order.
	 */
	public void closeClassRoom() {

		try {
			saveRoomId("");
			MultiUserChat muc = getMultiUserChatByRoomJID(true);
			if (muc != null) {
				String descriptionClose = "{cs:0}";
				chageRoomDes(muc, descriptionClose);

				mucSendMessage(muc, interactionUtils.getOrder106("0"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the stored room only when it holds a muc whose description is not empty, rejoining
	 * it with the current account first; otherwise returns null.
	 */
	public MultiUserChat isMucHas(String roomJID) {
		if (mMucMap.get(roomJID) != null && mMucMap.get(roomJID).muc != null) {
			String description = null;
			try {
				description = getMucDescription(mMucMap.get(roomJID).muc);
			} catch (XMPPException e) {

				e.printStackTrace();
			}
			if (!TextUtils.isEmpty(description)) {
				LogUtil.e(TAG, "isMucHas-mcd=" + description, ISLOG);
				XmppService.joinMultiChat(mMucMap.get(roomJID).muc, XmppService.currentAccount);
				return mMucMap.get(roomJID).muc;
			}

		}
		return null;
	}

	/**
	 * 检查roomJid 是否存在 ，没有则创建
	 */
	public MultiUserChat checkMuc(String roomJid) {

		// A stored, confirmed room is returned at once. Otherwise an empty description makes a new
		// room with mTeacherList, and a non-empty one is joined with an ownership check. The
		// result is stored with empty book and room fields and a participant listener is attached.
		// If getRoomInfo throws, the room is created at the end.
		LogUtil.e(TAG, "checkMuc==" + roomJid + " -- " + XmppService.currentAccount, true);
		MultiUserChat multiUserChat = null;
		try {
			MultiUserChat muc = isMucHas(roomJid);
			if (muc != null) {
				LogUtil.e(TAG, "checkMuc==" + roomJid + " -- 聊天室以存在", true);
				return mMucMap.get(roomJid).muc;
			}
			// create room
			muc = new MultiUserChat(XmppConnectionUtils.getConnection(), roomJid);
			String description = MultiUserChat.getRoomInfo(XmppConnectionUtils.getConnection(), roomJid).getDescription();
			LogUtil.e(TAG, "checkMuc=description=" + description, true);
			if (TextUtils.isEmpty(description)) {
				LogUtil.e(TAG, "createMultiChatRoom +mTeacherList+" + mTeacherList.toString(), true);
				multiUserChat = XmppService.createMultiChatRoom(roomJid, "{}", 100, XmppService.currentAccount, mTeacherList);
			} else {
				// 加入失败时仍返回该聊天室
				multiUserChat = muc;
				XmppService.joinMultiChat(muc, XmppService.currentAccount);
				XmppService.checkInOwners(muc, XmppService.currentAccount);
			}

			mMucMap.put(roomJid, new MucBean(multiUserChat, "", ""));
			multiUserChat.addParticipantStatusListener(new ParticipantStatusListener() {

				@Override
				public void voiceRevoked(String arg0) {

					LogUtil.e(TAG, "checkMuc=voiceRevoked=" + arg0, true);
				}

				@Override
				public void voiceGranted(String arg0) {

					LogUtil.e(TAG, "checkMuc=voiceGranted=" + arg0, true);
				}

				@Override
				public void ownershipRevoked(String arg0) {

					LogUtil.e(TAG, "checkMuc=ownershipRevoked=" + arg0, true);
				}

				@Override
				public void ownershipGranted(String arg0) {

					LogUtil.e(TAG, "checkMuc=ownershipGranted=" + arg0, true);
				}

				@Override
				public void nicknameChanged(String arg0, String arg1) {

					LogUtil.e(TAG, "checkMuc=nicknameChanged=" + arg0, true);
				}

				@Override
				public void membershipRevoked(String arg0) {

					LogUtil.e(TAG, "checkMuc=membershipRevoked=" + arg0, true);
				}

				@Override
				public void membershipGranted(String arg0) {

					LogUtil.e(TAG, "checkMuc=membershipGranted=" + arg0, true);
				}

				// The participant arrives as "room@service/nick". On leave, the nick is recorded
				// as 0 and UserPresence (type 1) is notified.
				@Override
				public void left(String arg0) {

					LogUtil.e(TAG, "checkMuc=left=" + arg0, true);
					if (!TextUtils.isEmpty(arg0)) {
						String[] accounts = arg0.split("/");
						mOnlineMap.put(XmppService.getUserJID(accounts[1]),0);
						handlerSendMessage(1,accounts[1]);
					}
				}

				@Override
				public void kicked(String arg0, String arg1, String arg2) {

					LogUtil.e(TAG, "checkMuc=kicked=" + arg0, true);
				}

				// A joining participant gets a private 102 query, so its book state shows up
				// without a room-wide query.
				@Override
				public void joined(String arg0) {
					LogUtil.e(TAG, "checkMuc=joined=" + arg0, true);
					if (!TextUtils.isEmpty(arg0)) {
						String[] accounts = arg0.split("/");
						singleSendMessage(XmppService.getUserJID(accounts[1])+ XmppConnectionUtils.resourseId,interactionUtils.getOrder102(DataLoader.getInstance().getCurrentXMPPBId(), null));
					}
				}

				@Override
				public void banned(String arg0, String arg1, String arg2) {

					LogUtil.e(TAG, "checkMuc=banned=" + arg0, true);
				}

				@Override
				public void adminRevoked(String arg0) {

					LogUtil.e(TAG, "checkMuc=adminRevoked=" + arg0, true);
				}

				@Override
				public void adminGranted(String arg0) {

					LogUtil.e(TAG, "checkMuc=adminGranted=" + arg0, true);
				}

				@Override
				public void moderatorGranted(String arg0) {

					LogUtil.e(TAG, "checkMuc=moderatorGranted=" + arg0, true);
				}

				@Override
				public void moderatorRevoked(String arg0) {

					LogUtil.e(TAG, "checkMuc=moderatorRevoked=" + arg0, true);
				}
			});

		} catch (Exception e) {

			e.printStackTrace();
		}
		// Reached when the lookup or creation above threw before a room was set.
		if (multiUserChat == null) {
			try {
				multiUserChat = XmppService.createMultiChatRoom(roomJid, "{}", 100, XmppService.currentAccount, mTeacherList);
				mMucMap.put(roomJid, new MucBean(multiUserChat, "", ""));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return multiUserChat;
	}

	/**
	 * Defaults to true. It is false only when mRoomID is set, that room is confirmed through
	 * isMucHas, and interactionUtils finds its "clot" still in time; any exception leaves it true.
	 */
	public boolean checkOutTime() {
		boolean isOutTime = true;
		try {
			if (TextUtils.isEmpty(mRoomID)) {
				return isOutTime;
			}
			MultiUserChat muc = isMucHas(XmppService.getRoomJID(mRoomID));
			if (muc == null) {
				return isOutTime;
			}
			String description = getMucDescription(muc);
			LogUtil.e(TAG, "backClassRoom -description-" + description,ISLOG);

			if (!TextUtils.isEmpty(description)) {
				JSONObject jsonObject = interactionUtils.parseDescription(description);
				String lastTime = jsonObject.optString(SAVE_OPENFILRE_CLASS_LAST_OPERATION_TIME);
				isOutTime = interactionUtils.isOperationOutTime(lastTime);
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return isOutTime;
	}
	
	
	/**
	 * Both conversions return their input unchanged; account conversions throughout this class
	 * pass through them.
	 */
	public static String accountNormalToXmpp(String accout){
		return accout ;
	}
	public static String accountXmppToNormal(String xmppAccout){
		return xmppAccout ;
	}
}
