/*
 * A screen for sharing a book resource with chosen students or teachers. It hosts three fragments
 * in one container: a class list, a student picker for one class, and a teacher picker. The
 * student fragments move between each other through turnSelectFragment and turnClassGroupFragment,
 * and the top tabs switch between the student side and the teacher side. onShareClick takes the
 * selected members from the visible picker and sends a share request through DataLoader. The
 * result comes back in taskFinished, which shows a success dialog, broadcasts a message, returns
 * RESULT_OK and closes.
 */
package com.priledor.sidebar;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.model.DataLoader;
import com.model.Defines;
import com.model.MessageManager;
import com.model.TaskType;
import com.galmevia.view.MUPDFReaderView;
import com.util.AppUtil;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.base.BaseFragmentActivity;
import com.lorrazo.hkep.db.bean.response.BaseResponse;
import com.lorrazo.hkep.db.bean.response.EbookGetresources;
import com.lorrazo.hkep.db.bean.response.EbookShareTeachResource;
import com.lorrazo.hkep.db.bean.response.EbookShareresource;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;

import java.text.SimpleDateFormat;

public class ResShareActivity extends BaseFragmentActivity implements ResShareHost {

    /**
     * Built from the "ebook" intent extra and handed to the teacher fragment; onShareClick reads
     * its ebookcode.
     */
    EBookBean mEbookObj;
    EbookGetresources.EbookResource mResObj;
    FragmentManager mFragmentManager = null;
    FragmentTransaction mFragmentTransaction = null;
    /**
     * Fragment now in the container. The tab, share and configuration logic all branch on its
     * runtime type.
     */
    Fragment mCurrentFragment;
    /**
     * Fixed slots: 0 is the class list, 1 is the student picker, 2 is the teacher picker. The
     * fragment instances are reused on every switch.
     */
    Fragment[] mFragment;

    MUPDFReaderView mReaderView;

    public void setReaderView(MUPDFReaderView readerView) {
        mReaderView = readerView;
    }

    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat mFormatTop = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_resshare);

        // A transaction can be committed only once, so each later switch begins a fresh one and
        // stores it in the same field.
        mFragmentManager = getSupportFragmentManager();
        mFragmentTransaction = mFragmentManager.beginTransaction();

        mFragment = new Fragment[3];
        mFragment[0] = new StudentClassGroupFragment();
        mFragment[1] = new StudentSelectFragment();
        mFragment[2] = new TeacherFragment();

        // The class list is always the first page.
        mCurrentFragment = mFragment[0];
        mFragmentTransaction.replace(R.id.group_fragment, mCurrentFragment);
        // commitAllowingStateLoss lets the replace go through even after state has been saved, so
        // the change may be lost on restore.
        mFragmentTransaction.addToBackStack(null);
        mFragmentTransaction.commitAllowingStateLoss();

        try {
            // resType 1 hides the teacher tab, which leaves student sharing as the only choice.
            resType = getIntent().getIntExtra("resType", 0);
            if (resType == 1) {
                findViewById(R.id.textview_teacher).setVisibility(View.GONE);
            }

            // The extras are parsed inside one try, so a failure on any of them skips the steps
            // after it without an error.
            mEbookObj = AppUtil.jsonObjtoBean(getIntent().getStringExtra("ebook"), EBookBean.class);
            ((TeacherFragment)mFragment[2]).setEbookObj(mEbookObj);

            mResObj = AppUtil.jsonObjtoBean(getIntent().getStringExtra("resObj"), EbookGetresources.EbookResource.class);
            ((TextView)findViewById(R.id.textview_resname)).setText(getIntent().getStringExtra("ebookresourcename"));
        } catch (Exception e) {
        }
    }

    public void OnTopbarClick(View view) {
        switch (view.getId()) {
            case R.id.group_back:
                finish();
                break;

            // On the student tab, the picker is brought back when it was last shown; otherwise the
            // class list is.
            case R.id.textview_student:
                // Tapping the student tab while either student fragment is showing does nothing,
                // so the tab styling is not reset.
                if (mCurrentFragment instanceof StudentClassGroupFragment || mCurrentFragment instanceof StudentSelectFragment) {
                    return;
                }
                if (!mIsStudentSelectShow) {
                    mCurrentFragment = mFragment[0];
                } else {
                    mCurrentFragment = mFragment[1];
                }
                mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.replace(R.id.group_fragment, mCurrentFragment);
                mFragmentTransaction.addToBackStack(null);
                mFragmentTransaction.commitAllowingStateLoss();

                view.setBackgroundResource(R.drawable.tab_onclick_share);
                findViewById(R.id.textview_teacher).setBackgroundResource(R.drawable.tab_share);
                ((TextView)view).setTextColor(Color.parseColor("#747786"));
                ((TextView)findViewById(R.id.textview_teacher)).setTextColor(Color.parseColor("#b5b9c4"));
                break;

            case R.id.textview_teacher:
                // The teacher tab always shows slot 2, and tapping it again while it is showing is
                // ignored.
                if (mCurrentFragment instanceof TeacherFragment) {
                    return;
                }

                mCurrentFragment = mFragment[2];
                mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.replace(R.id.group_fragment, mCurrentFragment);
                mFragmentTransaction.addToBackStack(null);
                mFragmentTransaction.commitAllowingStateLoss();

                view.setBackgroundResource(R.drawable.tab_onclick_share);
                findViewById(R.id.textview_student).setBackgroundResource(R.drawable.tab_share);
                ((TextView)view).setTextColor(Color.parseColor("#747786"));
                ((TextView)findViewById(R.id.textview_student)).setTextColor(Color.parseColor("#b5b9c4"));
                break;
        }

    }

    public void onShareClick(View view) {
        String userlist = "";
        // On the class list no members can be chosen yet, so sharing does nothing until a class is
        // opened.
        if (mCurrentFragment instanceof StudentClassGroupFragment) {
            return;
        }
        // Each picker returns its selection as a single string; an empty string shows a prompt
        // that depends on the role instead of sending.
        if (mCurrentFragment instanceof StudentSelectFragment) {
            userlist = ((StudentSelectFragment)mCurrentFragment).getSelectMembers();
            if (Utils.isTextEmpty(userlist)) {
                Defines.showMsgDialog(ResShareActivity.this, getResources().getString(R.string.selectmember_select_student));
                return;
            }
        }
        if (mCurrentFragment instanceof TeacherFragment) {
            userlist = ((TeacherFragment)mCurrentFragment).getSelectMembers();
            if (Utils.isTextEmpty(userlist)) {
                Defines.showMsgDialog(ResShareActivity.this, getResources().getString(R.string.selectmember_select_teacher));
                return;
            }
        }

        // Page number, path, title and id come straight from the launching intent and are passed
        // on without checks.
        String pagenum = getIntent().getStringExtra("pageNum");
        String url = getIntent().getStringExtra("resource_path");
        String name = getIntent().getStringExtra("title");
        String id = getIntent().getStringExtra("id");

        // Runs as a task with this activity as the listener, so the result arrives in taskFinished
        // under the same TaskType.
        DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_EbookShareresource, EbookShareTeachResource.url, EbookShareresource.class,
                DataLoader.getInstance().getEbookShareTeachResourceParams(userlist, mEbookObj.ebookcode, pagenum, name, url, id), this);
    }

    /**
     * Remembers whether the student side is at the picker, so the student tab can bring it back
     * after a visit to the teacher tab.
     */
    boolean mIsStudentSelectShow = false;

    public void setStudentBarTitle(String className) {
        String text = getResources().getString(R.string.share_student);
        // For example, class "3A" gives the share-student label followed by "(" + class label + "
        // 3A)"; an empty class name leaves just the label.
        if (!Utils.isTextEmpty(className)) {
            text += "(" + getResources().getString(R.string.share_class) + " " + className + ")";
        }
        ((TextView)findViewById(R.id.textview_student)).setText(text);
    }

    /**
     * The class and its index are handed to the picker before it is shown, so it has its data when
     * its view is built.
     */
    public void turnSelectFragment(String className, int indepath) {
        ((StudentSelectFragment)mFragment[1]).setParentData(className, indepath);

        mIsStudentSelectShow = true;
        mCurrentFragment = mFragment[1];
        mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.replace(R.id.group_fragment, mCurrentFragment);
        mFragmentTransaction.addToBackStack(null);
        mFragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Clears the picker flag so the student tab later returns to the class list.
     */
    public void turnClassGroupFragment() {
        mIsStudentSelectShow = false;
        mCurrentFragment = mFragment[0];
        mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.replace(R.id.group_fragment, mCurrentFragment);
        mFragmentTransaction.addToBackStack(null);
        mFragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Set from the "resType" intent extra in onCreate; it defaults to 0.
     */
    public int resType = 0;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the change to the member list that is not on screen
        if (mCurrentFragment instanceof TeacherFragment) {
            ((StudentSelectFragment)mFragment[1]).onConfigurationChangedByParent(newConfig);
        } else {
            ((TeacherFragment)mFragment[2]).onConfigurationChangedByParent(newConfig);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        int keyCode = event.getKeyCode();

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:

                // The back key closes the activity on key release and consumes the event, so the
                // fragment back stack is never popped by it; the key press itself still reaches
                // the default dispatch.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    finish();
                    return true;
                }
                break;

        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Only the share task is handled. Every call returns true, whatever the type.
     */
    @Override
    public boolean taskFinished(TaskType type, BaseResponse respone) {
        switch (type) {
            case TaskOrMethod_EbookShareresource: {

                Defines.showMsgDialogListener(ResShareActivity.this, R.string.share_successful, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Defines.dissmissCustomAlertDialog(ResShareActivity.this);
                        // The app-wide message is sent before RESULT_OK is set and the activity
                        // finishes, all inside the dialog button handler, so nothing happens until
                        // the user confirms.
                        MessageManager.getInstance().sendMessage(20, 10007);
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
            break;
        }
        return true;
    }
}
