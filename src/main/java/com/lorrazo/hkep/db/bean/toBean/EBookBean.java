/*
 * Describes one e-book: code, names, series, type, language, file URL and size, covers, author,
 * publication, authorization code, grades, subject and publisher. The ebooks list is typed with
 * this same class, so one instance can also act as a wrapper for many books. The zh/en subject and
 * type names use the nested NameZY subclass.
 */
package com.lorrazo.hkep.db.bean.toBean;

import java.util.ArrayList;

/**
 * 书相关信息实体类
 */
public class EBookBean {
	public String editor;
	public ArrayList<EBookBean> ebooks;  //搜索多本中用于存储多本书实体
	
	public String getEditor() {
		return editor;
	}

	public void setEditor(String editor) {
		this.editor = editor;
	}

	/**
	 * getBooks/setBooks and getEbooks/setEbooks read and write the same ebooks field, so either
	 * pair sees the other's changes.
	 */
	public ArrayList<EBookBean> getBooks() {
		return ebooks;
	}

	public void setBooks(ArrayList<EBookBean> ebooks) {
		this.ebooks = ebooks;
	}

	public String ebookcode;
	public String getEbookcode() {
		return ebookcode;
	}

	public void setEbookcode(String ebookcode) {
		this.ebookcode = ebookcode;
	}

	public String ebookupdatetime;

	public String getEbookupdatetime() {
		return ebookupdatetime;
	}

	public void setEbookupdatetime(String ebookupdatetime) {
		this.ebookupdatetime = ebookupdatetime;
	}

	/**
	 * A primitive long, so it reads 0 when never set rather than null.
	 */
	public long ebookfilesize;

	public long getEbookfilesize() {
		return ebookfilesize;
	}

	public void setEbookfilesize(long ebookfilesize) {
		this.ebookfilesize = ebookfilesize;
	}

	public String ebooktypecode;

	public String getEbooktypecode() {
		return ebooktypecode;
	}

	public void setEbooktypecode(String ebooktypecode) {
		this.ebooktypecode = ebooktypecode;
	}

	public ArrayList<EBookBean> getEbooks() {
		return ebooks;
	}

	public void setEbooks(ArrayList<EBookBean> ebooks) {
		this.ebooks = ebooks;
	}

	public String ebooklanguage;

	public String getEbooklanguage() {
		return ebooklanguage;
	}

	public void setEbooklanguage(String ebooklanguage) {
		this.ebooklanguage = ebooklanguage;
	}

	public String ebookupdatemessage;

	public String getEbookupdatemessage() {
		return ebookupdatemessage;
	}

	public void setEbookupdatemessage(String ebookupdatemessage) {
		this.ebookupdatemessage = ebookupdatemessage;
	}

	public String ebookfileurl;

	public String getEbookfileurl() {
		return ebookfileurl;
	}

	public void setEbookfileurl(String ebookfileurl) {
		this.ebookfileurl = ebookfileurl;
	}

	public String ebookauthcode;

	public String getEbookauthcode() {
		return ebookauthcode;
	}

	public void setEbookauthcode(String ebookauthcode) {
		this.ebookauthcode = ebookauthcode;
	}

	public String ebookmodulename;
	public String getEbookmodulename() {
		return ebookmodulename;
	}

	public void setEbookmodulename(String ebookmodulename) {
		this.ebookmodulename = ebookmodulename;
	}

	public String author;

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}
	public String publication;
	
	public String getPublication() {
		return publication;
	}

	public void setPublication(String publication) {
		this.publication = publication;
	}

	public String ebookcoverurl;

	public String getEbookcoverurl() {
		return ebookcoverurl;
	}

	public void setEbookcoverurl(String ebookcoverurl) {
		this.ebookcoverurl = ebookcoverurl;
	}

	public String ebookcover2url;

	public String getEbookcover2url() {
		return ebookcover2url;
	}

	public void setEbookcover2url(String ebookcover2url) {
		this.ebookcover2url = ebookcover2url;
	}
	
	public String ebookusedgradescode;
	
	public String getEbookusedgradescode() {
		return ebookusedgradescode;
	}

	public void setEbookusedgradescode(String ebookusedgradescode) {
		this.ebookusedgradescode = ebookusedgradescode;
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
	
	public String subjectcode;

	public String getSubjectcode() {
		return subjectcode;
	}

	public void setSubjectcode(String subjectcode) {
		this.subjectcode = subjectcode;
	}
	
	/**
	 * Only the fields of this inner Publisher are shown; it has no accessors and is a different
	 * type from EBookUnit.Publisher even though the field names match.
	 */
	public Publisher publisher;
	
	public class Publisher{
		public String publisherid;
		public String publisherenname;
		public String publishernamesmalllogo;
		public String publishernamebiglogo;
		public String publishercnname;
	}

	public Publisher getPublisher() {
		return publisher;
	}

	public void setPublisher(Publisher publisher) {
		this.publisher = publisher;
	}
	
	/**
	 * Paired zh and en text: the top-level NameZY (also used for member names) under this name.
	 */
	public static class NameZY extends com.lorrazo.hkep.db.bean.toBean.NameZY{
	}

	/**
	 * Typed with the nested NameZY, a subclass of the top-level one, so a plain top-level NameZY
	 * instance cannot be assigned here without a cast.
	 */
	public NameZY subjectname;

	public NameZY getSubjectname() {
		return subjectname;
	}

	public void setSubjectname(NameZY subjectname) {
		this.subjectname = subjectname;
	}

	public NameZY ebooktypename;

	public NameZY getEbooktypename() {
		return ebooktypename;
	}

	public void setEbooktypename(NameZY ebooktypename) {
		this.ebooktypename = ebooktypename;
	}
	
}
