/*
 * Lets the user pick a class or a group and opens ClassroomActivity for that pick. The class and
 * group lists come from the DataLoader singleton; when either is missing, taskFinished chains two
 * requests, classes first and then groups, and stores both back in DataLoader. initMapGroups
 * splits groups into top-level entries and children keyed by parent id, and tapping a top-level
 * group swaps its list for a panel of its children. Every pick starts ClassroomActivity with
 * request code 10003, and a RESULT_OK reply to that request closes this screen as well.
 */
package com.lorrazo.hkep.classroom;

import android.content.Intent;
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
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.response.AuthGetClassesByMember;
import com.lorrazo.hkep.db.bean.response.AuthGetGroupsByMember;
import com.lorrazo.hkep.db.bean.response.BaseResponse;
import com.lorrazo.hkep.db.bean.toBean.ClassesBean;
import com.lorrazo.hkep.db.bean.toBean.GroupBean;
import com.lorrazo.hkep.xmpp.InteractionControler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClassroomClassGroupActivity extends ClassroomBaseActivity {
	ContentAdapter mAdapterClass;
	ContentAdapter mAdapterGroup;
	ListView mListViewClass;
	ListView mListViewGroup;
    /**
     * Shared with DataLoader, so later visits reuse the cached list without a network fetch.
     */
    public ArrayList<ClassesBean.ClassdetailBean> classdetailList;
    public List<GroupBean> groupList;
    public HashMap<String, List<GroupBean>> mapGroups;
    /**
     * Top-level groups shown in mListViewGroup, rebuilt by initMapGroups.
     */
    public List<GroupBean> bigGroup;
    private ListView mListViewSGroup;
    ContentAdapter mAdapterSGroup;
    public View tv_back, ll_sgroup;
	/**
	 * Children of the last tapped top-level group, read by the subgroup adapter; null when that
	 * group has no children, which shows an empty list.
	 */
	public List<GroupBean> groups;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_classroom_classgroup);
		setTitleText(R.string.classroom_title);
		// The adapters are created here, before any data arrives; their getCount reads the fields
		// each time, so a later notifyDataSetChanged is enough to show loaded data.
		initListView();
		classdetailList = DataLoader.getInstance().classdetailList;
		groupList = DataLoader.getInstance().groupList;
		if(classdetailList == null || groupList == null ){
			// Starts only the class request; the group request follows from taskFinished once the
			// classes arrive.
			DataLoader.getInstance().startTaskForResult(
					TaskType.TaskOrMethod_AuthGetclassesbymember, AuthGetClassesByMember.url,
					AuthGetGroupsByMember.class, DataLoader.getInstance().getAuthGetclassesbymemberParams(), this);
		} else {
			initMapGroups(groupList);
			if(mAdapterClass != null)
			mAdapterClass.notifyDataSetChanged();
			if(mAdapterGroup != null)
			mAdapterGroup.notifyDataSetChanged();
		}
	}

	private void initListView() {
		mListViewClass = (ListView) mMainLayout.findViewById(R.id.listview_class);
		mListViewGroup = (ListView) mMainLayout.findViewById(R.id.listview_group);
		mListViewSGroup = (ListView) mMainLayout.findViewById(R.id.listview_sgroup);
		ll_sgroup = mMainLayout.findViewById(R.id.ll_sgroup);
		tv_back = mMainLayout.findViewById(R.id.tv_back);
		tv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// INVISIBLE keeps the space of both lists, so swapping between them does not shift
				// the layout.
				ll_sgroup.setVisibility(View.INVISIBLE);
				mListViewGroup.setVisibility(View.VISIBLE);
			}
		});
		mListViewClass.setAdapter(mAdapterClass = new ContentAdapter() {

			@Override
			public int getCount() {
				int count = 0;
				if (classdetailList != null && classdetailList.size() > 0) {
					count = classdetailList.size();
				}
				return count;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				if (view == null) {
					view = ViewGroup.inflate(ClassroomClassGroupActivity.this,
							R.layout.listcell_student_class, null);
					AbsListView.LayoutParams params = new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT, Utils.dipToPixels(ClassroomClassGroupActivity.this, 60.0F));
					view.setLayoutParams(params);
				}
				final ClassesBean.ClassdetailBean classdetailBean = classdetailList.get(position);
				if (classdetailBean != null) {
					// Picks the Chinese name when Defines reports a Chinese language setting,
					// otherwise the English one.
					String name = Defines.isLanguageZh(ClassroomClassGroupActivity.this)?
							classdetailBean.classnamezh:classdetailBean.classnameen;
					TextView textviewName = (TextView) view.findViewById(R.id.textview_name);
					textviewName.setText(name);
				}
				// Set on every call, not only on inflate, so a recycled row always acts on the
				// item it now shows.
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// While the interaction controller is in open-class pattern and has a
						// class id, picking a different class (compared ignoring case) only shows
						// a message; the same class, or no class id, lets the pick proceed.
						boolean isOpenClassPattern = InteractionControler.getInstance().isOpenClassPattern();
						if(isOpenClassPattern && InteractionControler.getInstance().classId != null 
								&& !InteractionControler.getInstance().classId.equalsIgnoreCase(classdetailBean.getClassid())){
							showMsgIdDialog(R.string.classroom_changeclass);
							return;
						}
						// The choice is handed over through the DataLoader singleton; the intent
						// carries only the isGroup and isFromCGList flags.
						DataLoader.getInstance().currClassdetailBean = classdetailBean;
						Intent intent = new Intent(ClassroomClassGroupActivity.this, ClassroomActivity.class);
						intent.putExtra("isGroup", false);
						intent.putExtra("isFromCGList", true);
						// onActivityResult matches 10003 and closes this screen when the classroom
						// returns RESULT_OK.
						startActivityForResult(intent, 10003);
					}
				});
				return view;
			}
		});

		mListViewGroup.setAdapter(mAdapterGroup = new ContentAdapter() {

			@Override
			public int getCount() {
				int count = 0;
				if (bigGroup != null && bigGroup.size() > 0) {
					count = bigGroup.size();
				}
				return count;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				if (view == null) {
					view = ViewGroup.inflate(ClassroomClassGroupActivity.this,
							R.layout.listcell_student_group, null);
					AbsListView.LayoutParams params = new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT, Utils.dipToPixels(ClassroomClassGroupActivity.this, 60.0F));
					view.setLayoutParams(params);
				}
				final GroupBean groupBean = bigGroup.get(position);
				if (groupBean != null) {
					String name = Defines.isLanguageZh(ClassroomClassGroupActivity.this)?
							groupBean.groupnamezh:groupBean.groupnameen;
					TextView textviewName = (TextView) view.findViewById(R.id.textview_groupname);
					textviewName.setText(name);
				}
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Children are looked up by this group's groupid, which is the key
						// initMapGroups built from each child's groupsid.
						groups = mapGroups.get(groupBean.groupid);
						mAdapterSGroup.notifyDataSetChanged();
						ll_sgroup.setVisibility(View.VISIBLE);
						mListViewGroup.setVisibility(View.INVISIBLE);
					}
				});
				return view;
			}
		});
		mListViewSGroup.setAdapter(mAdapterSGroup = new ContentAdapter() {

			@Override
			public int getCount() {
				int count = 0;
				if (groups != null && groups.size() > 0) {
					count = groups.size();
				}
				return count;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				if (view == null) {
					view = ViewGroup.inflate(ClassroomClassGroupActivity.this,
							R.layout.listcell_student_group, null);
					AbsListView.LayoutParams params = new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT, Utils.dipToPixels(ClassroomClassGroupActivity.this, 60.0F));
					view.setLayoutParams(params);
				}
				final GroupBean groupBean = groups.get(position);
				if (groupBean != null) {
					String name = Defines.isLanguageZh(ClassroomClassGroupActivity.this)?
							groupBean.groupnamezh:groupBean.groupnameen;
					TextView textviewName = (TextView) view.findViewById(R.id.textview_groupname);
					textviewName.setText(name);
				}
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						boolean isOpenClassPattern = InteractionControler.getInstance().isOpenClassPattern();
						if(isOpenClassPattern && InteractionControler.getInstance().classId != null 
								&& !InteractionControler.getInstance().classId.equalsIgnoreCase(groupBean.getGroupid())){
							showMsgIdDialog(R.string.classroom_changeclass);
							return;
						}
						DataLoader.getInstance().currGroup = groupBean;
						Intent intent = new Intent(ClassroomClassGroupActivity.this, ClassroomActivity.class);
						intent.putExtra("isGroup", true);
						intent.putExtra("isFromCGList", true);
						startActivityForResult(intent, 10003);
					}
				});
				return view;
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as the user backing out with RESULT_CANCELED, keeps this list
		// open.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case 10003:
			ClassroomClassGroupActivity.this.finish();
			break;
		default:
			break;
		}
	}
	
	public void OnTopbarClick(View view) {
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean taskFinished(TaskType taskName, BaseResponse baseResponse) {
		switch (taskName) {
		case TaskOrMethod_AuthGetclassesbymember:
			// Parses the reply data as ClassesBean, refreshes the class list and the cache, then
			// starts the group request with this activity as the receiver again.
			ClassesBean classesBean = AppUtil.jsonObjtoBean(baseResponse.data, ClassesBean.class);
			classdetailList = classesBean.classes;
			DataLoader.getInstance().classdetailList = classesBean.classes;
			if (mAdapterClass != null)
				mAdapterClass.notifyDataSetChanged();
			DataLoader.getInstance().startTaskForResult(
					TaskType.TaskOrMethod_AuthGetgroupsbymember, AuthGetGroupsByMember.url,
					AuthGetGroupsByMember.class, DataLoader.getInstance().getAuthGetgroupsbymemberParams(), this);
			return false;
		case TaskOrMethod_AuthGetgroupsbymember:
			AuthGetGroupsByMember groupBean = AppUtil.jsonObjtoBean(baseResponse.data, AuthGetGroupsByMember.class);
			groupList = groupBean.groups;
			DataLoader.getInstance().groupList = groupBean.groups;
			// A null groups field becomes an empty list so the loop has something to iterate;
			// bigGroup and mapGroups then end up empty.
			initMapGroups(groupBean.groups != null ? groupBean.groups : new ArrayList<GroupBean>());
			if (mAdapterGroup != null)
				mAdapterGroup.notifyDataSetChanged();
			return true;
		default:
			break;
		}
		return true;
	}

	// Groups with groupsid "0" are top-level; the rest are collected under their parent's id.
	public void initMapGroups(List<GroupBean> list) {
		// Both collections are rebuilt from scratch on every call. Example: A with groupsid "0"
		// and groupid "5", B and C with groupsid "5", and D with an empty groupsid give bigGroup
		// [A] and mapGroups {"5": [B, C]}, while D is skipped; tapping A then shows B and C.
		mapGroups = new HashMap<String, List<GroupBean>>();
		bigGroup = new ArrayList<GroupBean>();
		for (GroupBean groupBean : list) {
			if(!TextUtils.isEmpty(groupBean.groupsid) && groupBean.groupsid.equals("0"))
				bigGroup.add(groupBean);
			else  if(!TextUtils.isEmpty(groupBean.groupsid) && !groupBean.groupsid.equals("0")) {
				if(mapGroups.containsKey(groupBean.groupsid)){
					mapGroups.get(groupBean.groupsid).add(groupBean);
				}else{
					// The first child of a parent creates its list; later children are appended in
					// input order.
					mapGroups.put(groupBean.groupsid, new ArrayList<GroupBean>());
					mapGroups.get(groupBean.groupsid).add(groupBean);
				}
			}
		}
	}
}
