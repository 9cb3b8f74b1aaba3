/*
 * Keeps one record per book code and page, holding a change flag and one flag for each kind of
 * annotation. The toolbox DAOs report edits through RecordsKeepingDao.updateChange, and
 * ToolbxBaseDao also uses COLUMNNAME_EBOOKCODE to filter other tables. Every mapped field has
 * useGetSet, so ORMLite reads and writes it through the getters and setters shown.
 */
package com.lorrazo.hkep.db.bean;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "recordskeeping")
public class RecordsKeepingBean extends BaseBean {
	public static final String COLUMNNAME_EBOOKCODE = "ebookcode";
	public static final String COLUMNNAME_PAGE = "page";
	public static final String COLUMNNAME_CHANGE = "change";
	public static final String COLUMNNAME_PAINTEMPTY = "paintEmpty";
	public static final String COLUMNNAME_NOTEEMPTY= "noteEmpty";
	public static final String COLUMNNAME_TAPEEMPTY= "tapeEmpty";
	public static final String COLUMNNAME_WHITEBOARDEMPTY= "whiteboardEmpty";
	public static final String COLUMNNAME_WHITEBOARDTEXTEMPTY= "whiteboardTextEmpty";
	
	@DatabaseField(columnName = COLUMNNAME_EBOOKCODE, dataType = DataType.STRING,useGetSet = true)
	public String ebookcode;
	@DatabaseField(columnName = COLUMNNAME_PAGE,dataType=DataType.INTEGER,useGetSet = true)
	public int page;
	/**
	 * defaultValue "1" applies to the column in the database. A Java object built with the
	 * no-argument constructor still starts with 0 in each of these int fields.
	 */
	@DatabaseField(columnName = COLUMNNAME_CHANGE,dataType=DataType.INTEGER,defaultValue = "1",useGetSet = true)
	public int change;	//是否需要上传
	@DatabaseField(columnName = COLUMNNAME_PAINTEMPTY, dataType = DataType.INTEGER,defaultValue="1",useGetSet = true)
	public int paintEmpty;
	@DatabaseField(columnName = COLUMNNAME_NOTEEMPTY, dataType = DataType.INTEGER,defaultValue="1",useGetSet = true)
	public int noteEmpty;
	@DatabaseField(columnName = COLUMNNAME_TAPEEMPTY, dataType = DataType.INTEGER,defaultValue="1",useGetSet = true)
	public int tapeEmpty;
	@DatabaseField(columnName = COLUMNNAME_WHITEBOARDEMPTY, dataType = DataType.INTEGER,defaultValue="1",useGetSet = true)
	public int whiteboardEmpty;
	@DatabaseField(columnName = COLUMNNAME_WHITEBOARDTEXTEMPTY, dataType = DataType.INTEGER,defaultValue="1",useGetSet = true)
	public int whiteboardTextEmpty;
	
	
	/**
	 * Left empty so ORMLite can build instances when it loads rows.
	 */
	public RecordsKeepingBean(){
		
	}
	
	/**
	 * Sets every flag explicitly and does not rely on column defaults.
	 */
	public RecordsKeepingBean(String ebookcode,int page,int change,int paintEmpty,int noteEmpty,
			int tapeEmpty, int whiteboardEmpty,int whiteboardTextEmpty){
		this.ebookcode=ebookcode;
		this.page=page;
		this.change=change;
		this.paintEmpty=paintEmpty;
		this.noteEmpty=noteEmpty;
		this.tapeEmpty=tapeEmpty;
		this.whiteboardEmpty=whiteboardEmpty;
		this.whiteboardTextEmpty=whiteboardTextEmpty;
	}
	
	/**
	 * Leaves all five empty flags at the Java default of 0.
	 */
	public RecordsKeepingBean(String ebookcode,int page,int change){
		this.ebookcode=ebookcode;
		this.page=page;
		this.change=change;
	}
	
	public int getPaintEmpty() {
		return paintEmpty;
	}

	public void setPaintEmpty(int paintEmpty) {
		this.paintEmpty = paintEmpty;
	}

	public int getNoteEmpty() {
		return noteEmpty;
	}

	public void setNoteEmpty(int noteEmpty) {
		this.noteEmpty = noteEmpty;
	}

	public int getTapeEmpty() {
		return tapeEmpty;
	}

	public void setTapeEmpty(int tapeEmpty) {
		this.tapeEmpty = tapeEmpty;
	}

	public int getWhiteboardEmpty() {
		return whiteboardEmpty;
	}

	public void setWhiteboardEmpty(int whiteboardEmpty) {
		this.whiteboardEmpty = whiteboardEmpty;
	}

	public int getWhiteboardTextEmpty() {
		return whiteboardTextEmpty;
	}

	public void setWhiteboardTextEmpty(int whiteboardTextEmpty) {
		this.whiteboardTextEmpty = whiteboardTextEmpty;
	}

	public int getChange() {
		return change;
	}

	/**
	 * The parameter name differs from the field name, so the plain assignment needs no
	 * this-shadowing.
	 */
	public void setChange(int changeState) {
		this.change = changeState;
	}

	public String getEbookcode() {
		return ebookcode;
	}

	public void setEbookcode(String ebookcode) {
		this.ebookcode = ebookcode;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

}
