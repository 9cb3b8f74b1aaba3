/*
 * Broadcasts integer-coded events from any part of the app to every registered android.os.Handler
 * through one lazily created shared instance. Components register with setHandlerListenner, call
 * sendMessage with one of the MessageType constants as Message.what, and each handler then
 * receives the event on its own looper; removeHandlerListenner unregisters. The handler list is
 * created on first use by any of these methods, and release empties it and drops the shared
 * instance. None of the methods synchronize, and the list is shared by all callers.
 */
package com.model;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class MessageManager
{
	/**
	 * Created lazily by getInstance and reset to null by release, so a later getInstance builds a
	 * new manager that starts with no handlers.
	 */
	private static MessageManager manager=null;
	/**
	 * Stays null until the first register, remove or send creates it; a Handler appears once per
	 * registration, so duplicates are allowed.
	 */
	private ArrayList<Handler> mHandlerList=null;
	
	/**
	 * Values for Message.what that receiving handlers switch on; all listed values differ, though
	 * the numbering has gaps and is not in declaration order.
	 */
	public static final int MessageType_ConfigurationChanged=1;
	public static final int MessageType_HomepageSubCatChange=2;
	public static final int MessageType_LoadStart=3;
	public static final int MessageType_ZipFinish=4;
	public static final int MessageType_PenBrush=5;
	public static final int MessageType_PenHighlighter=6;
	public static final int MessageType_Wbbg=7;
	public static final int MessageType_WbPenBrush=8;
	public static final int MessageType_WbPenSizeTranShape=9;
	public static final int MessageType_ShareSuccess=10;
	public static final int MessageType_VoiceStatus=11;
	public static final int MessageType_CloseSearchView=12;
	public static final int MessageType_WbTextRemoveFoucus=13;
	public static final int MessageType_WbTextRemoveHandlers=14;
	public static final int MessageType_BottomLeftModelChange=15;
	public static final int MessageType_FlipClassroomPenBrush=16;
	public static final int MessageType_FlipClassroomLeftPanelTool=17;
	public static final int MessageType_FlipClassroomLeftPanelToolOnPaint=18;
	public static final int MessageType_FlipClassroom_Dropbox=21;
	public static final int MessageType_ClassroomToolsBar=54;
	public static final int MessageType_Classroom_delect_dropbox_link=55;
	public static final int MessageType_Classroom_dropbox_update_picture=57;
	public static final int MessageType_Classroom_dropbox_update_pdf=58;
	public static final int MessageType_FlipClassroom_PauseRecord=59;
	public static final int MessageType_FlipClassroom_NoteFocus=60;
	public static final int MessageType_FlipClassroom_NoteMsgListener=61;
	
	
	public static final int MessageType_SiderBarMsg=20;
	public static final int MessageType_SiderExcerRefresh=68;
	
	public static final int MessageType_FlipClassroom_SaveToDraft=50;
	public static final int MessageType_FlipClassroom_SaveToPublish=51;
	public static final int MessageType_FlipClassroom_ShowPublishDialog=52;
	public static final int MessageType_FlipClassroom_ShareSuccess=53;
	public static final int MessageType_FlipClassroom_Camera=49;
	
	public static final int MessageType_FlipClassroom_NoteCanbeMove=63;
	public static final int MessageType_DoublePage=66;
	public static final int MessageType_FlipClassroom_OnPreviousStatus=64;
	public static final int MessageType_FlipClassroom_OnNextStatus=65;

	public static final int MessageType_FlipClassroom_DropxDownLoadFinish=62;

	
	
	
	public static MessageManager getInstance()
	{
	    if(manager==null)
	    {
		    manager=new MessageManager();
	    }
	    return manager;
	}
	
	public void setHandlerListenner(Handler handler)
	{
	    if(mHandlerList==null)
	    {
		    mHandlerList=new ArrayList<Handler>();
	    }
	    // Adding the same handler twice makes it receive two messages per send until it is removed
	    // twice.
	    mHandlerList.add(handler);
	}
	
	public void removeHandlerListenner(Handler handler)
	{
	    if(mHandlerList==null)
	    {
		    mHandlerList=new ArrayList<Handler>();
	    }
	    if(handler!=null)
	    {
	    	// ArrayList.remove drops only the first matching occurrence.
	    	mHandlerList.remove(handler);
	    }
	}
	
	
	public void sendMessage(int what,Object ... obj)
	{
		if(mHandlerList==null)
		{
		    mHandlerList=new ArrayList<Handler>();
		}
		// Each handler gets its own Message; message.obj is the whole Object[] of the varargs, so
		// sendMessage(5, a, b) gives obj = {a, b} and a call with no extra arguments gives an
		// empty array. The list must not change on this thread while the loop runs.
		for (Handler handle : mHandlerList) {
		    Message message=handle.obtainMessage();
		    message.what=what;
		    message.obj=obj;
		    // sendToTarget queues the message on the handler's own looper, so delivery happens
		    // later and on that handler's thread.
		    message.sendToTarget();
		}
	}
	
	public void release()
	{
	    if(mHandlerList!=null)
	    {
	    	mHandlerList.clear();
	    	mHandlerList=null;
	    }
	    if(manager!=null)
	    {
	    	manager=null;
	    }
	    
	    // Only a request to the VM; it does not force a collection.
	    System.gc();
	}
}
