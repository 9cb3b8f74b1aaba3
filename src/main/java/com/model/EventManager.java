/*
 * Lazily creates one shared instance. releasePluginViewHandler only clears the static reference,
 * so code still holding the old instance keeps using it, while later getInstance calls create and
 * return a new one.
 */
package com.model;

/**
 * A second broadcaster, the same as MessageManager but for the reader's page views (tape,
 * voice): 4 = voice seek, 7 = stop recording, 8 = stop playback, 20 = app went to background.
 */
public class EventManager extends MessageManager
{
	private static EventManager manager=null;

	public static EventManager getInstance()
	{
	    if(manager==null)
	    {
		    manager=new EventManager();
	    }
	    return manager;
	}

	/**
	 * Drops the reader's registrations with this instance when the reader closes; the next
	 * getInstance gives a fresh bus with no handlers.
	 */
	public void releasePluginViewHandler()
	{
	    manager=null;
	}
}
