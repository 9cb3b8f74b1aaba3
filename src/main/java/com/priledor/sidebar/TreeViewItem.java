/*
 * Wraps one catalog JSON node. id, title and page are read from the node on each call, while the
 * parent, level, expanded flag and child flag are kept beside it; level and expanded can be
 * changed as the tree is reshaped.
 */
package com.priledor.sidebar;

import org.json.JSONObject;

/**
 * One row of the catalog tree: a catalog node ("id", "title", "page") with its place in the
 * tree. The level sets the indent; expanded and hasChild set the row's icon. hasParent is implied
 * by the parent id and not kept.
 */
public class TreeViewItem {
	private JSONObject mNode;
	private boolean mhasChild;
	private String mParent;
	private int mLevel;
	private boolean mExpanded;

	public TreeViewItem(JSONObject node, boolean hasParent, boolean hasChild, String parent, int level, boolean expanded) {
		// The node is kept by reference, so later edits to the JSONObject show up in the getters.
		mNode = node;
		mhasChild = hasChild;
		mParent = parent;
		mLevel = level;
		mExpanded = expanded;
	}

	public String getId() {
		// optString returns "" when the key is missing, so a node without "id" gives an empty id,
		// never null.
		return mNode.optString("id");
	}

	public String getOutlineTitle() {
		return mNode.optString("title");
	}

	/** The page name as text; a number in the JSON comes back as, for example, "12.0". */
	public String getPage() {
		return mNode.optString("page");
	}

	/** Id of the parent node, "0" for a top-level node. */
	public String getParent() {
		return mParent;
	}

	public boolean isMhasChild() {
		return mhasChild;
	}

	public int getLevel() {
		return mLevel;
	}

	public void setLevel(int level) {
		mLevel = level;
	}

	public boolean isExpanded() {
		return mExpanded;
	}

	public void setExpanded(boolean expanded) {
		mExpanded = expanded;
	}
}
