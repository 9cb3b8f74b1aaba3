/*
 * Public-field record of one search result, with no behavior.
 */
package com.galmevia.view.data;

public class SearchItem {
	public int index;
	public String content;
	public String pageName;
	public String pageNum;
	public int page;
}
