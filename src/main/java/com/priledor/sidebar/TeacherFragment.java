/*
 * Shows the teachers of an e-book's subject in a ViewMemberSelect, from which the user picks
 * members. setEbookObj has to be called before onCreate, because onCreate reads the book's
 * subjectcode to request the teacher list. taskFinished then parses the reply and passes its
 * teachers to the view.
 */
package com.priledor.sidebar;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import com.model.DataLoader;
import com.model.TaskType;
import com.util.AppUtil;
import com.lorrazo.hkep.BaseFragment;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.response.AuthGetteachersbymember;
import com.lorrazo.hkep.db.bean.response.BaseResponse;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;

import org.json.JSONArray;

public class TeacherFragment extends BaseFragment
{
  EBookBean mEbookObj;
  ListView mListView;
  ViewMemberSelect mViewMemberSelect;
  JSONArray mMemberList;
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    mMainLayout = (ViewGroup) ViewGroup.inflate(mActivity, R.layout.fragment_member_teacher, null);
    mViewMemberSelect = (ViewMemberSelect) mMainLayout.findViewById(R.id.view_memberselect);
    // Member type 10014 with a second argument of 0. There is no share-type switching here, unlike
    // the student screen.
    mViewMemberSelect.setMemberType(10014, 0);

    // Without a book there is no subjectcode to query, so the view stays empty.
    if(mEbookObj==null)
    {
      return;
    }
    DataLoader.getInstance().startTaskForResult(
        TaskType.TaskOrMethod_AuthGetteachersbymember,
        AuthGetteachersbymember.url,
        AuthGetteachersbymember.class,
        DataLoader.getInstance().getAuthGetteachersbymemberParams(mEbookObj.subjectcode), this);
  }

  
  /**
   * Only stores the book. Calling it after onCreate does not send a request.
   */
  public void setEbookObj(EBookBean bookObj)
  {
    mEbookObj = bookObj;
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
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    onConfigurationChangedByParent(newConfig);
  }

  /**
   * Public so a parent can pass configuration changes on. Before onCreate it does nothing.
   */
  public void onConfigurationChangedByParent(Configuration newConfig)
  {
    if(mViewMemberSelect!=null)
    {
      mViewMemberSelect.configurationChanged(newConfig);
    }
  }
  @Override
  public boolean taskFinished(TaskType taskType, BaseResponse response)
  {
    switch (taskType)
    {
      case TaskOrMethod_AuthGetteachersbymember:
        //save data
        AuthGetteachersbymember teachersBymember = AppUtil.jsonObjtoBean(response.data, AuthGetteachersbymember.class);
        // Replaces whatever list the view held with the teachers from this reply.
        mViewMemberSelect.setMemberList(teachersBymember.teachers);
      default:
        break;
    }
    // Reports the response as handled for every task type.
    return true;
  }

}
