/*
 * Declares the identifiers for remote calls and tasks as plain enum constants with no fields or
 * behavior. The names group them by prefix: user and auth server calls, ebook resource calls,
 * product and system status calls, flip-classroom video and room calls, and side-panel teaching
 * resource tasks.
 */
package com.model;

/**
 * Ordinals follow declaration order, so inserting a constant before others shifts the ordinal of
 * every later constant, while appending at the end leaves existing ones unchanged.
 */
public enum TaskType{
	TaskOrMethod_user_permission,
	TaskOrMethod_UserInfo,//用户信息接口 
	TaskOrMethod_AccessToken, //Auth服务获取accesstoken接口   
	
	//--------------服务器的接口  
	TaskOrMethod_AuthLogin,//登录接口
	TaskOrMethod_AuthLogout, 
	TaskOrMethod_AuthChecktoken, 
	TaskOrMethod_AuthGetbooks,
	TaskOrMethod_AuthGetclassesbymember,
	TaskOrMethod_AuthGetgroupsbymember,
	TaskOrMethod_AuthGetmembersbyclassgroup,
	TaskOrMethod_AuthGetteachersbymember,
	
	//------------电子书资源
	TaskOrMethod_EbookGetresources,
	TaskOrMethod_EbookGetTeachResources,
	TaskOrMethod_EbookShareresource,
	TaskOrMethod_EbookShareTeachResource,
	TaskOrMethod_EbookResourceReport_usage,
	TaskOrMethod_EbookResourceRemove, //取下架资源
	TaskOrMethod_EbookGetresourceShared,
	TaskOrMethod_EbookGetTeachResourcesShared,
	
	//-----------系统更新
	TaskOrMethod_ProductGetnetworkstatus,
	TaskOrMethod_EbookGetpaneltotalnumber,
	TaskOrMethod_ProductGetsystemversion,
	TaskOrMethod_ProductGetsystemmessage,
	TaskOrMethod_ProductGetsystemmessageVersion,
	TaskOrMethod_EbookGetactivitystatus,
	
	
	//-----------视频相关
	FlipClassroom_UserUpdate,
	FlipClassroom_VideoDefault_list,
	FlipClassroom_VideoDraft_list,
	FlipClassroom_VideoFinish_list,
	FlipClassroom_VideoShare_list,

	
	FlipClassroom_VideoCreate,
	FlipClassroom_VideoCopy,
	FlipClassroom_VideoDelete,
	FlipClassroom_VideoShare,
	FlipClassroom_VideoShare_report,
	FlipClassroom_VideoLike,
	
	
	FlipClassroom_VideoEx_list,
	FlipClassroom_VideoEx_add,	
	FlipClassroom_VideoVideo_download,
	FlipClassroom_VideoVideo_read,	
	FlipClassroom_Uploadfile,
	FlipClassroom_VideoGetvideobytitle,
	FlipClassroom_VideoVideo_has_ex,
	

	FlipClassroom_UserSetroom,
	FlipClassroom_UserGetroom,
	FlipClassroom_UserSetRoomOwner,
	
	//-----------教学资源(侧栏)
	TASK_GET_Ebook_Res_PageInfo,
	TASK_GET_ResCheck,
}
