/*
 * Task calls these on the UI thread: taskFinished for no error or errorcode "0", taskError
 * otherwise; returning false from taskFinished leaves the loading dialog showing.
 */
package com.model;

import com.lorrazo.hkep.db.bean.response.BaseResponse;

public interface TaskRespoonseListener {

	/** 网络请求开始 **/
	public void taskStarted(TaskType taskType);

	/**
	 * 网络请求结束
	 * 此方法返回一个值，用于外部ui处理是否还有等待动画
	 * **/
	public boolean taskFinished(TaskType taskType, BaseResponse data);

	/** ResponeError 错误返回处理回调 **/
	public void taskError(TaskType taskType, BaseResponse data);
	
	/** 网络请求取消 **/
	public void taskIsCanceled(TaskType taskType);
	
}
