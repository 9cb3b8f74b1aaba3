/*
 * Fragment that lists a student's classes and a two-level list of groups. It uses the class and
 * group lists cached in DataLoader. If either is missing, it requests classes first, and that
 * task's completion requests groups; each result is written back to the cache. initMapGroups
 * splits groups into top-level groups and child groups keyed by parent. Tapping a top-level group
 * swaps in the child panel, and tv_back swaps it out again. Tapping a class or a child group
 * passes its id to the host activity, which must implement ResShareHost.
 */
package com.priledor.sidebar;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.model.DataLoader;
import com.model.Defines;
import com.model.TaskType;
import com.util.AppUtil;
import com.util.ContentAdapter;
import com.util.Utils;
import com.lorrazo.hkep.BaseFragment;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.response.AuthGetClassesByMember;
import com.lorrazo.hkep.db.bean.response.AuthGetGroupsByMember;
import com.lorrazo.hkep.db.bean.response.BaseResponse;
import com.lorrazo.hkep.db.bean.toBean.ClassesBean;
import com.lorrazo.hkep.db.bean.toBean.GroupBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StudentClassGroupFragment extends BaseFragment {
	ListView mListViewClass;
	ListView mListViewGroup;
	ContentAdapter mAdapterClass;
	ContentAdapter mAdapterGroup;

	/**
	 * These lists share their contents with the DataLoader cache, so other readers of DataLoader
	 * see the same data.
	 */
	public ArrayList<ClassesBean.ClassdetailBean> mClassList;
	public ArrayList<GroupBean> mGroupList;
	private ListView mListViewSGroup;
	ContentAdapter mAdapterSGroup;
	public View ll_sgroup;
	public View tv_back;


	/**
	 * Maps a parent id (a child's groupsid) to its child groups, in input order.
	 */
	public HashMap<String, List<GroupBean>> mapGroups;
	/**
	 * Top-level groups, those whose groupsid is "0", shown in mListViewGroup.
	 */
	public List<GroupBean> bigGroup;
	/**
	 * Children of the last tapped top-level group; null until a tap, or when that group has no
	 * children.
	 */
	public List<GroupBean> groups;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be inflated before initListView, which looks up every list and view
		// inside it.
		mMainLayout = (ViewGroup) ViewGroup.inflate(mActivity, R.layout.activity_classroom_classgroup, null);
		initListView();

		mClassList = DataLoader.getInstance().classdetailList;
		mGroupList=DataLoader.getInstance().groupList;
		// If either cached list is missing, both are fetched again: classes now, and groups once
		// the class task finishes in taskFinished.
		if(mClassList==null ||mGroupList==null)
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_AuthGetclassesbymember, AuthGetClassesByMember.url, AuthGetClassesByMember.class, DataLoader.getInstance().getAuthGetclassesbymemberParams(), this);
		else{
			// Both lists are cached, so the group tree is built from the cache without a request.
			initMapGroups(mGroupList);
		if (mAdapterClass != null) {
			mAdapterClass.notifyDataSetChanged();
		}
		if (mAdapterGroup != null) {
			mAdapterGroup.notifyDataSetChanged();
		}
			
		}
	}
	
	private void initListView() {
		mListViewClass = (ListView) mMainLayout.findViewById(R.id.listview_class);
		mListViewGroup = (ListView) mMainLayout.findViewById(R.id.listview_group);
		mListViewSGroup = (ListView) mMainLayout.findViewById(R.id.listview_sgroup);
		ll_sgroup = mMainLayout.findViewById(R.id.ll_sgroup);
		tv_back = mMainLayout.findViewById(R.id.tv_back);
		// INVISIBLE keeps the child panel's space in the layout while the top-level list shows
		// again.
		tv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ll_sgroup.setVisibility(View.INVISIBLE);
				mListViewGroup.setVisibility(View.VISIBLE);
			}
		});
		
		mAdapterClass = new ContentAdapter() {

			@Override
			public int getCount() {
				if(mClassList != null && mClassList.size()>0){
				return mClassList.size();
				}
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view;
				if (convertView == null) {
					view = ViewGroup.inflate(mActivity, R.layout.listcell_student_class, null);
					view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.dipToPixels(mActivity, 60)));
				} else {
					view = convertView;
				}

					
					// getCount returns 0 while mClassList is null, so this lookup only runs once
					// the list is filled.
					final ClassesBean.ClassdetailBean classdetailBean =mClassList.get(position);
					if(classdetailBean!=null){

						String classname = "";
						if (Defines.isLanguageZh(mActivity)) {
							classname = classdetailBean.classnamezh;
						} else {
							classname = classdetailBean.classnameen;
						}
						((TextView)view.findViewById(R.id.textview_name)).setText(classname);
					}
					// The listener is set again on every bind, so a recycled row always points to
					// its current class. It sets the bar title and passes classid with code 10011
					// to the host.
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String classname = "";
							if (Defines.isLanguageZh(mActivity)) {
								classname = classdetailBean.classnamezh;
							} else {
								classname = classdetailBean.classnameen;
							}
							((ResShareHost)mActivity).setStudentBarTitle(classname);
							((ResShareHost)mActivity).turnSelectFragment(classdetailBean.classid,10011);
						}
					});
				

				return view;
			}
		};
		mListViewClass.setAdapter(mAdapterClass);

		
		mAdapterGroup = new ContentAdapter() {

			@Override
			public int getCount() {
						if(bigGroup!=null && bigGroup.size()>0){
						return bigGroup.size();
						}
						
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view;
				if (convertView == null) {
					view = ViewGroup.inflate(mActivity, R.layout.listcell_student_group, null);
					view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.dipToPixels(mActivity, 60)));
				} else {
					view = convertView;
				}

				
					final	GroupBean groupBean = bigGroup.get(position);
					
					if(groupBean!=null){
						String groupname = "";
						if (Defines.isLanguageZh(mActivity)) {
							groupname = groupBean.groupnamezh;
						} else {
							groupname = groupBean.groupnameen;
						}
						((TextView)view.findViewById(R.id.textview_groupname)).setText(groupname);
					}

				// Looks up the tapped group's children by its groupid. With no entry, groups
				// becomes null and the child list shows zero rows.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						groups = mapGroups.get(groupBean.groupid);
						mAdapterSGroup.notifyDataSetChanged();
						ll_sgroup.setVisibility(View.VISIBLE);
						mListViewGroup.setVisibility(View.INVISIBLE);
					}
				});
				return view;
			}
		};
		mListViewGroup.setAdapter(mAdapterGroup);



		mAdapterSGroup = new ContentAdapter() {

			@Override
			public int getCount() {
				if(groups!=null && groups.size()>0){
					return groups.size();
				}
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view;
				if (convertView == null) {
					view = ViewGroup.inflate(mActivity, R.layout.listcell_student_group, null);
					view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.dipToPixels(mActivity, 60)));
				} else {
					view = convertView;
				}


				// Indexes into the children chosen by the last top-level tap.
				final	GroupBean groupBean = groups.get(position);

				if(groupBean!=null){
					String groupname = "";
					if (Defines.isLanguageZh(mActivity)) {
						groupname = groupBean.groupnamezh;
					} else {
						groupname = groupBean.groupnameen;
					}
					((TextView)view.findViewById(R.id.textview_groupname)).setText(groupname);
				}

				// Passes the child group's groupid to the host with code 10012.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((ResShareHost)mActivity).turnSelectFragment(groupBean.groupid,10012);
					}
				});
				return view;
			}
		};
		mListViewSGroup.setAdapter(mAdapterSGroup);
	}
	
	/**
	 * The class result is cached and shown, then the group request is chained with this fragment
	 * as listener, and false is returned. The group result falls through to return true.
	 */
	@Override
	public boolean taskFinished(TaskType type, BaseResponse response) {
		switch (type) {
		case TaskOrMethod_AuthGetclassesbymember: {
			ClassesBean classes = AppUtil.jsonObjtoBean(response.data,ClassesBean.class);
			mClassList = classes.classes;
			DataLoader.getInstance().classdetailList = classes.classes;
			// The list is refreshed only when classes arrived; an empty result leaves the old rows
			// on screen.
			if (mAdapterClass != null&&mClassList!=null &&mClassList.size()>0) {
				mAdapterClass.notifyDataSetChanged();
			}

			DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_AuthGetgroupsbymember, AuthGetGroupsByMember.url, AuthGetGroupsByMember.class, DataLoader.getInstance().getAuthGetgroupsbymemberParams(), this);

			return false;
		}
			case TaskOrMethod_AuthGetgroupsbymember:{

				AuthGetGroupsByMember groupsByMember = AppUtil.jsonObjtoBean(response.data, AuthGetGroupsByMember.class);

				mGroupList = groupsByMember.groups;
				DataLoader.getInstance().groupList = groupsByMember.groups;
				// A null group list becomes an empty one, so initMapGroups gets a list to loop
				// over.
				initMapGroups(groupsByMember.groups != null ? groupsByMember.groups : new ArrayList<GroupBean>());
				if(mAdapterGroup!=null && mGroupList!=null && mGroupList.size()>0){

					mAdapterGroup.notifyDataSetChanged();
				}

			}
		}
		
		return true;
	}

	/**
	 * Rebuilds both structures from scratch. Groups with groupsid "0" become top-level; any other
	 * non-empty groupsid adds the group to that parent's list; groups with empty or null groupsid
	 * are dropped. Example: A(groupsid "0", groupid "7"), then B and C with groupsid "7", gives
	 * bigGroup [A] and mapGroups {"7": [B, C]}.
	 */
	public void initMapGroups(List<GroupBean> bigGroupList){
		mapGroups = new HashMap<>();
		bigGroup = new ArrayList<>();
		for(GroupBean groupBean:bigGroupList){
			if(!TextUtils.isEmpty(groupBean.groupsid)&&groupBean.groupsid.equals("0")) {
				bigGroup.add(groupBean);
			}else if(!TextUtils.isEmpty(groupBean.groupsid) && !groupBean.groupsid.equals("0")){
				// The first child seen for a parent creates that parent's list.
				if(mapGroups.containsKey(groupBean.groupsid)){
					mapGroups.get(groupBean.groupsid).add(groupBean);
				}else{
					mapGroups.put(groupBean.groupsid,new ArrayList<GroupBean>());
					mapGroups.get(groupBean.groupsid).add(groupBean);
				}
			}
		}
	}
}
