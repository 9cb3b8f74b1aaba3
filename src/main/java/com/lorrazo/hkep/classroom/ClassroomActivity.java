/*
 * Teacher-side screen that lists the students of a class or group, lets the teacher pick which of
 * them to control, and switches classroom orders on or off for that set. The roster comes from
 * DataLoader's cache or from a members request whose reply reaches taskFinished. In both cases
 * initClassRoom then reconciles the selection, registers the roster with InteractionControler,
 * sends a set-room request and checks the room. The selection map is taken from
 * InteractionControler, and the controller's replies come back through the Handler built in
 * initConvertView, which closes the progress dialog and redraws the switches from the controller's
 * order status. The grid and list adapters read the same student list and selection and differ
 * only in cell layout and fields shown.
 */
package com.lorrazo.hkep.classroom;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrarix.SharedPreferencesHandler;
import com.priledor.PopupViewClassroomNotify;
import com.model.DataLoader;
import com.model.Defines;
import com.model.ImageLoaderConfigs;
import com.model.TaskType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.util.AppUtil;
import com.util.ContentAdapter;
import com.util.GridViewWithHeaderAndFooter;
import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.response.AuthGetMembersByClassGroup;
import com.lorrazo.hkep.db.bean.response.BaseResponse;
import com.lorrazo.hkep.db.bean.response.UserSetRoom;
import com.lorrazo.hkep.db.bean.toBean.MemberBean;
import com.lorrazo.hkep.db.bean.toBean.MemberBean.MemberSimpleBean;
import com.lorrazo.hkep.db.bean.toBean.MemberBean.StudentBean;
import com.lorrazo.hkep.db.bean.toBean.NameZY;
import com.lorrazo.hkep.xmpp.InteractionControler;
import com.lorrazo.hkep.xmpp.XmppService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Holds the roster, the selection and the view mode; order and mode state is read back from the
 * InteractionControler singleton on each redraw.
 */
public class ClassroomActivity extends ClassroomBaseActivity {

    /**
     * Teachers from the members reply; they are only handed to setTSList and are not drawn.
     */
    public ArrayList<MemberSimpleBean> memberSimpleBeenList;
    /**
     * Students in display order; both adapters and the click handler index it by position, and the
     * adapters report zero cells while it is null.
     */
    public ArrayList<StudentBean> studentBeenList;
    AdapterGrid mAdapterGrid;
    AdapterList mAdapterList;
    GridViewWithHeaderAndFooter mGridView, mListView;
    /**
     * Selected students, keyed and valued by member code, taken from InteractionControler's
     * getSelectedStuMap in onCreate.
     */
    HashMap<String, String> mSelectMap = null;
    PopupViewClassroomNotify mPopupViewClassroomNotify;
    /**
     * mIsTypeList picks the list over the grid; mIsAllSelect makes the adapters draw every cell
     * checked; mIsFromCGList comes from the isFromCGList intent extra.
     */
    boolean mIsTypeList, mIsAllSelect, mIsFromCGList;
    /**
     * Column count and cell width, recomputed by getScreenWidth on create, after the roster loads
     * and on configuration change.
     */
    int mNumColumns, mScreenWidth, mItemWidth;
    /**
     * Handler registered with InteractionControler in initConvertView.
     */
    Handler mHandler;
    public String roomid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The defaults are set before super.onCreate; five columns holds until getScreenWidth
        // reads the orientation.
        mIsTypeList = false;
        mIsAllSelect = false;
        mIsFromCGList = false;
        mNumColumns = 5;
        mSelectMap = null;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classroom);

        // Applies Traditional Chinese (Taiwan) or English before any text is drawn.
        Defines.setLanguage(ClassroomActivity.this, Defines.isLanguageZh(ClassroomActivity.this) ? Locale.TAIWAN : Locale.ENGLISH);
        mSelectMap = InteractionControler.getInstance().getSelectedStuMap();
        // initConvertView must run before the roster is used, because initClassRoom ends by
        // refreshing the adapters created there.
        initConvertView();

        // Arriving from the class/group list, the class type, id and name come from DataLoader's
        // current group or class, and the roster is requested again.
        mIsFromCGList = getIntent().getBooleanExtra("isFromCGList", false);
        if (mIsFromCGList) {
            if (getIntent().getBooleanExtra("isGroup", false)) {
                InteractionControler.getInstance().classType = "group";
                InteractionControler.getInstance().classId = DataLoader.getInstance().currGroup.getGroupid();
                InteractionControler.getInstance().className = Defines.isLanguageZh(ClassroomActivity.this) ? DataLoader.getInstance().currGroup.groupnamezh : DataLoader.getInstance().currGroup.getGroupnameen();
            } else {
                InteractionControler.getInstance().classType = "class";
                InteractionControler.getInstance().classId = DataLoader.getInstance().currClassdetailBean.getClassid();
                InteractionControler.getInstance().className = Defines.isLanguageZh(ClassroomActivity.this) ? DataLoader.getInstance().currClassdetailBean.classnamezh : DataLoader.getInstance().currClassdetailBean.classnameen;
            }
            // The room is worked out again for the class or group picked now.
            InteractionControler.getInstance().mRoomJID = null;

            // The reply goes to taskFinished, which caches the lists and calls initClassRoom.
            DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_AuthGetmembersbyclassgroup, AuthGetMembersByClassGroup.url, AuthGetMembersByClassGroup.class,
                    DataLoader.getInstance().getAuthGetmembersbyclassgroupParams(
                            InteractionControler.getInstance().classId, InteractionControler.getInstance().classType), ClassroomActivity.this);
        } else {
            // Otherwise the roster cached in DataLoader by an earlier taskFinished is reused; if
            // either list is missing, it is fetched with the class id and type already held by
            // InteractionControler.
            if (DataLoader.getInstance().memberSimpleBeenList != null && DataLoader.getInstance().studentBeenList != null) {
                memberSimpleBeenList = DataLoader.getInstance().memberSimpleBeenList;
                studentBeenList = DataLoader.getInstance().studentBeenList;
                initClassRoom();
            } else {
                DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_AuthGetmembersbyclassgroup, AuthGetMembersByClassGroup.url, AuthGetMembersByClassGroup.class,
                        DataLoader.getInstance().getAuthGetmembersbyclassgroupParams(
                                InteractionControler.getInstance().classId, InteractionControler.getInstance().classType), ClassroomActivity.this);
            }
        }

        // With class mode off, the selection is cleared and the select-all box unchecked. On the
        // cached path this runs after initClassRoom, so that screen ends with nothing selected.
        if (!InteractionControler.getInstance().mIsOpenClassPattern) {
            Log.e(TAG, InteractionControler.getInstance().getmRoomID() + "--" + InteractionControler.getInstance().getmRoomIDNew());
            Log.e(TAG, "mSelectMap --" + AppUtil.encodeToJson(mSelectMap));
            mSelectMap.clear();
            mIsAllSelect = false;
            findViewById(R.id.g_view_check).setBackgroundResource(R.drawable.check_n);
        }

        setTitleText(InteractionControler.getInstance().className);

    }

    @Override
    public void onBackClick(View view) {
        // In class mode the caller gets RESULT_OK. Outside class mode, if the screen was not
        // opened from the class/group list, the picker is started and this screen finished. The
        // base onBackClick runs in every case.
        if (InteractionControler.getInstance().isOpenClassPattern()) {
            setResult(RESULT_OK);
        } else if (!mIsFromCGList) {
            startActivity(new Intent(ClassroomActivity.this, ClassroomClassGroupActivity.class));
            finish();
        }
        super.onBackClick(view);
    }

    /**
     * Wires both views, the top buttons and the controller's Handler; called once from onCreate.
     * It first clears InteractionControler's online map.
     */
    private void initConvertView() {
        InteractionControler.getInstance().mOnlineMap.clear();
        mGridView = (GridViewWithHeaderAndFooter) findViewById(R.id.group_member_gridView);
        mListView = (GridViewWithHeaderAndFooter) findViewById(R.id.group_member_listview);

        // A 20dp spacer is added as a non-selectable header and footer to the grid and to the
        // list; each slot gets its own View, since one View can have only one parent.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.dipToPixels(ClassroomActivity.this, 20));

        View view = new View(ClassroomActivity.this);
        view.setLayoutParams(layoutParams);
        mGridView.addHeaderView(view, null, false);
        view = new View(ClassroomActivity.this);
        view.setLayoutParams(layoutParams);
        mGridView.addFooterView(view, null, false);

        view = new View(ClassroomActivity.this);
        view.setLayoutParams(layoutParams);
        mListView.addHeaderView(view, null, false);
        view = new View(ClassroomActivity.this);
        view.setLayoutParams(layoutParams);
        mListView.addFooterView(view, null, false);

        // Sets the grid's column count and mItemWidth before the adapters are attached.
        getScreenWidth();

        mAdapterGrid = new AdapterGrid();
        mAdapterList = new AdapterList();

        mGridView.setAdapter(mAdapterGrid);
        mListView.setAdapter(mAdapterList);

        mGridView.setOnItemClickListener(new OnItemClick());
        mListView.setOnItemClickListener(new OnItemClick());

        // Draws every switch from the controller's current order status, so a screen reopened
        // during class mode shows the state already in force.
        checkOrderStatus();

        findViewById(R.id.view_changetype).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Visibility is flipped first because setNotifyChange refreshes only the view that
                // is shown; the view just revealed gets the current selection this way.
                mIsTypeList = !mIsTypeList;
                findViewById(R.id.view_changetype).setBackgroundResource(mIsTypeList ? R.drawable.thumnail_btn_share : R.drawable.listview_btn_share);
                findViewById(R.id.group_memberlist).setVisibility(mIsTypeList ? View.VISIBLE : View.GONE);
                mGridView.setVisibility(mIsTypeList ? View.GONE : View.VISIBLE);
                mListView.setVisibility(mIsTypeList ? View.VISIBLE : View.GONE);

                setNotifyChange();
            }
        });
        findViewById(R.id.view_ifm).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup is created on first tap and reused after that.
                if (mPopupViewClassroomNotify == null) {
                    mPopupViewClassroomNotify = new PopupViewClassroomNotify(ClassroomActivity.this);
                }
                mPopupViewClassroomNotify.showPopupView(ClassroomActivity.this, v, 0);
            }
        });

        findViewById(R.id.group_check).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignored until a non-empty roster is loaded.
                if (studentBeenList == null || studentBeenList.size() == 0) {
                    return;
                }
                mIsAllSelect = !mIsAllSelect;
                findViewById(R.id.g_view_check).setBackgroundResource(mIsAllSelect ? R.drawable.check_p : R.drawable.check_n);
                // Unchecking clears both this map and the controller's mSelectedStuMap; checking
                // lets stuAllSelect fill the selection from the roster.
                if (!mIsAllSelect) {
                    mSelectMap.clear();
                    InteractionControler.getInstance().mSelectedStuMap.clear();
                } else {
                    InteractionControler.getInstance().stuAllSelect(studentBeenList);
                }
                setNotifyChange();
            }
        });

        // msg.obj is cast to Object[] before any check, so every message posted here must carry an
        // array or null. A message whose first element is an Error only closes the progress
        // dialog.
        InteractionControler.getInstance().setHandlerListenner(mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Object[] obj = (Object[]) msg.obj;
                if (obj != null && obj.length > 0 && obj[0] instanceof Error) {
                    removeDialogCustom();
                    return;
                }
                super.handleMessage(msg);
                switch (msg.what) {
                    // Message 1 redraws the switches and the cells, 24 only the switches, 17 only
                    // the class mode switch, 26 only closes the dialog, and 13 also finishes the
                    // screen.
                    case 1:
                        removeDialogCustom();
                        checkOrderStatus();
                        setNotifyChange();
                        break;
                    case 24:
                        removeDialogCustom();
                        checkOrderStatus();
                        break;
                    case 17:
                        removeDialogCustom();
                        checkClassModePattern(InteractionControler.getInstance().isOpenClassPattern());
                        break;
                    case 26:
                        removeDialogCustom();
                        break;
                    // Message 15 carries a text in obj[0] that is shown in a dialog; confirming
                    // sends message 16 with the last read page of the current ebook and shows
                    // progress until the next reply.
                    case 15:
                        removeDialogCustom();
                        Defines.showMsgDialogListener(ClassroomActivity.this, (String) obj[0], true, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Defines.dissmissCustomAlertDialog(ClassroomActivity.this);
                                showDialogCustom();
                                InteractionControler.getInstance().sendMessage(16,
                                        SharedPreferencesHandler.getLastReadPage(ClassroomActivity.this,
                                                DataLoader.getInstance().getCurrentEbookcode()));
                            }
                        });
                        break;
                    case 13:
                        removeDialogCustom();
                        finish();
                        break;
                }
            }
        }, false);
    }

    /**
     * Chooses 5 columns in landscape and 4 otherwise, and splits the screen width less 90dp among
     * them. Example: 1200 px wide in landscape, with 90dp at 180 px, gives (1200 - 180) / 5 = 204
     * px per cell; integer division drops the remainder.
     */
    private void getScreenWidth() {
        // 当前方向为横屏
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mNumColumns = 5;
        } else {
            mNumColumns = 4;
        }
        // mGridView is still null if this runs before initConvertView looks it up.
        if (mGridView != null) {
            mGridView.setNumColumns(mNumColumns);
        }

        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mItemWidth = (mScreenWidth - Utils.dipToPixels(ClassroomActivity.this, 90)) / mNumColumns;
    }

    /**
     * Shared by the grid and the list; the position is used as a direct index into
     * studentBeenList.
     */
    class OnItemClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
            // Without a network the tap changes nothing and only shows a toast.
            if (!Utils.isInternetAvaiable(ClassroomActivity.this)) {
                Toast.makeText(ClassroomActivity.this, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
                return;
            }
            View view = itemView;
            String memberCode = studentBeenList.get(position).membercode;
            if (mSelectMap.containsKey(memberCode)) {
                // In class mode the last selected student cannot be removed, so at least one
                // student stays selected while the class runs.
                if (mSelectMap.size() == 1 && InteractionControler.getInstance().isOpenClassPattern()) {
                    showMsgIdDialog(R.string.message_select_student);
                    return;
                }
                mSelectMap.remove(memberCode);
                mIsAllSelect = false;
                view.findViewById(R.id.view_check).setBackgroundResource(R.drawable.check_n);
                if (InteractionControler.getInstance().isOpenClassPattern()) {
                    // In class mode a removed student is sent the current order status code with
                    // true; a newly added one gets the same call with false.
                    InteractionControler.getInstance().sendSingleOrder(memberCode, InteractionControler.getInstance().getOrderStatusCode(), true);
                }
            } else {
                mSelectMap.put(memberCode, memberCode);
                view.findViewById(R.id.view_check).setBackgroundResource(R.drawable.check_p);
                // Select-all is set only when the counts match, for example the 30th pick in a
                // 30-student roster; any removal clears it.
                if (mSelectMap.size() == studentBeenList.size()) {
                    mIsAllSelect = true;
                }

                // = 课堂模式下给新加的学生下指令
                if (InteractionControler.getInstance().isOpenClassPattern()) {
                    InteractionControler.getInstance().sendSingleOrder(memberCode, InteractionControler.getInstance().getOrderStatusCode(), false);
                    // = 设置新加的学生的课堂控制状态
                    if (InteractionControler.getInstance().isOpenClassControl()) {
                        InteractionControler.getInstance().sendMessage(
                                4,
                                DataLoader.getInstance().getCurrentXMPPBId(),
                                SharedPreferencesHandler.getLastReadPage(ClassroomActivity.this, DataLoader.getInstance()
                                        .getCurrentEbookcode()));
                    }
                }
            }
            // Keeps the master check box in step with mIsAllSelect after either branch.
            findViewById(R.id.g_view_check).setBackgroundResource(mIsAllSelect ? R.drawable.check_p : R.drawable.check_n);
        }
    }

    /**
     * Only the visible adapter is refreshed; the hidden one is refreshed when the view mode button
     * shows it.
     */
    private void setNotifyChange() {
        Log.e(TAG, "setNotifyChange");

        if (mGridView.isShown() && mAdapterGrid != null) {
            mAdapterGrid.notifyDataSetChanged();
        }
        if (mListView.isShown() && mAdapterList != null) {
            mAdapterList.notifyDataSetChanged();
        }
    }

    /**
     * The top-left and top-right groups are shown only while class mode is on.
     */
    private void checkClassModePattern(boolean bool) {
        if (bool) {
            findViewById(R.id.group_topleft).setVisibility(View.VISIBLE);
            findViewById(R.id.group_topright).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_mode).setBackgroundResource(R.drawable.switch_btn_on);
        } else {
            findViewById(R.id.group_topleft).setVisibility(View.GONE);
            findViewById(R.id.group_topright).setVisibility(View.GONE);
            findViewById(R.id.btn_mode).setBackgroundResource(R.drawable.switch_btn_off);
        }
    }

    /**
     * The three control buttons are exclusive. All are reset to grey, then one is lit. Status 2 is
     * tested before 1, so lock wins if both are set, and unlock is lit when neither is.
     */
    private void checkClassControl() {
        findViewById(R.id.textview_lock).setBackgroundResource(0);
        findViewById(R.id.textview_semi).setBackgroundResource(0);
        findViewById(R.id.textview_unlock).setBackgroundResource(0);

        ((TextView) findViewById(R.id.textview_lock)).setTextColor(Color.parseColor("#747788"));
        ((TextView) findViewById(R.id.textview_semi)).setTextColor(Color.parseColor("#747788"));
        ((TextView) findViewById(R.id.textview_unlock)).setTextColor(Color.parseColor("#747788"));

        if (InteractionControler.getInstance().checkOrderStatus(2)) {
            ((TextView) findViewById(R.id.textview_lock)).setTextColor(Color.WHITE);
            findViewById(R.id.textview_lock).setBackgroundResource(R.drawable.icon_lock_on);
        } else if (InteractionControler.getInstance().checkOrderStatus(1)) {
            ((TextView) findViewById(R.id.textview_semi)).setTextColor(Color.WHITE);
            findViewById(R.id.textview_semi).setBackgroundResource(R.drawable.icon_smei_on);
        } else {
            ((TextView) findViewById(R.id.textview_unlock)).setTextColor(Color.WHITE);
            findViewById(R.id.textview_unlock).setBackgroundResource(R.drawable.icon_unlock_on);
        }
    }

    /**
     * Draws the toolbar switch; checkOrderStatus passes status 32.
     */
    private void checkToolbar(boolean bool) {
        if (bool) {
            findViewById(R.id.btn_toolbar).setBackgroundResource(R.drawable.switch_btn_on);
        } else {
            findViewById(R.id.btn_toolbar).setBackgroundResource(R.drawable.switch_btn_off);
        }
    }

    /**
     * Draws the black screen switch; checkOrderStatus passes status 8.
     */
    private void checkBlackWindow(boolean bool) {
        if (bool) {
            findViewById(R.id.btn_blackscreen).setBackgroundResource(R.drawable.switch_btn_on);
        } else {
            findViewById(R.id.btn_blackscreen).setBackgroundResource(R.drawable.switch_btn_off);
        }

    }

    /**
     * Turning on calls reScreenshot each time it is drawn on, including redraws from handler
     * messages 1 and 24, and enables the image storage entry; off dims and disables it.
     */
    private void checkScreenshot(boolean bool) {
        if (bool) {
            InteractionControler.getInstance().reScreenshot();
            findViewById(R.id.btn_screenimg_share).setBackgroundResource(R.drawable.switch_btn_on);
            findViewById(R.id.view_screenimg).setBackgroundResource(R.drawable.inventory_btn);
            findViewById(R.id.group_screenimg).setEnabled(true);
        } else {
            findViewById(R.id.btn_screenimg_share).setBackgroundResource(R.drawable.switch_btn_off);
            findViewById(R.id.view_screenimg).setBackgroundResource(R.drawable.inventory_btn_dim);
            findViewById(R.id.group_screenimg).setEnabled(false);
        }
    }

    /**
     * Redraws every switch from InteractionControler: class mode, control level from statuses 2
     * and 1, toolbar 32, black screen 8 and screenshot 16.
     */
    private void checkOrderStatus() {
        checkClassModePattern(InteractionControler.getInstance().isOpenClassPattern());
        checkClassControl();
        checkToolbar(InteractionControler.getInstance().checkOrderStatus(32));
        checkBlackWindow(InteractionControler.getInstance().checkOrderStatus(8));
        checkScreenshot(InteractionControler.getInstance().checkOrderStatus(16));

    }

    /**
     * Without a network this shows a toast but does not stop the click. Every button except the
     * mode switch is refused while class mode is off.
     */
    public void onToolTabbarClick(View v) {
        if (!Utils.isInternetAvaiable(ClassroomActivity.this)) {
            Toast.makeText(ClassroomActivity.this, R.string.not_connected_to_server, Toast.LENGTH_SHORT).show();
        }
        if (v.getId() != R.id.btn_mode && !InteractionControler.getInstance().isOpenClassPattern()) {
            showMsgIdDialog(R.string.classroom_unenable);
            return;
        }
        switch (v.getId()) {
            // The screenshot, toolbar and black screen switches share one pattern: message 3 is
            // sent with the status bit and the new on/off value, then the switch is redrawn
            // locally without waiting for a reply.
            case R.id.btn_screenimg_share:
                if (!InteractionControler.getInstance().checkOrderStatus(16)) {
                    InteractionControler.getInstance().sendMessage(3, 16, true);
                    checkScreenshot(true);
                } else {
                    InteractionControler.getInstance().sendMessage(3, 16, false);
                    checkScreenshot(false);
                }
                break;

            case R.id.btn_mode:
                // Opening class mode needs at least one selected student; closing needs none.
                if (mSelectMap.size() == 0 && !InteractionControler.getInstance().isOpenClassPattern()) {
                    showMsgIdDialog(R.string.message_select_student);
                    return;
                }
                if (!InteractionControler.getInstance().isOpenClassPattern()) {
                    // The scan stops at the first selected student whose online type is 102 or
                    // 103. Class mode then opens only after the teacher confirms the
                    // non-cancelable dialog.
                    Set<String> sets = mSelectMap.keySet();
                    boolean flag_2 = false;
                    for (String st : sets) {
                        int stat = InteractionControler.getInstance().getOnlineType(st);
                        switch (stat) {
                            case 102:
                            case 103:
                                flag_2 = true;
                                break;
                        }
                        if (flag_2) {
                            break;
                        }
                    }
                    if (flag_2) {
                        new AlertDialog.Builder(ClassroomActivity.this).setCancelable(false).setMessage(R.string.classroom_student_update_notify).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showDialogCustom();
                                InteractionControler.getInstance().setOpenClassPatternable(ClassroomActivity.this, true,
                                        SharedPreferencesHandler.getLastReadPage(ClassroomActivity.this, DataLoader.getInstance().getCurrentEbookcode()));
                            }

                        }).show();
                        return;
                    }
                    showDialogCustom();
                    // Passes the select-all state to the controller before class mode is opened
                    // with the current ebook's last read page.
                    InteractionControler.getInstance().isAll = mIsAllSelect;
                    InteractionControler.getInstance().setOpenClassPatternable(ClassroomActivity.this, true,
                            SharedPreferencesHandler.getLastReadPage(ClassroomActivity.this, DataLoader.getInstance().getCurrentEbookcode()));
                } else {
                    // Closing class mode also shows progress until the controller's reply arrives
                    // through the Handler.
                    showDialogCustom();
                    InteractionControler.getInstance().setOpenClassPatternable(ClassroomActivity.this, false,
                            SharedPreferencesHandler.getLastReadPage(ClassroomActivity.this, DataLoader.getInstance().getCurrentEbookcode()));
                }
                break;

            case R.id.textview_unlock:
                // Unlock sends status 0 and turns control off even when already unlocked.
                InteractionControler.getInstance().setOpenClassControlable(false);
                InteractionControler.getInstance().sendMessage(3, 0);
                checkClassControl();
                break;
            case R.id.textview_semi:
                // Semi and lock act only when not already set, then send message 4 with the
                // current book id and page.
                if (!InteractionControler.getInstance().checkOrderStatus(1)) {
                    InteractionControler.getInstance().setOpenClassControlable(true);
                    InteractionControler.getInstance().sendMessage(3, 1);
                    InteractionControler.getInstance().sendMessage(4, DataLoader.getInstance().getCurrentXMPPBId(),
                            SharedPreferencesHandler.getLastReadPage(ClassroomActivity.this, DataLoader.getInstance().getCurrentEbookcode()));
                    checkClassControl();
                }
                break;
            case R.id.textview_lock:
                if (!InteractionControler.getInstance().checkOrderStatus(2)) {
                    InteractionControler.getInstance().setOpenClassControlable(true);
                    InteractionControler.getInstance().sendMessage(3, 2);
                    InteractionControler.getInstance().sendMessage(4, DataLoader.getInstance().getCurrentXMPPBId(),
                            SharedPreferencesHandler.getLastReadPage(ClassroomActivity.this, DataLoader.getInstance().getCurrentEbookcode()));
                    checkClassControl();
                }
                break;
            case R.id.btn_toolbar:
                LogUtil.e(TAG, "btn_toolbar", true);
                if (!InteractionControler.getInstance().checkOrderStatus(32)) {
                    InteractionControler.getInstance().sendMessage(3, 32, true);
                    checkToolbar(true);
                } else {
                    InteractionControler.getInstance().sendMessage(3, 32, false);
                    checkToolbar(false);
                }
                break;
            case R.id.btn_blackscreen:
                if (!InteractionControler.getInstance().checkOrderStatus(8)) {
                    InteractionControler.getInstance().sendMessage(3, 8, true);
                    checkBlackWindow(true);
                } else {
                    InteractionControler.getInstance().sendMessage(3, 8, false);
                    checkBlackWindow(false);
                }
                break;
            case R.id.group_screenimg:
                // The storage page opens only while the screenshot status is on.
                if (!InteractionControler.getInstance().checkOrderStatus(16)) {
                    return;
                }
                startActivity(new Intent(ClassroomActivity.this, ClassroomImageStorageActivity.class));
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is handled on release (action 1 is KeyEvent.ACTION_UP) and consumed. Unlike
        // onBackClick, this path finishes the screen in every case.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == 1) {
            if (InteractionControler.getInstance().isOpenClassPattern()) {
                setResult(RESULT_OK);
            } else if (!mIsFromCGList) {
                startActivity(new Intent(ClassroomActivity.this, ClassroomClassGroupActivity.class));
            }
            finish();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        InteractionControler.getInstance().isOpenClassPattern();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-applies the language, recomputes columns and cell width for the new orientation, and
        // redraws the visible cells with the new sizes.
        super.onConfigurationChanged(newConfig);
        Defines.setLanguage(ClassroomActivity.this, Defines.isLanguageZh(ClassroomActivity.this) ? Locale.TAIWAN : Locale.ENGLISH);

        getScreenWidth();
        setNotifyChange();
    }

    @Override
    public boolean taskFinished(TaskType taskType, BaseResponse result) {
        switch (taskType) {
            case TaskOrMethod_AuthGetmembersbyclassgroup:
                MemberBean memberBean = AppUtil.jsonObjtoBean(result.data, MemberBean.class);
                memberSimpleBeenList = memberBean.getTeachers();
                studentBeenList = memberBean.getStudents();
                DataLoader.getInstance().memberSimpleBeenList = memberBean.getTeachers();
                DataLoader.getInstance().studentBeenList = memberBean.getStudents();
                initClassRoom();

                break;
        }
        return true;
    }

    /**
     * Runs once the roster is known: it normalises the selection, may select everyone, registers
     * the roster, sends the set-room request, redraws, then checks the room and notifies it.
     */
    private void initClassRoom() {
        // A selection restored from the room description (u) holds lowercased XMPP accounts: key
        // it by the roster's member codes again.
        for (StudentBean student : studentBeenList) {
            // Example: a map holding "ab12" for code "AB12" ends with key "AB12"; a code already
            // in lowercase is removed and put back unchanged, and unmatched keys stay.
            if (mSelectMap.remove(student.membercode.toLowerCase()) != null) mSelectMap.put(student.membercode, student.membercode);
        }
        // False when the roster is null; true only when every student is selected, for example 25
        // of 25.
        mIsAllSelect = ((studentBeenList != null) && mSelectMap.size() == studentBeenList.size());
        LogUtil.e(TAG, "initClassRoom--mSelectMap--" + AppUtil.encodeToJson(mSelectMap), ISLOG);

        // In class mode, a selection that is empty, or partial while the controller's studentsStr
        // is empty, is replaced by the full roster.
        if ((!mIsAllSelect && TextUtils.isEmpty(InteractionControler.getInstance().studentsStr))
                || mSelectMap.size()==0) {
            if (InteractionControler.getInstance().mIsOpenClassPattern) {
                Log.e(TAG, "initClassRoom -返回课堂管理");
                mIsAllSelect = true;
                for (StudentBean studentBean : studentBeenList) {
                    mSelectMap.put(studentBean.membercode, studentBean.membercode);
                }
            }
        }

        findViewById(R.id.g_view_check).setBackgroundResource(mIsAllSelect ? R.drawable.check_p : R.drawable.check_n);
        InteractionControler.getInstance().setTSList(memberSimpleBeenList, studentBeenList);

        // Joins the non-empty member codes with commas: "A1", "" and "B2" give "A1,B2". The
        // trailing comma is trimmed, and an empty roster gives "".
        String memberCodes = "";
        StudentBean studentBean;
        String memberStr;
        for (int i = 0, j = studentBeenList.size(); i < j; i++) {
            studentBean = studentBeenList.get(i);
            memberStr = studentBean.membercode;
            if (!TextUtils.isEmpty(memberStr)) {
                memberCodes += memberStr + ",";
            }
        }
        if (!Utils.isTextEmpty(memberCodes) && memberCodes.endsWith(",")) {
            memberCodes = memberCodes.substring(0, memberCodes.length() - 1);
        }
        // Uses the controller's room id and 105, and passes null instead of this activity as the
        // callback.
        DataLoader.getInstance().startTaskForResult(TaskType.FlipClassroom_UserSetroom, UserSetRoom.url, UserSetRoom.class,
                DataLoader.getInstance().getClassRoomUserSetRoomParams(InteractionControler.getInstance().getmRoomID(), memberCodes, 105), null);

        getScreenWidth();
        setNotifyChange();

        // The name passed to XmppService.getRoomJID is the school code and class id joined by "_",
        // for example "S01" and "C9" give "S01_C9".
        String roomJIDStr = XmppService.getRoomJID(DataLoader.getInstance().getMemberSchool().getSchoolcode() + "_" + InteractionControler.getInstance().classId);
        InteractionControler.getInstance().checkMuc(roomJIDStr);
        // After the room check, message 25 goes out with the room id and the students' book states
        // are checked.
        InteractionControler.getInstance().sendMessage(25, InteractionControler.getInstance().getmRoomID());
        InteractionControler.getInstance().checkStudentsBookState();
    }

    /**
     * Grid cell: avatar sized to the cell, name, optional student number, check mark, online and
     * book icons.
     */
    class AdapterGrid extends ContentAdapter {

        @Override
        public int getCount() {

            if (studentBeenList == null || studentBeenList.size() == 0) {
                return 0;
            }
            return studentBeenList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = ViewGroup.inflate(ClassroomActivity.this, R.layout.listcell_classroom_member_grid, null);
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            }
            // The avatar height is the cell width minus (columns - 1) * 10dp. With 5 columns, 204
            // px cells and 2 px per dp, this gives 204 - 80 = 124 px. It is set on every getView,
            // so rotation resizes recycled cells.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.findViewById(R.id.imageview_member_avatar).getLayoutParams();
            layoutParams.height = mItemWidth - Utils.dipToPixels(ClassroomActivity.this, (mNumColumns - 1) * 10);
            view.findViewById(R.id.imageview_member_avatar).setLayoutParams(layoutParams);

            StudentBean studentBean = studentBeenList.get(position);
            if (studentBean != null) {
                // Checked when select-all is on or when the code is in the selection.
                if (!mIsAllSelect && !mSelectMap.containsKey(studentBean.getMembercode())) {
                    view.findViewById(R.id.view_check).setBackgroundResource(R.drawable.check_n);
                } else {
                    view.findViewById(R.id.view_check).setBackgroundResource(R.drawable.check_p);
                }
                ImageLoader.getInstance().displayImage(studentBean.getMemberavatar(), (ImageView) view.findViewById(R.id.imageview_member_avatar), ImageLoaderConfigs.displayImageOptionsUserBg);
                // The student number line is hidden when the number is empty.
                if (Utils.isTextEmpty(studentBean.studentno)) {
                    view.findViewById(R.id.textview_member_stuno).setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.textview_member_stuno).setVisibility(View.VISIBLE);
                }
                ((TextView) view.findViewById(R.id.textview_member_stuno)).setText(studentBean.studentno);
                NameZY nameZY = studentBean.membername;
                if (nameZY != null) {
                    ((TextView) view.findViewById(R.id.textview_member_name)).setText(Defines.isLanguageZh(ClassroomActivity.this) ? nameZY.zh : nameZY.en);
                }

                // Icons are reset to offline and no books first, so recycled cells lose old icons
                // and any code outside 101 to 104 shows as offline.
                view.findViewById(R.id.view_bookstatus).setBackgroundResource(R.drawable.no_books_classroommanagement);
                view.findViewById(R.id.view_online).setBackgroundResource(R.drawable.offline_student_classroommanagement);
                int online = InteractionControler.getInstance().getOnlineType(studentBean.membercode);
                switch (online) {
                    case 101://离线
                        view.findViewById(R.id.view_online).setBackgroundResource(R.drawable.offline_student_classroommanagement);
                        view.findViewById(R.id.view_bookstatus).setBackgroundResource(R.drawable.no_books_classroommanagement);
                        break;
                    case 102://在线无更新
                        view.findViewById(R.id.view_online).setBackgroundResource(R.drawable.online_student_classroommanagement);
                        view.findViewById(R.id.view_bookstatus).setBackgroundResource(R.drawable.no_books_classroommanagement);
                        break;
                    case 103://在线有更新
                        view.findViewById(R.id.view_online).setBackgroundResource(R.drawable.online_student_classroommanagement);
                        view.findViewById(R.id.view_bookstatus).setBackgroundResource(R.drawable.updated_books_classroommanagement);
                        break;
                    // 104 draws the online icon with the latest books icon.
                    case 104:
                        view.findViewById(R.id.view_online).setBackgroundResource(R.drawable.online_student_classroommanagement);
                        view.findViewById(R.id.view_bookstatus).setBackgroundResource(R.drawable.latest_books_classroommanagement);
                        break;
                }
            }

            return view;
        }
    }

    /**
     * List row: fixed 40dp height, showing the class name and the student number as well as the
     * name, check mark and status icons.
     */
    class AdapterList extends ContentAdapter {

        @Override
        public int getCount() {

            if (studentBeenList == null || studentBeenList.size() == 0) {
                return 0;
            }
            return studentBeenList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = ViewGroup.inflate(ClassroomActivity.this, R.layout.listcell_classroom_member_list, null);
                // Only new rows get the 40dp height; recycled rows keep the params they already
                // have.
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.dipToPixels(ClassroomActivity.this, 40)));
            }

            StudentBean studentBean = studentBeenList.get(position);
            if (studentBean != null) {
                // Same check rule as the grid: checked when select-all is on or when the code is
                // selected.
                if (!mIsAllSelect && !mSelectMap.containsKey(studentBean.getMembercode())) {
                    view.findViewById(R.id.view_check).setBackgroundResource(R.drawable.check_n);
                } else {
                    view.findViewById(R.id.view_check).setBackgroundResource(R.drawable.check_p);
                }
                ImageLoader.getInstance().displayImage(studentBean.getMemberavatar(), (ImageView) view.findViewById(R.id.imageview_member_avatar), ImageLoaderConfigs.displayImageOptionsUserBg);

                NameZY nameZY = studentBean.getMembername();
                if (nameZY != null) {
                    ((TextView) view.findViewById(R.id.textview_member_name)).setText(Defines.isLanguageZh(ClassroomActivity.this) ? nameZY.zh : nameZY.en);
                }

                MemberBean.ClassBean classBean = studentBean.clazz;
                if (classBean != null) {
                    ((TextView) view.findViewById(R.id.textview_member_class)).setText(Defines.isLanguageZh(ClassroomActivity.this) ? classBean.classnamezh
                            : classBean.classnameen);
                }
                ((TextView) view.findViewById(R.id.textview_member_stuno)).setText(studentBean.studentno);

                // Same offline and no-books defaults as the grid before the online type is
                // applied.
                view.findViewById(R.id.view_bookstatus).setBackgroundResource(R.drawable.no_books_classroommanagement);
                view.findViewById(R.id.view_online).setBackgroundResource(R.drawable.offline_student_classroommanagement);
                int online = InteractionControler.getInstance().getOnlineType(studentBean.membercode);
                switch (online) {
                    case 101://离线
                        view.findViewById(R.id.view_online).setBackgroundResource(R.drawable.offline_student_classroommanagement);
                        view.findViewById(R.id.view_bookstatus).setBackgroundResource(R.drawable.no_books_classroommanagement);
                        break;
                    case 102://在线无更新
                        view.findViewById(R.id.view_online).setBackgroundResource(R.drawable.online_student_classroommanagement);
                        view.findViewById(R.id.view_bookstatus).setBackgroundResource(R.drawable.no_books_classroommanagement);
                        break;
                    case 103://在线有更新
                        view.findViewById(R.id.view_online).setBackgroundResource(R.drawable.online_student_classroommanagement);
                        view.findViewById(R.id.view_bookstatus).setBackgroundResource(R.drawable.updated_books_classroommanagement);
                        break;
                    // 104 draws the online icon with the latest books icon, as in the grid.
                    case 104:
                        view.findViewById(R.id.view_online).setBackgroundResource(R.drawable.online_student_classroommanagement);
                        view.findViewById(R.id.view_bookstatus).setBackgroundResource(R.drawable.latest_books_classroommanagement);
                        break;
                }
            }

            return view;
        }
    }
}
