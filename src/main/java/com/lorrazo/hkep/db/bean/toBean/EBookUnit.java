/*
 * Describes one book-bag entry: a subject and its series, name and type, the zh/en subject and
 * type names, the publisher and the list of EBookBean books in it. The nested name and publisher
 * classes are private to this bean and do not share a type with EBookBean's NameZY or Publisher,
 * so values cannot be passed between the two beans directly.
 */
package com.lorrazo.hkep.db.bean.toBean;

import java.util.ArrayList;

/**
 * 书包数据实体类
 */
public class EBookUnit {
	
	/**
	 * A view height for this entry; nothing in this class computes it, so it stays 0 until a
	 * caller sets it.
	 */
	public int itemHeight;
	public int getItemHeight() {
		return itemHeight;
	}

	public void setItemHeight(int itemHeight) {
		this.itemHeight = itemHeight;
	}

	public String subjectcode;
	public String getSubjectcode() {
		return subjectcode;
	}

	public void setSubjectcode(String subjectcode) {
		this.subjectcode = subjectcode;
	}
	
	public String ebookseriesname;

	public String getEbookseriesname() {
		return ebookseriesname;
	}

	public void setEbookseriesname(String ebookseriesname) {
		this.ebookseriesname = ebookseriesname;
	}

	public String ebookname;

	public String getEbookname() {
		return ebookname;
	}

	public void setEbookname(String ebookname) {
		this.ebookname = ebookname;
	}

	public String ebooktypecode;

	public String getEbooktypecode() {
		return ebooktypecode;
	}

	public void setEbooktypecode(String ebooktypecode) {
		this.ebooktypecode = ebooktypecode;
	}
	
	/**
	 * Subjectname and Ebooktypename have the same zh and en fields but are separate inner types,
	 * so neither can be assigned to the other's field.
	 */
	public class Subjectname{
		public String zh;
		public String en;
	}
	
	public Subjectname subjectname;
	
	public Subjectname getSubjectname() {
		return subjectname;
	}

	public void setSubjectname(Subjectname subjectname) {
		this.subjectname = subjectname;
	}
	
	public class Ebooktypename{
		public String zh;
		public String en;
	}
	
	public Ebooktypename ebooktypename;

	public Ebooktypename getEbooktypename() {
		return ebooktypename;
	}

	public void setEbooktypename(Ebooktypename ebooktypename) {
		this.ebooktypename = ebooktypename;
	}
	
	public class Publisher{
		public String publisherid;
		public String publisherenname;
		public String publishernamesmalllogo;
		public String publishernamebiglogo;
		public String publishercnname;
	}
	
	public Publisher publisher;

	public Publisher getPublisher() {
		return publisher;
	}

	public void setPublisher(Publisher publisher) {
		this.publisher = publisher;
	}
	
	/**
	 * Books in this bag, each a full EBookBean; null until set.
	 */
	public ArrayList<EBookBean> ebooks;
	
	public ArrayList<EBookBean> getEbooks() {
		return ebooks;
	}

	public void setEbooks(ArrayList<EBookBean> ebooks) {
		this.ebooks = ebooks;
	}
	
}
