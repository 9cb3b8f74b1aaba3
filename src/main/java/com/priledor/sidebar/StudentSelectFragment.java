/*
 * Shows the students of one class or group for selection, loading them from the server into a
 * ViewMemberSelect. onCreate builds the view and sends the first members request using mUnitcode
 * and mUnittype, and taskFinished turns the reply into a MemberBean and hands its students to the
 * view. setParentData picks the unit. Once onCreate has run, it also clears the list and sends a
 * new request. Before that, it only stores the values that onCreate's request will use.
 */
package com.priledor.sidebar;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.model.DataLoader;
import com.model.TaskType;
import com.util.AppUtil;
import com.util.Utils;
import com.lorrazo.hkep.BaseFragment;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.response.AuthGetMembersByClassGroup;
import com.lorrazo.hkep.db.bean.response.BaseResponse;
import com.lorrazo.hkep.db.bean.toBean.MemberBean;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class StudentSelectFragment extends BaseFragment
{
  
  ViewMemberSelect mViewMemberSelect;
  
  String mUnitcode;
  String mUnittype;
  public ArrayList<MemberBean.StudentBean> students;
  ArrayList<String>                  mClassFilterList               = null;
  HashMap<String, JSONArray>         mClassFilterMap                = new HashMap<String, JSONArray>();
  /**
   * Starts at 10011, the share type that setParentData maps to a "class" unit.
   */
  int mShareStudentType = 10011;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // From here on, setParentData reloads the list itself instead of leaving the request to
    // onCreate.
    mIsFirstOpen = false;
    mMainLayout = (ViewGroup) ViewGroup.inflate(mActivity, R.layout.fragment_member_select, null);
    mViewMemberSelect = (ViewMemberSelect) mMainLayout.findViewById(R.id.view_memberselect);
    // Matches the call in setParentData's reload, so the first load and later reloads set up the
    // view the same way.
    mViewMemberSelect.setMemberType(10013, mShareStudentType);
    mViewMemberSelect.setParent(this);
    mViewMemberSelect.setOnTurnClassGroupListener(new View.OnClickListener() {

      @Override
      public void onClick(View v)
      {
        // Clears the current picks and title before the host goes back to the class-group list.
        // The cast throws ClassCastException if the activity does not implement ResShareHost.
        mViewMemberSelect.clearSelect();
        // return ClassGroupList Fragment
        ((ResShareHost) mActivity).setStudentBarTitle("");
        ((ResShareHost) mActivity).turnClassGroupFragment();
      }
    });
    mViewMemberSelect.setOnClassFilterItemListener(new ViewMemberSelect.OnClassFilterListener() {

      @Override
      public void onClick(String f)
      {
        if(Utils.isTextEmpty(f))
        {
          return;
        }
      }
    });
    // request data
    DataLoader.getInstance().startTaskForResult(
        TaskType.TaskOrMethod_AuthGetmembersbyclassgroup,
        AuthGetMembersByClassGroup.url,
        AuthGetMembersByClassGroup.class,
        DataLoader.getInstance().getAuthGetmembersbyclassgroupParams(mUnitcode, mUnittype), this);

  }

  /**
   * Returns null until onCreate has created the selection view.
   */
  public String getSelectMembers()
  {
    if (mViewMemberSelect == null)
    {
      return null;
    }
    return mViewMemberSelect.getSelectMembers();
  }
  /**
   * The field starts true and onCreate sets it to false, so it tells setParentData whether
   * onCreate has run yet.
   */
  boolean mIsFirstOpen = true;
  public void setParentData(String unitcode,int sharetype)
  {
    mShareStudentType = sharetype;
    // Example: ("X", 10012) gives unit "X" of type "group". Any other type changes only
    // mShareStudentType and keeps the previous unit.
    switch (sharetype)
    {
      case 10011:
        mUnitcode = unitcode;
        mUnittype = "class";
        break;

      case 10012:
        mUnitcode = unitcode;
        mUnittype = "group";
        break;

      default:
        break;
    }
    // Before onCreate the view does not exist yet, and onCreate's own request will read the new
    // unit.
    if(!mIsFirstOpen)
    {
      if(mViewMemberSelect!=null)
      {
        mViewMemberSelect.setMemberType(10013, mShareStudentType);
        // Empties the list so members of the previous unit are not shown while the new request
        // runs.
        mViewMemberSelect.setMemberList(null);
        mViewMemberSelect.resetChangeType();
        DataLoader.getInstance().startTaskForResult(
            TaskType.TaskOrMethod_AuthGetmembersbyclassgroup,
            AuthGetMembersByClassGroup.url,
            AuthGetMembersByClassGroup.class,
            DataLoader.getInstance().getAuthGetmembersbyclassgroupParams(mUnitcode, mUnittype), this);
      }
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    onConfigurationChangedByParent(newConfig);
  }

  /**
   * Public so a parent can pass configuration changes on; the null check covers calls made before
   * onCreate.
   */
  public void onConfigurationChangedByParent(Configuration newConfig)
  {
    if (mViewMemberSelect != null)
    {
      mViewMemberSelect.configurationChanged(newConfig);
    }
  }

  @Override
  public boolean taskFinished(TaskType taskType, BaseResponse response)
  {
    switch (taskType)
    {
      case TaskOrMethod_AuthGetmembersbyclassgroup:
        // response.data is parsed into MemberBean, and the public students field keeps the result
        // for other classes to read.
        MemberBean memberList = AppUtil.jsonObjtoBean(response.data, MemberBean.class);
        students = memberList.getStudents();
        mViewMemberSelect.setMemberList(memberList.students);
        break;

      default:
        break;
    }
    // Reports the response as handled for every task type.
    return true;
  }

  private void filterGroup()
  {
  }
  
}
