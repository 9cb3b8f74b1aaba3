/*
 * Fans out integer event codes to every registered Android Handler through one shared, lazily
 * built instance. The handler list is created on first use by any of the three list methods, so
 * they can be called in any order. Each sendMessage call posts one Message per registered handler.
 * release empties the list and drops the shared instance, so the next getInstance call starts with
 * no listeners.
 */
package com.lorrazo.hkep.filpclassroom.data;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * @see 录像事件处理
 */
public class VideoRecordManager {

    private static VideoRecordManager manager;

    /**
     * Creates the instance on the first call, and again on the first call after release has
     * cleared it.
     */
    public static VideoRecordManager getInstance() {
        if (manager == null) {
            manager = new VideoRecordManager();
        }
        return manager;
    }

	private ArrayList<Handler> mHandlerList;
	
	/** 监听 */
	public void setHandlerListenner(Handler handler) {
		if (null == mHandlerList) {
			mHandlerList = new ArrayList<Handler>();
		}
		// Duplicates are not checked, so a handler added twice receives every message twice.
		mHandlerList.add(handler);
	}
	
	/** 取消 */
	public void removeHandlerListenner(Handler handler) {
		if (null == mHandlerList) {
			mHandlerList = new ArrayList<Handler>();
		}
		// A null handler is ignored here, and ArrayList.remove drops only the first matching
		// entry.
		if (null != handler) {
			mHandlerList.remove(handler);
		}
	}
	
	/** 发消息(Object... data 数组) */
	public void sendMessage(int what, Object... obj) {
		if (null == mHandlerList) {
			mHandlerList = new ArrayList<Handler>();
		}
		for (Handler handler : mHandlerList) {
			// obtainMessage binds the message to this handler, so sendToTarget queues it on that
			// handler's thread. msg.obj holds the varargs Object[] itself, so receivers must cast
			// it to Object[]. With no extra arguments it is an empty array.
			Message msg = handler.obtainMessage();
			msg.what = what;
			msg.obj = obj;
			msg.sendToTarget();
		}
	}
	
	public void release() {
		if (null != mHandlerList) {
			mHandlerList.clear();
			mHandlerList = null;
		}
		// Handlers registered on the old instance are not carried over to the next instance
		// getInstance creates.
		if (null != manager) {
			manager = null;
		}
		System.gc();
	}
	
	/** 开始录像 */
	public static final int VideoRecordType_FlipClassroomStart = 0;
	/** 结束录像 */
	public static final int VideoRecordType_FlipClassroomEnd = 1;
	/** 写一笔画 */
	public static final int VideoRecordType_FlipClassroomOnePaint = 2;
	/** 加一张图片 */
	public static final int VideoRecordType_FlipClassroomAddImage = 3;
	/** 调整图片位置向量 */
	public static final int VideoRecordType_FlipClassroomAdjustImage = 4;
	/** 画布创建（右边切换,上边+） */
	public static final int VideoRecordType_FlipClassroomCanvasCreate = 5;
	/** 画布激活(画布切换激活) */
	public static final int VideoRecordType_FlipClassroomCanvasActivate = 6;
	/** 背景 （左边切换） */
	public static final int VideoRecordType_FlipClassroomAddBg = 7;
	/** 上一步 */
	public static final int VideoRecordType_FlipClassroomStepLast = 8;
	/** 下一步 */
	public static final int VideoRecordType_FlipClassroomStepNext = 9;
	/** 新增PDF页面(添加多张) */
	public static final int VideoRecordType_FlipClassroomAddPdfImage = 10;
	/** 删除图片 */
	public static final int VideoRecordType_FlipClassroomDeleteImage = 11;
	/** 删除画笔（画布右边，面板可能弹出） */
	public static final int VideoRecordType_FlipClassroomDeletePaint = 12;
	/** 新增备注 */
	public static final int VideoRecordType_FlipClassroomAddNote = 13;
	/** 便签调整位置向量 */
	public static final int VideoRecordType_FlipClassroomAdjustNote = 14;
	/** 删除便签 */
	public static final int VideoRecordType_FlipClassroomDeleteNote = 15;
	/** 删除整页画笔 */
	public static final int VideoRecordType_FlipClassroomDeletePagePaint = 16;
	/** 重复 */
	public static final int VideoRecordType_FlipClassroomDuplicate = 17;
    /** 更改后面pageId */
	public static final int VideoRecordType_FlipClassroomChangePageIdBehind = 18;
	/** 后种动作遍历分页完成-切换/增加/新增PDF页面等 */
	public static final int VideoRecordType_FlipClassroomAddPageBehindFinish = 19;
	/** 下载完成 */
	public static final int VideoRecordType_FlipClassroomDownloadFinish = 100001;
	/** 我也想要 */
	public static final int VideoRecordType_FlipClassroomLike = 100002;
	/** 加图片内存判断机制（需要弹出提示并转菊花） */
	public static final int VideoRecordType_FlipClassroomAddImageOutofMemory = 100003;
}
