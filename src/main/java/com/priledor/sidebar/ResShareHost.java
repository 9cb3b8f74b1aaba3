/*
 * Methods a share screen implements so that StudentClassGroupFragment and StudentSelectFragment
 * can call back into it.
 */
package com.priledor.sidebar;

/**
 * The share screen that hosts StudentClassGroupFragment and StudentSelectFragment:
 * ResShareActivity, and the older share/ResTeachShareActivity.
 */
public interface ResShareHost {
	void setStudentBarTitle(String className);

	void turnSelectFragment(String className, int indepath);

	void turnClassGroupFragment();
}
