/*
 * Shows who a textbook resource is shared with, in separate teacher and student tables, with a
 * read summary, and lets the user cancel or redo the share. onCreate parses the ebook and resource
 * from intent JSON, builds the view, then asks DataLoader for the share list. taskFinished turns
 * the response into JSONArrays kept in mStudents and mTeachers, which setConfigurationChangedType
 * reuses to lay the tables out again after a rotation. Cancelling sends a remove request whose
 * completion shows a dialog, posts a MessageManager message and closes the screen. Re-sharing
 * opens ResShareActivity for a result and refetches one second after it returns OK.
 */
package com.priledor.sidebar;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priledor.ResSharedMsgLayout;
import com.model.DataLoader;
import com.model.Defines;
import com.model.MessageManager;
import com.model.TaskType;
import com.util.AppUtil;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.response.BaseResponse;
import com.lorrazo.hkep.db.bean.response.EbookGetResourcesShared;
import com.lorrazo.hkep.db.bean.response.EbookGetTeachResourcesShared;
import com.lorrazo.hkep.db.bean.response.EbookGetresources;
import com.lorrazo.hkep.db.bean.response.EbookResourceRemove;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResSharedActivity extends BaseShareActivity {
    private ResSharedMsgLayout mTeacherMsgLayout;
    private ResSharedMsgLayout mStudentMsgLayout;
    /**
     * Student share rows in the JSON shape ResSharedMsgLayout reads; null until the first response
     * arrives, so layout passes made before then hand null to the tables.
     */
    private JSONArray mStudents;
    /**
     * Teacher share rows, built and reused the same way as mStudents.
     */
    private JSONArray mTeachers;
    private int screen_width;
    private JSONObject mResourceObj;
    private int mScreenOrientation;
    EbookGetresources.EbookResource mResObj;
    EBookBean mEbookObj;
    protected final int Dialog_Normal = 0;
    Handler mHandler;
    /**
     * Sent as the mode parameter of the remove request issued by the cancel button.
     */
    String mode="unshare";
    /**
     * Resource type from the intent, default 0, forwarded unchanged to ResShareActivity when
     * re-sharing.
     */
    public int resType=0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
        // Parse failures are only logged; the request at the end of onCreate reads
        // mResObj.resourcecode, so the "resObj" extra must be present and parseable.
        mEbookObj = AppUtil.jsonObjtoBean(getIntent().getStringExtra("ebook"), EBookBean.class);
        mResObj = AppUtil.jsonObjtoBean(getIntent().getStringExtra("resObj"), EbookGetresources.EbookResource.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        resType = getIntent().getIntExtra("resType",0);

        //课本资源共享信息
        initView();
        // The response comes back through taskFinished under
        // TaskOrMethod_EbookGetTeachResourcesShared, with this activity as the callback.
        DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_EbookGetTeachResourcesShared, EbookGetTeachResourcesShared.url, EbookGetResourcesShared.class,
                DataLoader.getInstance().getTeachResourceSharedParams(mResObj.resourcecode),
                this);
    }

    int useNum=0;
    int readNum=0;

    /**
     * Must run before taskFinished, which relies on the content view and both table views found
     * here.
     */
    private void initView() {
        setContentView(R.layout.activity_resshared);
        screen_width = getWindowManager().getDefaultDisplay().getWidth();
        TextView mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText(getIntent().getStringExtra("ebookresourcename"));
        mTeacherMsgLayout = (ResSharedMsgLayout) findViewById(R.id.resource_shared_teather_layout);
        mStudentMsgLayout = (ResSharedMsgLayout) findViewById(R.id.resource_shared_student_layout);
        mScreenOrientation = getResources().getConfiguration().orientation;
        // No data has arrived yet, so both tables get null arrays here; at this point the call
        // mainly sizes the header cells.
        setConfigurationChangedType();
        // Message 10 from MessageManager closes the screen; this registration is undone in
        // onDestroy.
        mHandler =new Handler(){
            @Override
            public void handleMessage(Message msg){
                super.handleMessage(msg);
                if(msg.what==10){//取消共享
                    finish();
                }
            }
        };
        MessageManager.getInstance().setHandlerListenner(mHandler);
        // Removes the share for this resource; the result is handled in the
        // TaskOrMethod_EbookResourceRemove branch of taskFinished.
        findViewById(R.id.tv_cancel_shared).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_EbookResourceRemove, EbookResourceRemove.url, EbookResourceRemove.class,
                        DataLoader.getInstance().getResourceRemoveParams(mResObj.resourcecode,mode),
                        ResSharedActivity.this);
            }
        });
    }

    /**
     * Re-reads width and orientation, then reruns the layout, so tables and headers are rebuilt
     * from the cached rows without a new request.
     */
    public void onConfigurationChanged(Configuration paramConfiguration) {
        super.onConfigurationChanged(paramConfiguration);
        this.screen_width = getWindowManager().getDefaultDisplay().getWidth();
        this.mScreenOrientation = paramConfiguration.orientation;
        setConfigurationChangedType();
    }

    /**
     * Pushes the current configuration back into the resources, re-inits both tables with the
     * cached rows, then sizes the header cells as fractions of the usable width.
     */
    public void setConfigurationChangedType() {
        Configuration localDisplayMetrics1 = getResources().getConfiguration();
        DisplayMetrics localDisplayMetrics2 = getResources().getDisplayMetrics();
        getResources().updateConfiguration(localDisplayMetrics1, localDisplayMetrics2);
        this.mScreenOrientation = localDisplayMetrics1.orientation;
        if (this.mStudentMsgLayout != null) {
            this.mStudentMsgLayout.initStudentLayout(this.mStudents, this.screen_width, this.mScreenOrientation);
        }
        if (this.mTeacherMsgLayout != null) {
            this.mTeacherMsgLayout.initTeacherLayout(this.mTeachers, this.screen_width, this.mScreenOrientation);
        }


        int currWidth = 0;

        // Landscape leaves a 20dp margin and portrait uses the full width; any other orientation
        // leaves currWidth at 0. Example: portrait width 1080 gives top01 108, top02 120, top03
        // 135 and top04 to top06 216 px each.
        if (mScreenOrientation == Configuration.ORIENTATION_LANDSCAPE) { // 横屏
            currWidth = screen_width - Utils.dipToPixels(this, 20);
        } else if (mScreenOrientation == Configuration.ORIENTATION_PORTRAIT) { // 竖屏
            currWidth = screen_width;
        }
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(currWidth / 10, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams1.gravity = Gravity.CENTER;
        findViewById(R.id.resource_top01).setLayoutParams(layoutParams1);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(currWidth / 9, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams2.gravity = Gravity.CENTER;
        findViewById(R.id.resource_top02).setLayoutParams(layoutParams2);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(currWidth / 8, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams3.gravity = Gravity.CENTER;
        findViewById(R.id.resource_top03).setLayoutParams(layoutParams3);
        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(currWidth / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams4.gravity = Gravity.CENTER;
        findViewById(R.id.resource_top04).setLayoutParams(layoutParams4);
        LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(currWidth / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams5.gravity = Gravity.CENTER;
        findViewById(R.id.resource_top05).setLayoutParams(layoutParams5);
        LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(currWidth / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams6.gravity = Gravity.CENTER;
        findViewById(R.id.resource_top06).setLayoutParams(layoutParams6);

        // The second header row uses elevenths and fifths, less fixed dp margins, and top3 and
        // top5 get a fixed 70dp height. Example: width 1080 at density 2 gives top1 1080/11 = 98
        // minus 10, so 88 px.
        LinearLayout.LayoutParams layoutParams11 = new LinearLayout.LayoutParams(currWidth / 11 - Utils.dipToPixels(this, 5),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams11.gravity = Gravity.CENTER;
        findViewById(R.id.resource_top1).setLayoutParams(layoutParams11);
        LinearLayout.LayoutParams layoutParams12 = new LinearLayout.LayoutParams(currWidth / 11 - Utils.dipToPixels(this, 5),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams12.gravity = Gravity.CENTER;
        findViewById(R.id.resource_top2).setLayoutParams(layoutParams12);
        LinearLayout.LayoutParams layoutParams13 = new LinearLayout.LayoutParams(currWidth / 11,
                Utils.dipToPixels(this, 70));
        layoutParams13.gravity = Gravity.CENTER;
        findViewById(R.id.resource_top3).setLayoutParams(layoutParams13);
        LinearLayout.LayoutParams layoutParams14 = new LinearLayout.LayoutParams(currWidth / 5 - Utils.dipToPixels(this, 35),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams14.gravity = Gravity.CENTER;
        findViewById(R.id.resource_top4).setLayoutParams(layoutParams14);
        LinearLayout.LayoutParams layoutParams15 = new LinearLayout.LayoutParams(currWidth / 5,
                Utils.dipToPixels(this, 70));
        layoutParams15.gravity = Gravity.CENTER;
        findViewById(R.id.resource_top5).setLayoutParams(layoutParams15);
        LinearLayout.LayoutParams layoutParams16 = new LinearLayout.LayoutParams(currWidth / 5 - Utils.dipToPixels(this, 30),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams16.gravity = Gravity.CENTER;
        findViewById(R.id.resource_top6).setLayoutParams(layoutParams16);
        LinearLayout.LayoutParams layoutParams17 = new LinearLayout.LayoutParams(currWidth / 5 - Utils.dipToPixels(this, 30),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams17.gravity = Gravity.CENTER;
        findViewById(R.id.resource_top7).setLayoutParams(layoutParams17);
    }

    /**
     * Dispatches button clicks by view id: back closes the screen, and re-share forwards this
     * screen's extras to ResShareActivity under request code 1111.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_go_back:
                finish();
                break;
            case R.id.btn_res_share://重新共享
                Intent toIntent = new Intent(this, ResShareActivity.class);
                // Ebook and resource are re-encoded to JSON, the same form onCreate parsed them
                // from.
                toIntent.putExtra("ebook", AppUtil.encodeToJson(mEbookObj));
                toIntent.putExtra("resObj", AppUtil.encodeToJson(mResObj));
                toIntent.putExtra("ebookresourcename", getIntent().getStringExtra("ebookresourcename"));
                // page arrived as an int and pageNum as a String, so each is read and passed on in
                // its own type.
                toIntent.putExtra("page", (int) getIntent().getIntExtra("page", 0));
                toIntent.putExtra("pageNum", getIntent().getStringExtra("pageNum"));
                toIntent.putExtra("resource_path", getIntent().getStringExtra("resource_path"));
                toIntent.putExtra("title", getIntent().getStringExtra("title"));
                toIntent.putExtra("id", getIntent().getStringExtra("id"));
                toIntent.putExtra("resType", resType);
                startActivityForResult(toIntent, 1111);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result triggers the refresh, whatever the request code.
        if(resultCode == RESULT_OK){
            //重新共享后刷新共享信息
            Handler handler = new Handler();
            // The refetch runs one second later on a new main-thread Handler, and its response
            // goes through taskFinished just like the first load.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_EbookGetTeachResourcesShared, EbookGetTeachResourcesShared.url, EbookGetResourcesShared.class,
                            DataLoader.getInstance().getTeachResourceSharedParams(mResObj.resourcecode),
                            ResSharedActivity.this);
                }
            },1000l);

        }
    }

    @Override
    public boolean taskFinished(TaskType task, BaseResponse result) {
        switch (task) {
            case TaskOrMethod_EbookGetTeachResourcesShared:
                // Both user lists become display rows, and each section is shown only when it has
                // at least one row; otherwise its label, container and table are set to GONE.
                EbookGetTeachResourcesShared bean = AppUtil.jsonObjtoBean(result.data, EbookGetTeachResourcesShared.class);
                mStudents = studentToShareInfo(bean.share_to.students);
                mTeachers = studentToShareInfo(bean.share_to.teachers);
                if (mStudents != null && mStudents.length() > 0) {
                    hideStuView(true);
                    mStudentMsgLayout.initStudentLayout(mStudents, screen_width, mScreenOrientation);
                } else {
                    hideStuView(false);
                }
                if (mTeachers != null && mTeachers.length() > 0) {
                    hideTeaView(true);
                    mTeacherMsgLayout.initTeacherLayout(mTeachers, screen_width, mScreenOrientation);
                } else {
                    hideTeaView(false);
                }
                // The summary uses the student table's readNum and the student row count; teacher
                // rows do not enter it.
                count(mStudentMsgLayout.readNum,mStudentMsgLayout.readNum,mStudents.length());

                break;
            case TaskOrMethod_EbookResourceRemove:
                // When the dialog is confirmed it is dismissed, message 20 with 10007 is sent
                // through MessageManager, and the screen closes.
                Defines.showMsgDialogListener(ResSharedActivity.this, R.string.share_cancel_sharing, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Defines.dissmissCustomAlertDialog(ResSharedActivity.this);
                        MessageManager.getInstance().sendMessage(20,10007);
                        finish();
                    }
                });
                break;
        }
        return true;
    }

    /**
     * true makes the student label, container and table visible, and false sets all three to GONE
     * together.
     */
    public void hideStuView(boolean isHide) {
        findViewById(R.id.tv_student).setVisibility(isHide ? View.VISIBLE : View.GONE);
        findViewById(R.id.student_layout).setVisibility(isHide ? View.VISIBLE : View.GONE);
        mStudentMsgLayout.setVisibility(isHide ? View.VISIBLE : View.GONE);
    }

    /**
     * Same as hideStuView for the teacher label, container and table.
     */
    public void hideTeaView(boolean isHide) {
        findViewById(R.id.tv_teacher).setVisibility(isHide ? View.VISIBLE : View.GONE);
        findViewById(R.id.teacher_layout).setVisibility(isHide ? View.VISIBLE : View.GONE);
        mTeacherMsgLayout.setVisibility(isHide ? View.VISIBLE : View.GONE);
    }

    /**
     * 使用量和阅读量
     */
    public void count(int used, int readNum,int share_to) {
        ((TextView) findViewById(R.id.readNum)).setText(String.format(getString(R.string.res_share_readnum), used + "/" + share_to));
        // The percentage is readNum / share_to * 100, with a zero count replaced by 1. Example: 3
        // of 4 gives 75.0%, and 0 sharers gives 0.0%. The first label shows used/share_to, such as
        // "3/4".
        double b = ((double) readNum / (double) (share_to==0?1:share_to)) * 100;
        ((TextView) findViewById(R.id.useNum)).setText(String.format(getString(R.string.res_share_usenum), new DecimalFormat("0.0").format(b)) + "%");
    }

    /**
     * 将服务器返回返回的json数据转化为界面上显示的json格式
     */
    public JSONArray studentToShareInfo(ArrayList<EbookGetTeachResourcesShared.User> students) {

        // Builds one JSONObject per user. Students with role SDNT get their name, grade, class and
        // class number. Everyone else gets comma-joined subjects, grades and classes from
        // teacher_info. Every row also gets the member name, the share start and end, and the read
        // flag stored under both resourcestatus and is_used.
        JSONArray IroShareinfo = new JSONArray();
        for (int i = 0; i < students.size(); i++) {
            EbookGetTeachResourcesShared.User student = students.get(i);

            JSONObject ItemJson = new JSONObject();
            try {
                // Any role other than SDNT is read through teacher_info, so those users need that
                // object filled.
                if ("SDNT".equals(student.userrole)) {
                    ItemJson.put("subjectname", initName(student.user_name));
                    ItemJson.put("gradename", initName(student.student_info.gradename));
                    ItemJson.put("classname", initName(student.student_info.classname));
                    ItemJson.put("studentno", student.student_info.class_no);
                } else {
                    ItemJson.put("subjectname", initArrayToStr(student.teacher_info.subjects));
                    ItemJson.put("gradename", initArrayToStr(student.teacher_info.grades));
                    ItemJson.put("classname", initArrayToStr(student.teacher_info.classes));
                }
                //共享成员显示
                ItemJson.put("membername", initName(student.user_name));
                //共享开始时间
                ItemJson.put("starttime", student.share_start);
                // 共享 结束时间
                ItemJson.put("endtime", student.share_end);
                ItemJson.put("resourcestatus", student.read);
                ItemJson.put("is_used", student.read);

                IroShareinfo.put(ItemJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return IroShareinfo;

    }

    public String initName(String name) throws JSONException {
        JSONObject nameObj = new JSONObject();
        nameObj.put("zh", name);
        nameObj.put("en", name);
        return name;
    }

    public JSONArray initArray(String[] strs) throws JSONException {
        JSONArray arr = new JSONArray();
        for (String str : strs) {
            arr.put(str);
        }
        return arr;
    }

    public String initArrayToStr(String[] strs) throws JSONException {
        // Joins with commas and strips the trailing one: {"Math","Art"} gives "Math,Art"; null or
        // an empty array gives "".
        if (strs == null) return "";
        String result = "";
        for (String str : strs) {
            result += str + ",";
        }
        if (result.endsWith(",")) {
            result = result.substring(0, result.lastIndexOf(","));
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with setHandlerListenner in initView.
        MessageManager.getInstance().removeHandlerListenner(mHandler);
    }
}
