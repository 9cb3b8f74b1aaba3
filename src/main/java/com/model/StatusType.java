package com.model;

/**
 * The first seven states track a book download, the last five a patch update.
 */
public enum StatusType
{
	//在线阅读
	StatusType_Read, 
	//下载
	StatusType_DownLoad, 
	//正在加载
	StatusType_Loading, 
	//正在解压缩
	StatusType_UnZiping, 
	//正在缓存页
	StatusType_cachepage,
	//停止下载，删除已下载图书
	StatusType_Canceling, 
	//等待下载
	StatusType_Wait,
	//检查更新
	StatusType_Update, 
	//检查更新失败
	StatusType_Update_Error,
	//下载补丁包
	StatusType_Update_Loading,
	//停更新，删除已下载补丁
	StatusType_Update_Cancle, 
	//等待更新
	StatusType_Update_Wait
}
