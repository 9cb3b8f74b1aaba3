/*
 * Task calls these around one request, giving taskFinished a JSONObject or an Error.
 */
package com.model;

public interface TaskListener
{
    void taskStarted(TaskType taskType);
	void taskProgress(TaskType taskType, int progress, int max);
	void taskFinished(TaskType taskType, Object data);
	void taskIsCanceled(TaskType taskType);
}
