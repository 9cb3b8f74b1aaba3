package com.galmevia.view.data;

/**
 * Kind of note, passed to the OnChangeListener load and save callbacks.
 */
public enum NoteType
{
	NoteType_Paint,//笔记  点
	NoteType_Notes,//批注 （批注上的小方块）
	NoteType_Tape,//胶带(全页)
	NoteType_WhiteBoard,//白板(笔记批注)
	NoteType_EditText,//编辑文本
	NoteType_WhiteBoardText,//白板(文字部分)
	NoteType_WhiteBoardPaint,//白板(画笔)
}
