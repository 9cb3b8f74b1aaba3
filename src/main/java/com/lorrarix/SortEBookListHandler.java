/*
 * Returns a sorted copy of a list of EBookBean objects, ordered by one chosen field, ascending or,
 * when flag is true, descending. The field can be picked by a view ID from R.id, which is the path
 * getSortEBookList takes, or by a field-name string in the second sortJSONArray. Text fields are
 * compared with String.compareTo and file size by numeric difference. getInstance lazily creates
 * and reuses one shared instance.
 */
package com.lorrarix;

import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SortEBookListHandler {
	
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	static SortEBookListHandler mSortEBookListHandler ;
	
	public static SortEBookListHandler getInstance() {
		if (mSortEBookListHandler == null) {
			mSortEBookListHandler = new SortEBookListHandler();
		}
		return mSortEBookListHandler;
	}
	
	//按所选字段正排或反排，id为-1时不排序
	public ArrayList<EBookBean> getSortEBookList(ArrayList<EBookBean> dataList,int id,boolean flag) {
		
		// A null or empty input yields a new empty list.
		if(dataList==null||dataList.size()==0){
		return new ArrayList<EBookBean>();
		}
		
		if(id == -1) {
			// With an id of -1 the caller's own list object is returned unsorted, not a copy.
			return dataList;
		}
		
		return sortJSONArray(dataList, id, flag);
	}

	public ArrayList<EBookBean> sortJSONArray(ArrayList<EBookBean> dataList,
			final int id, final boolean flag) {

		if(dataList==null||dataList.size()==0){
			return new ArrayList<EBookBean>();
			}
		
		// Sorting happens on a copy, so the input list keeps its order; the elements themselves
		// are the same objects.
		ArrayList<EBookBean> list = new ArrayList<EBookBean>();

		for (int i = 0; i < dataList.size(); i++) {
			EBookBean jsonValues = dataList.get(i);
			list.add(jsonValues);
		}

		// 第一个参数是要排序的list，第二个是Comparator，自己编写内部类就OK
		Collections.sort(list, new Comparator<EBookBean>() {
			public int compare(EBookBean a, EBookBean b) {
				String valA = "";
				String valB = "";
				// An unmatched id leaves both strings "", so compare returns 0 for every pair;
				// Collections.sort is stable, so the original order is kept.
				switch (id) {
				case R.id.rl_book:
					valA = a.ebookname;
					valB = b.ebookname;
					break;
					
				case R.id.rl_series:
					valA = a.ebookseriesname;
					valB = b.ebookseriesname;
					break;
					
				case R.id.rl_publisher:
					valA = a.publisher.publisherenname;
					valB = b.publisher.publisherenname;
					break;
					
				case R.id.rl_unit:
					valA = a.ebookmodulename;
					valB = b.ebookmodulename;
					break;
					
				case R.id.rl_size:
					if (flag) {
						// The size difference is cast to int; for sizes 300 and 100 with flag
						// false this returns 200, which places the larger book after the smaller,
						// while flag true negates the result and places it first.
						return (int) ((b.ebookfilesize - a.ebookfilesize));
					}
					
					return (int) ((a.ebookfilesize - b.ebookfilesize));

				case R.id.rl_time:
					valA = a.ebookupdatetime;
					valB = b.ebookupdatetime;
					break;
					
				default:
					break;
				}

				// Descending order comes from swapping the operands; for "Art" and "Bio",
				// ascending puts "Art" first and descending puts "Bio" first.
				if (flag) {
					return valB.compareTo(valA);
				}

				return valA.compareTo(valB);
			}
		});

		// The result is another new list copied from the sorted copy.
		return new ArrayList<EBookBean>(list);
	}
	
	public ArrayList<EBookBean> sortJSONArray(ArrayList<EBookBean> dataList,
			final String id, final boolean flag) {
		
		if(dataList==null||dataList.size()==0){
			return new ArrayList<EBookBean>();
			}

		ArrayList<EBookBean> list = new ArrayList<EBookBean>();

		for (int i = 0; i < dataList.size(); i++) {
			EBookBean jsonValues = dataList.get(i);
			list.add(jsonValues);
		}

		// 第一个参数是要排序的list，第二个是Comparator，自己编写内部类就OK
		Collections.sort(list, new Comparator<EBookBean>() {
			public int compare(EBookBean a, EBookBean b) {
				String valA = "";
				String valB = "";
				// The case labels are bean field names, so callers name a field directly instead
				// of passing a view ID.
				switch (id) {
				case "ebookname":
					valA = a.ebookname;
					valB = b.ebookname;
					break;
					
				case "ebookseriesname":
					valA = a.ebookseriesname;
					valB = b.ebookseriesname;
					break;
					
				case "publisherenname":
					valA = a.publisher.publisherenname;
					valB = b.publisher.publisherenname;
					break;
					
				case "ebookmodulename":
					valA = a.ebookmodulename;
					valB = b.ebookmodulename;
					break;
					
				case "ebookfilesize":
					// Same size ordering as the id-based version: the difference of the two sizes,
					// negated when flag is true.
					if (flag) {
						return (int) ((b.ebookfilesize - a.ebookfilesize));
					}
					
					return (int) ((a.ebookfilesize - b.ebookfilesize));

				case "ebookupdatetime":
					valA = a.ebookupdatetime;
					valB = b.ebookupdatetime;
					break;
					
				default:
					break;
				}

				if (flag) {
					return valB.compareTo(valA);
				}

				return valA.compareTo(valB);
			}
		});

		return new ArrayList<EBookBean>(list);
	}
	

}
