/*
 * Base dialog that shows one content view filling the window, either inflated from a layout
 * resource or supplied ready-made. onCreate installs that view. showDialog sets a centered,
 * full-size window, blocks back-key and outside-touch cancelling, and shows the dialog. The
 * remaining helpers find children of the content view by id to attach listeners, texts and
 * visibility, so the layout must contain those ids. setContent renders strings containing a div as
 * HTML with tappable links, and other strings as centered plain text.
 */
package com.priledor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.util.LogUtil;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * <p>
 * Description:关于弹出Dialog的基类
 * </p>
 */

public class CustomAlertDialog extends AlertDialog {
	private static final String TAG = "CustomAlertDialog";
	private static final boolean ISLOG = true;
    public Context mContext;
    public View mContentView;

	public CustomAlertDialog(Context context, int resource) {
		super(context);
		
		mContext = context;
		// Inflated with no parent; onCreate later attaches it with full-size params.
		mContentView = ViewGroup.inflate(context, resource, null);
	}
	
	public CustomAlertDialog(Context context, View contentView) {
		super(context);
		this.mContext = context;
		this.mContentView = contentView;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(mContentView, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)); 
		
	}
    
	/**
	 * Replaces the window's attributes with a fresh set rather than editing the current ones, so
	 * every other attribute takes the default of a new LayoutParams.
	 */
	public void getWindowParams(){
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(lp);
    }

    public void showDialog(){
    	try {
    		getWindowParams();
    		// With the next line, back presses and touches outside the window no longer close the
    		// dialog.
    		setCancelable(false);
        	setCanceledOnTouchOutside(false);
        	show();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public void disMiss(){
    	// Skips dismissing when no context was given; failures from dismiss are printed and
    	// ignored.
    	if(mContext != null)
    		try {
    			dismiss();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    }
    
    /**
     * Makes the view with this id close the dialog through disMiss when tapped.
     */
    public void cancelDialogListener(int id) {
        if(mContentView == null) {
            return;
        }
        mContentView.findViewById(id).setOnClickListener(new android.view.View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                disMiss();
            }
        });
    }
    
    public void setPositiveButton(int id,View.OnClickListener click) {
        if(mContentView == null) {
            return;
        }
        mContentView.findViewById(id).setOnClickListener(click);
    }
    
    public void setTitle(int id,Object msg) {
        if(mContentView == null) {
            return;
        }
        // An Integer is read as a string resource id; any type other than Integer or String leaves
        // the text unchanged.
        if(msg instanceof Integer) {
            ((TextView)mContentView.findViewById(id)).setText(mContext.getResources().getString((Integer) msg));
        }else if(msg instanceof String) {
            ((TextView)mContentView.findViewById(id)).setText((String) msg);
        } 
    }
    
    public void setContent(int id,Object msg) {
        if(mContentView == null) {
            return;
        }
        if(msg == null){
            return;
        }
        if(msg instanceof Integer) {
            ((TextView)mContentView.findViewById(id)).setText(mContext.getResources().getString((Integer) msg));
        }
        if(msg instanceof String) {
			String msgContent = (String) msg;
			LogUtil.e(TAG, "msg ==" + msgContent , ISLOG);
        	// Any occurrence of "<div" selects HTML rendering. For example, "<div>Read <a
        	// href=...>here</a></div>" shows "Read here" with "here" tappable, and the text is not
        	// centered.
        	if(msgContent.contains("<div") ){
				((TextView)mContentView.findViewById(id)).setGravity(Gravity.NO_GRAVITY);
				((TextView)mContentView.findViewById(id)).setText(Html.fromHtml(msgContent)); 
				getAURl(msgContent);
				((TextView)mContentView.findViewById(id)).setMovementMethod(LinkMovementMethod.getInstance());
        	}else{
            	((TextView)mContentView.findViewById(id)).setGravity(Gravity.CENTER);
            	((TextView)mContentView.findViewById(id)).setText(msgContent); 
			}
        }
    }
    
    public void setNavbtn(int id,int token){
    	// token goes straight to setVisibility, so it must be View.VISIBLE, INVISIBLE or GONE.
    	mContentView.findViewById(id).setVisibility(token);
    }
    //截取标签中的a  href
	public void getAURl(String statement) {
		org.jsoup.nodes.Document doc = Jsoup
				.parseBodyFragment(statement);
		Elements links = doc.select("div");

		// For each div, takes the joined text of its anchors and the href of its first anchor. It
		// wraps that text in a span whose tap opens the href with ACTION_VIEW.
		for (Element e : links) {
			String result = e.select("a").text();
			final String url = e.select("a").attr("href");
			Log.e("TAG", "Jsoup ======>>" + result + url);
			SpannableString msp = new SpannableString(result);
			msp.setSpan(new ClickableSpan() {

				@Override
				public void onClick(View widget) {
					Intent intent = new Intent();
					intent.setData(Uri.parse(url));
					intent.setAction(Intent.ACTION_VIEW);
					mContext.startActivity(intent); // 启动浏览器
				}
			}, 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
}
