/*
 * Shows a modal dialog that collects a video title and description, plus an external link for type
 * 2. It also offers a public or private choice and an extra on/off toggle, and checks the title
 * with the server before reporting a step code. The constructor inflates the view and wires all
 * listeners; callers register a FinishListener and then call show(). Pressing next shows a
 * progress dialog and starts a lookup task whose result arrives in taskFinished. Only a 404 error
 * there lets the flow continue, turning mDialogType, mPublicType and isAddEx into a step code. Any
 * other result shows a message, and cancel dismisses the dialog and reports step 4.
 */
package com.lorrazo.hkep.filpclassroom;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.TextView;

import com.model.DataLoader;
import com.model.Defines;
import com.model.TaskListener;
import com.model.TaskType;
import com.util.Utils;
import com.lorrazo.hkep.R;

import org.json.JSONObject;

public class FilpClassRoomDialog implements TaskListener {

    /**
     * Values for the type argument; the constructor tests only for 2, which retitles the dialog,
     * shows the link row and makes the link field required in the watcher.
     */
    public static final int dialogType1 = 1;// 输入视频相关信息
    public static final int dialogType2 = 2;// vedio来自外站

    private Dialog mDialog;
    private View mDialogView;
    private Context mContext;

    /**
     * Whether the extra toggle (view_slide) is on; together with mPublicType it picks the step
     * code in taskFinished and the label of the next button.
     */
    private boolean isAddEx = false;
    private int mDialogType;
    private static final String PUBLIC_TYPE = "allAccount";
    private static final String SPECIL_TYPE = "specilAccount";
    /**
     * Holds one of the two constants above and is compared only with equals against PUBLIC_TYPE
     * when the step code is chosen.
     */
    private String mPublicType = PUBLIC_TYPE;
    private TextView mNextTv;

    private int mVedioType;

    FinishListener mFinishListener;
    ProgressDialog mProgressDialog;

    public FilpClassRoomDialog(Context context, int type) {
        mContext = context;
        mDialog = new Dialog(mContext, R.style.Msg_Dialog);
        mDialogView = View.inflate(mContext, R.layout.dialog_filp_classroom, null);
        mDialog.setContentView(mDialogView);
        mNextTv = (TextView) mDialogView.findViewById(R.id.tv_next);
        // Non-VIP teachers cannot pick public: the public row and divider are hidden, private is
        // preselected and the toggle is disabled and drawn off, so a successful lookup reports
        // step 2.
        if (!DataLoader.getInstance().isVipTeacher()) {
            mDialogView.findViewById(R.id.rl_public).setVisibility(View.GONE);
            mDialogView.findViewById(R.id.view_fengexian).setVisibility(View.GONE);
            mDialogView.findViewById(R.id.iv_priivate_select).setVisibility(View.VISIBLE);
            mDialogView.findViewById(R.id.view_slide).setEnabled(false);
            mDialogView.findViewById(R.id.group_ex).setVisibility(View.GONE);
            isAddEx = false;
            mDialogView.findViewById(R.id.view_slide).setBackgroundResource(R.drawable.off_btn_classroommanagement);
            mPublicType = SPECIL_TYPE;
            mNextTv.setText(R.string.title_of_next);
        } else {
            isAddEx = true;
            mDialogView.findViewById(R.id.view_slide).setBackgroundResource(R.drawable.on_btn_classroommanagement);
            mPublicType = PUBLIC_TYPE;
            mNextTv.setText(R.string.title_of_next);
        }
        if (type == 2) {
            ((TextView) mDialogView.findViewById(R.id.tv_dialog_title)).setText(mContext
                    .getString(R.string.title_of_vedio_from_other_website));
            mDialogView.findViewById(R.id.rl_vedioLink).setVisibility(View.VISIBLE);
        }
        mDialogType = type;
        // Centers the window and sizes it to its content; with both cancel flags false the back
        // key and outside touches do not close it, and within this class only the cancel button
        // calls dissmiss.
        LayoutParams lp = mDialog.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = LayoutParams.WRAP_CONTENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        mDialog.onWindowAttributesChanged(lp);
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        setOnClickListener();
    }

    public void setFinishListener(FinishListener listener) {
        this.mFinishListener = listener;
    }

    private void setOnClickListener() {
        mDialogView.findViewById(R.id.tv_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener hears step 4, and step 4 is reported
                // from nowhere else.
                dissmiss();
                if (mFinishListener != null)
                    mFinishListener.onFinish(4);
            }
        });

        mDialogView.findViewById(R.id.rl_public).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing public reveals group_ex, re-enables the toggle and resets it to on;
                // mVedioType records 1 for public and 2 for private.
                mVedioType = 1;
                mDialogView.findViewById(R.id.group_ex).setVisibility(View.VISIBLE);
                mDialogView.findViewById(R.id.iv_public_select).setVisibility(View.VISIBLE);
                mDialogView.findViewById(R.id.iv_priivate_select).setVisibility(View.GONE);
                mDialogView.findViewById(R.id.view_slide).setEnabled(true);
                mDialogView.findViewById(R.id.view_slide).setBackgroundResource(R.drawable.on_btn_classroommanagement);
                isAddEx = true;
                mPublicType = PUBLIC_TYPE;
                mNextTv.setText(R.string.title_of_next);
            }
        });
        mDialogView.findViewById(R.id.rl_private).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing private hides group_ex and forces the toggle off and disabled, so under
                // SPECIL_TYPE the toggle no longer affects the step code.
                mVedioType = 2;
                mDialogView.findViewById(R.id.group_ex).setVisibility(View.GONE);
                mDialogView.findViewById(R.id.iv_public_select).setVisibility(View.GONE);
                mDialogView.findViewById(R.id.iv_priivate_select).setVisibility(View.VISIBLE);
                mDialogView.findViewById(R.id.view_slide).setEnabled(false);
                mDialogView.findViewById(R.id.view_slide).setBackgroundResource(R.drawable.off_btn_classroommanagement);
                isAddEx = false;
                mPublicType = SPECIL_TYPE;
                mNextTv.setText(R.string.title_of_next);
            }
        });
        mDialogView.findViewById(R.id.view_slide).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the toggle off the next button reads title_of_cucen instead of
                // title_of_next, matching step 0 or 3 instead of 1.
                isAddEx = !isAddEx;
                mDialogView.findViewById(R.id.view_slide).setBackgroundResource(
                        isAddEx ? R.drawable.on_btn_classroommanagement : R.drawable.off_btn_classroommanagement);
                mNextTv.setText(isAddEx ? R.string.title_of_next : R.string.title_of_cucen);
            }
        });
        mNextTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog stays up until taskFinished removes it; the title is sent
                // exactly as typed, without trimming.
                showDialogCustom();
                String title = ((EditText) mDialogView.findViewById(R.id.tv_video_title)).getText().toString();
                DataLoader.getInstance().startTaskForResult(TaskType.FlipClassroom_VideoGetvideobytitle, DataLoader.FLIP_VIDEO_URL + "getvideobytitle",
                        DataLoader.getInstance().getVideoGetvideobytitleParams(title), FilpClassRoomDialog.this);
            }
        });
        // One watcher is shared by all three fields; on any edit it recomputes the next button,
        // greyed (#CCCCCC) and disabled when a required field is empty, blue and enabled
        // otherwise.
        TextWatcher watcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                // For type 2 the link is required too; for other types only title and description
                // count, so title "A" with an empty description still disables next.
                if (mDialogType == 2) {
                    boolean temp = TextUtils.isEmpty(((EditText) mDialogView.findViewById(R.id.tv_video_title))
                            .getText().toString())
                            || TextUtils.isEmpty(((EditText) mDialogView.findViewById(R.id.tv_video_description))
                                    .getText().toString())
                            || TextUtils.isEmpty(((EditText) mDialogView.findViewById(R.id.tv_video_link)).getText()
                                    .toString());
                    mNextTv.setTextColor(Color.parseColor(temp ? "#CCCCCC" : "#4992e8"));
                    mNextTv.setEnabled(!temp);
                } else {
                    boolean temp = TextUtils.isEmpty(((EditText) mDialogView.findViewById(R.id.tv_video_title))
                            .getText().toString())
                            || TextUtils.isEmpty(((EditText) mDialogView.findViewById(R.id.tv_video_description))
                                    .getText().toString());
                    mNextTv.setTextColor(Color.parseColor(temp ? "#CCCCCC" : "#4992e8"));
                    mNextTv.setEnabled(!temp);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        ((EditText) mDialogView.findViewById(R.id.tv_video_title)).addTextChangedListener(watcher);
        ((EditText) mDialogView.findViewById(R.id.tv_video_description)).addTextChangedListener(watcher);
        ((EditText) mDialogView.findViewById(R.id.tv_video_link)).addTextChangedListener(watcher);
    }

    public void setPublishData(JSONObject publish) {
        // Prefills only the title; setText fires the shared watcher, so the next button state is
        // refreshed right away.
        if (publish == null)
            return;
        ((EditText) mDialogView.findViewById(R.id.tv_video_title)).setText(publish.optString("title"));
    }

    public void setLinkDraftData(JSONObject publish) {
        // Prefills title, description and link from the keys title, description and vurl; with all
        // three non-empty a type-2 dialog has next enabled.
        if (publish == null)
            return;
        ((EditText) mDialogView.findViewById(R.id.tv_video_title)).setText(publish.optString("title"));
        ((EditText) mDialogView.findViewById(R.id.tv_video_description)).setText(publish.optString("description"));
        ((EditText) mDialogView.findViewById(R.id.tv_video_link)).setText(publish.optString("vurl"));
    }

    public String getTitleText() {
        // Reads the live field text, falling back to an empty string only when mDialogView is
        // null; the two getters below follow the same rule.
        return mDialogView != null ? ((EditText) mDialogView.findViewById(R.id.tv_video_title)).getText().toString()
                : "";
    }

    public String getDescriptionText() {
        return mDialogView != null ? ((EditText) mDialogView.findViewById(R.id.tv_video_description)).getText()
                .toString() : "";
    }

    public String getLinkText() {
        return mDialogView != null ? ((EditText) mDialogView.findViewById(R.id.tv_video_link)).getText().toString()
                : "";
    }

    public void dissmiss() {
        // The guards make repeated calls harmless: dissmiss does nothing when hidden and show does
        // nothing when already showing.
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
    }

    public void show() {
        if (mDialog != null && !mDialog.isShowing())
            mDialog.show();
    }

    /**
     * Receives the step code: 4 on cancel, otherwise 0 to 3 from taskFinished after a 404 lookup.
     */
    public static interface FinishListener {
        void onFinish(int step);
    }

    @Override
    public void taskStarted(TaskType type) {
    }

    @Override
    public void taskProgress(TaskType type, int current, int total) {
    }

    @Override
    public void taskFinished(TaskType type, Object obj) {
        // The progress dialog is removed first, so it closes even when obj is null and nothing
        // else happens.
        removeDialogCustom();
        if (obj != null) {
            if (type == TaskType.FlipClassroom_VideoGetvideobytitle) {
                // Errors arrive as java.lang.Error; a message equal to 404 in any letter case
                // continues the flow, and any other message is shown to the user.
                if (obj instanceof Error) {
                    Error error = (Error) obj;
                    String msg = error.getMessage();
                    if (!Utils.isTextEmpty(msg) && msg.equalsIgnoreCase("404")) {

                        if (mFinishListener != null) {
                            // Example: type 2, public, toggle off gives 3; type 1 with the same
                            // choices gives 0; private gives 2 for either type; public with the
                            // toggle on gives 1.
                            if (mDialogType == 2) {
                                mFinishListener
                                        .onFinish(mPublicType.equals(PUBLIC_TYPE) ? (isAddEx ? 1 : 3) : 2);
                            } else {
                                mFinishListener
                                        .onFinish(mPublicType.equals(PUBLIC_TYPE) ? (isAddEx ? 1 : 0) : 2);
                            }
                        }
                    } else {
                        Defines.showMsgDialog(mContext, msg);
                    }
                } else {
                    // Any non-error result shows flipcr_create_exits and leaves the dialog open
                    // without calling the listener.
                    switch (type) {
                    case FlipClassroom_VideoGetvideobytitle:
                        Defines.showMsgDialog(mContext, R.string.flipcr_create_exits);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void taskIsCanceled(TaskType type) {
    }

    public void showDialogCustom() {
        // Cancels any visible progress first, then lazily creates a single ProgressDialog that
        // later calls reuse.
        removeDialogCustom();
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(false);
        }
        try {
            mProgressDialog.show();
            // The custom layout is set after show() because ProgressDialog installs its own
            // content when first shown, which would replace a view set earlier.
            mProgressDialog.setContentView(R.layout.loading_custom);
        } catch (Exception e) {
            // A failure while showing is only printed, so the click handler still goes on to start
            // the lookup.
            e.printStackTrace();
        }
    }

    public void removeDialogCustom() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                // Uses cancel rather than dismiss; exceptions are printed and swallowed so
                // taskFinished still reaches its result handling.
                mProgressDialog.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
