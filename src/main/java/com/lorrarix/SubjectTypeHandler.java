/*
 * Builds, from a list of e-books, ordered lists of distinct subject codes and type codes, plus
 * maps from each code to the name pair of the first book that carried it. Each list and map starts
 * with an "All" entry, and "All" maps to null. One shared instance holds these between calls, and
 * the getters fall back to a lone "All" entry when nothing has been built. The saved subject and
 * type codes are read from SharedPreferencesHandler and turned into display labels through the
 * maps and the current language. Two further methods narrow a list by subject and type code, or by
 * a keyword search.
 */
package com.lorrarix;

import android.content.Context;

import com.model.Defines;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;
import com.lorrazo.hkep.db.bean.toBean.EBookBean.NameZY;
import com.lorrazo.hkep.db.bean.toBean.EBookBean.Publisher;

import java.util.ArrayList;
import java.util.HashMap;

public class SubjectTypeHandler {

	public String TAG = "SubjectTypeHandler";
	public boolean ISLOG = true;

	/**
	 * Codes in order of first appearance, with "All" always at index 0 after a build.
	 */
	ArrayList<String> mSubjectCodeList;
	ArrayList<String> mTypeCodeList;

	/**
	 * Because "All" maps to null, a lookup of "All" looks the same as a lookup of an unknown code,
	 * so callers test for "All" before looking up.
	 */
	HashMap<String, NameZY> mSubjectMap;
	HashMap<String, NameZY> mTypeMap;

	static SubjectTypeHandler mSubjectTypeHandler;

	/**
	 * Created on the first call; every later call returns the same object, so lists built by one
	 * caller are seen by all callers.
	 */
	public static SubjectTypeHandler getInstance() {
		if (mSubjectTypeHandler == null) {
			mSubjectTypeHandler = new SubjectTypeHandler();
		}
		return mSubjectTypeHandler;
	}

	/**
	 * An empty or null list returns early and keeps the previous contents. For books with subjects
	 * [M, E, M], the subject list becomes [All, M, E], and M maps to the first book's subjectname.
	 */
	public void getSubjectTypeMode(Context context, ArrayList<EBookBean> ebookList) {
		if (ebookList == null || ebookList.size() == 0)
			return;

		// The old objects are emptied before new ones replace them, so a caller still holding a
		// list from an earlier getter call now sees it empty rather than filled with the new data.
		if (mSubjectCodeList != null)
			mSubjectCodeList.clear();
		if (mTypeCodeList != null)
			mTypeCodeList.clear();
		if (mSubjectMap != null)
			mSubjectMap.clear();
		if (mTypeMap != null)
			mTypeMap.clear();

		mSubjectCodeList = new ArrayList<String>();
		mTypeCodeList = new ArrayList<String>();

		mSubjectMap = new HashMap<String, EBookBean.NameZY>();
		mTypeMap = new HashMap<String, EBookBean.NameZY>();

		mSubjectCodeList.add("All");
		mSubjectMap.put("All", null);
		mTypeCodeList.add("All");
		mTypeMap.put("All", null);

		for (int i = 0; i < ebookList.size(); i++) {
			EBookBean subTypeBean = ebookList.get(i);
			String subjectcode = subTypeBean.subjectcode;
			String ebooktypecode = subTypeBean.ebooktypecode;
			if (!mSubjectCodeList.contains(subjectcode)) {
				mSubjectCodeList.add(subjectcode);
			}
			if (!mSubjectMap.containsKey(subjectcode)) {
				mSubjectMap.put(subjectcode, subTypeBean.subjectname);
			}
			if (!mTypeCodeList.contains(ebooktypecode)) {
				mTypeCodeList.add(ebooktypecode);
			}
			if (!mTypeMap.containsKey(ebooktypecode)) {
				mTypeMap.put(ebooktypecode, subTypeBean.ebooktypename);
			}
		}
	}

	/**
	 * When nothing has been built yet, or the list is empty, a new list holding only "All" is
	 * stored and returned.
	 */
	public ArrayList<String> getSubjectCodeList() {
		if (mSubjectCodeList == null || mSubjectCodeList.size() == 0) {
			mSubjectCodeList = new ArrayList<String>();
			mSubjectCodeList.add("All");
		}

		return mSubjectCodeList;
	}

	public ArrayList<String> getTypeCodeList() {
		if (mTypeCodeList == null || mTypeCodeList.size() == 0) {
			mTypeCodeList = new ArrayList<String>();
			mTypeCodeList.add("All");
		}
		return mTypeCodeList;
	}

	public HashMap<String, NameZY> getSubjectMap() {
		if (mSubjectMap == null || mSubjectMap.size() == 0) {
			mSubjectMap = new HashMap<String, NameZY>();
			mSubjectMap.put("All", null);
		}

		return mSubjectMap;

	}

	public HashMap<String, NameZY> getTypeMap() {
		if (mTypeMap == null || mTypeMap.size() == 0) {
			mTypeMap = new HashMap<String, NameZY>();
			mTypeMap.put("All", null);
		}
		return mTypeMap;
	}

	public String getSubjectSaveCode(Context context) {
		return SharedPreferencesHandler.getHomeSubjectCode(context);
	}

	public String getTypeSaveCode(Context context) {
		return SharedPreferencesHandler.getHomeTypeCode(context);
	}

	/**
	 * Saved code "all" (any case) or a code missing from the map gives the filter_subject resource
	 * string. A known code gives its zh or en name, depending on Defines.isLanguageZh. The saved
	 * code is dereferenced, so it must not be null.
	 */
	public String getSubjectSaveSort(Context context) {
		String code = getSubjectSaveCode(context);
		if (code.equalsIgnoreCase("All")) {
			return context.getResources().getString(R.string.filter_subject);
		}
		NameZY name = getSubjectMap().get(code);
		if (name == null) {
			return context.getResources().getString(R.string.filter_subject);
		}
		String sort = "";
		if (Defines.isLanguageZh(context)) {
			sort = name.zh;
		} else {
			sort = name.en;
		}
		return sort;

	}

	/**
	 * Same lookup as getSubjectSaveSort, using the type map and the filter_type fallback string.
	 */
	public String getTypeSaveSort(Context context) {
		String code = getTypeSaveCode(context);
		if (code.equalsIgnoreCase("All")) {
			return context.getResources().getString(R.string.filter_type);
		}
		NameZY name = getTypeMap().get(code);
		if (name == null) {
			return context.getResources().getString(R.string.filter_type);
		}
		String sort = "";
		if (Defines.isLanguageZh(context)) {
			sort = name.zh;
		} else {
			sort = name.en;
		}
		return sort;
	}

	/**
	 * Returns null for an empty input and the input list itself when both codes are "All".
	 * Otherwise it filters by subject and then by type, ignoring case. For example, subject "M"
	 * with type "All" keeps only the books whose subjectcode is "m" or "M".
	 */
	public ArrayList<EBookBean> subTypeEBookList(ArrayList<EBookBean> secondList, String subjectcode, String typecode) {
		if (secondList == null || secondList.size() == 0)
			return null;
		if (subjectcode.equalsIgnoreCase("All") && typecode.equalsIgnoreCase("All")) {
			return secondList;
		}

		ArrayList<EBookBean> tempList = new ArrayList<EBookBean>();
		ArrayList<EBookBean> typeList = new ArrayList<EBookBean>();
		if (!subjectcode.equalsIgnoreCase("All")) {
			for (int i = 0; i < secondList.size(); i++) {
				EBookBean tempBean = secondList.get(i);
				if (tempBean == null) {
					continue;
				}
				if (subjectcode.equalsIgnoreCase(tempBean.subjectcode)) {
					tempList.add(tempBean);
				}
			}
		} else {
			// Here tempList is the input list itself, but the type pass writes into typeList, so
			// the input is never modified.
			tempList = secondList;
		}

		if (!typecode.equalsIgnoreCase("All")) {
			for (int i = 0; i < tempList.size(); i++) {
				EBookBean tempBean = tempList.get(i);
				if (tempBean == null) {
					continue;
				}
				if (typecode.equalsIgnoreCase(tempBean.ebooktypecode)) {
					typeList.add(tempBean);
				}
			}
			tempList = typeList;
		}
		return tempList;
	}

	/**
	 * An empty keyword returns the input unchanged. Otherwise the checks run in order: series
	 * name, book name, publisher name in the current language, then module entries. The first
	 * match adds the original bean and skips the remaining checks.
	 */
	public ArrayList<EBookBean> filterEbookList(Context context, ArrayList<EBookBean> secondList, String keyword) {
		if (Utils.isTextEmpty(keyword))
			return secondList;

		ArrayList<EBookBean> tempList = new ArrayList<EBookBean>();
		String valueStr = "";
		boolean isEbook = false;
		for (int i = 0; i < secondList.size(); i++) {
			EBookBean tempBean = secondList.get(i);
			if (tempBean == null) {
				continue;
			}

			valueStr = tempBean.ebookseriesname;

			if (valueStr.toLowerCase().contains(keyword)) {
				tempList.add(tempBean);
				continue;
			}

			valueStr = tempBean.ebookname;
			if (valueStr.toLowerCase().contains(keyword)) {
				tempList.add(tempBean);
				continue;
			}

			// Module, author and editor matches are only searched for books with a publisher
			if (tempBean.publisher != null) {
				Publisher publisher = tempBean.publisher;
				if (Defines.isLanguageZh(context)) {
					valueStr = publisher.publishercnname;
				} else {
					valueStr = publisher.publisherenname;
				}
				if (!Utils.isTextEmpty(valueStr) && valueStr.toLowerCase().contains(keyword)) {
					tempList.add(tempBean);
					continue;
				}

				ArrayList<EBookBean> ebooks = tempBean.ebooks;
				if (ebooks == null || ebooks.size() == 0)
					continue;
				// Collects only the modules whose module name, author or editor contains the
				// keyword.
				ArrayList<EBookBean> tempEbooks = new ArrayList<EBookBean>();
				for (int j = 0; j < ebooks.size(); j++) {
					EBookBean tempEbo = ebooks.get(j);
					if (tempEbo == null)
						continue;
					// Reset for each module so that one match does not carry over to the next
					// module.
					isEbook = false;
					if (tempEbo.ebookmodulename.toLowerCase().contains(keyword)) {
						isEbook = true;
					} else if (tempEbo.author.toLowerCase().contains(keyword)) {
						isEbook = true;
					} else if (tempEbo.editor.toLowerCase().contains(keyword)) {
						isEbook = true;
					}

					if (isEbook) {
						tempEbooks.add(tempEbo);
					}
				}
				// Builds a new bean that holds only the matching modules and copies five fields,
				// leaving the rest at their defaults; the original bean and its module list are
				// not touched.
				if (tempEbooks.size() != 0) {
					EBookBean tempBean2 = new EBookBean();
					try {
						tempBean2.ebookseriesname = tempBean.ebookseriesname;
						tempBean2.ebookname = tempBean.ebookname;
						tempBean2.subjectcode = tempBean.subjectcode;
						tempBean2.publisher = tempBean.publisher;
						tempBean2.ebooks = tempEbooks;
					} catch (Exception e) {
						e.printStackTrace();
					}
					tempList.add(tempBean2);
				}
			}
		}
		return tempList;
	}
}
