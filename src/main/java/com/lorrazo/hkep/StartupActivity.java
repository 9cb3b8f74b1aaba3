/*
 * Login screen. The form button (onLoginClick) and an SSO launch both go through startLogin, which
 * starts the AccessToken request. taskFinished then chains the responses. The token response
 * starts the user-info request. User info sets up the member's database and preferences and starts
 * the permission and book-list requests. The book list starts the chat-server login, whose
 * callback opens the home page. taskFinished returns false for the two steps that start further
 * requests and true otherwise. taskError clears the token before the base handling.
 */
package com.lorrazo.hkep;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrarix.SharedPreferencesHandler;
import com.lorrazo.hkep.base.BaseActivity;
import com.lorrazo.hkep.db.DatabaseHelper;
import com.lorrazo.hkep.db.bean.response.AccessToken;
import com.lorrazo.hkep.db.bean.response.BaseResponse;
import com.lorrazo.hkep.db.bean.response.EbookGetBooks;
import com.lorrazo.hkep.db.bean.response.UserInfo;
import com.lorrazo.hkep.db.bean.response.UserPermission;
import com.lorrazo.hkep.db.bean.toBean.UserInfoRespsonseBean;
import com.lorrazo.hkep.home.EBookUtils;
import com.lorrazo.hkep.home.IreaderInformationUtil;
import com.lorrazo.hkep.home.LoadingUtil;
import com.lorrazo.hkep.xmpp.InteractionControler;
import com.model.DataLoader;
import com.model.OperationLog;
import com.model.TaskType;
import com.model.data.UserItem;
import com.priledor.PopupViewNotify;
import com.util.AppUtil;
import com.util.Utils;

import java.util.HashMap;

/**
 * 登入頁: user name and password (or an SSO token from the launching intent) → AccessToken →
 * UserInfo → the member's book list → HomePageActivity. With the "logout" extra the session is
 * cleared and the form is filled from the last user, without logging in.
 */
public class StartupActivity extends BaseActivity {

	private EditText mEditUser;
	private EditText mEditPassword;
	private TextView mTextMessage;
	private PopupViewNotify mPopupViewNotify;
	/**
	 * Stays empty on the SSO path, so the user-info step falls back to the member code.
	 */
	private String mUserAccount = "";
	private String mUserPassword = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = "StartupActivity";
		setContentView(R.layout.activity_startup);
		mEditUser = (EditText) findViewById(R.id.edittext_username);
		mEditPassword = (EditText) findViewById(R.id.edittext_password);
		mTextMessage = (TextView) findViewById(R.id.textview_login_message);

		boolean logout = getIntent().getBooleanExtra("logout", false);
		if (logout) {
			// A logout clears the session and skips SSO below, but the form is still prefilled
			// from the last user.
			HKEPEbookApp.resetUserInfo();
		}
		UserItem last = SharedPreferencesHandler.getUserLast(this);
		if (last != null) {
			mEditUser.setText(last.userAccount);
		}
		if (!logout && isSSoOpen(getIntent())) {
			// SSO: the token of the launching URI is exchanged for our own
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("grant_type", "mpms:sso");
			params.put("access_token", getIntent().getData().getQueryParameter("access_token"));
			startLogin(params);
		}
	}

	public void onLoginClick(View v) {
		// The account is trimmed but the password is not, so spaces in a password count.
		mUserAccount = mEditUser.getText().toString().trim();
		mUserPassword = mEditPassword.getText().toString();
		if (Utils.isTextEmpty(mUserAccount) || Utils.isTextEmpty(mUserPassword)) {
			mTextMessage.setText(R.string.login_input_empty);
			return;
		}
		if (!Utils.isInternetAvaiable(this)) {
			mTextMessage.setText(R.string.network_no_connect);
			return;
		}
		startLogin(DataLoader.getInstance().getLoginParams(this, mUserAccount, mUserPassword));
	}

	private void startLogin(HashMap<String, Object> params) {
		// The old message is cleared and a loading dialog shown. DataLoader reports back through
		// taskFinished or taskError on this activity.
		mTextMessage.setText("");
		LoadingUtil.getInstance().showCustomDialog(this);
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_AccessToken,
				AccessToken.url, AccessToken.class, params, this);
	}

	public void onNotifyClick(View v) {
		// The popup is built once and reused on later clicks.
		if (mPopupViewNotify == null) {
			mPopupViewNotify = new PopupViewNotify(this);
			mPopupViewNotify.setOnItemClickListeners(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// 1 is the version check, the one Home runs
					if (IreaderInformationUtil.setNotifyLoginViewClick(StartupActivity.this, position) == 1) {
						HomePageBaseActivity.checkVersion(StartupActivity.this);
					}
				}
			});
		}
		mPopupViewNotify.showPopupView(this, v, PopupViewNotify.TypeLoginNotify);
	}

	@Override
	public boolean taskFinished(TaskType taskType, BaseResponse response) {
		switch (taskType) {
		case TaskOrMethod_AccessToken:
			AccessToken.Token tokenBean = AppUtil.jsonObjtoBean(response.data, AccessToken.Token.class);
			// The token is kept in HKEPEbookApp.token before user info is requested.
			HKEPEbookApp.token = tokenBean.getAccess_token();
			DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_UserInfo, UserInfo.url,
					UserInfo.class, AppUtil.getHttpParams(), this);
			return false;
		case TaskOrMethod_UserInfo:
			HKEPEbookApp.userInfoRespsonseBean = AppUtil.jsonObjtoBean(response.data, UserInfoRespsonseBean.class);
			// the per-user prefs file is named after the member code, so it is set first
			UserItem userItem = HKEPEbookApp.getUserItem();
			userItem.memberCode = HKEPEbookApp.userInfoRespsonseBean.membercode;
			// On the SSO path no account was typed, so the member code serves as the account.
			userItem.userAccount = Utils.isTextEmpty(mUserAccount) ? userItem.memberCode : mUserAccount;
			userItem.token = HKEPEbookApp.token;
			// each member keeps its own annotation database
			DatabaseHelper.closeUserDb();
			DatabaseHelper.getInstance(this, userItem.memberCode);
			SharedPreferencesHandler.saveAuthLoginResult(this, response.data.toString());
			SharedPreferencesHandler.saveUserLast(this, userItem);
			SharedPreferencesHandler.setLoginTime(this, System.currentTimeMillis());
			// the member's rights (print, sharing, syncdata...) that DataLoader.isMemberRights reads
			DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_user_permission,
					UserPermission.url, UserPermission.class, AppUtil.getHttpParams(), this);
			DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_AuthGetbooks,
					EbookGetBooks.url, EbookGetBooks.class, DataLoader.getGetEbooksParams(), this);
			return false;
		case TaskOrMethod_user_permission:
			DataLoader.getInstance().setMemberRightsList(response.data.getAsJsonObject().get("data"));
			break;
		case TaskOrMethod_AuthGetbooks:
			EbookGetBooks books = AppUtil.jsonObjtoBean(response.data, EbookGetBooks.class);
			// Without a book list the stored lists stay as they were, but login continues.
			if (books != null && books.ebooklist != null) {
				DataLoader.getInstance().saveBookList(this, books.ebooklist);
				DataLoader.getInstance().ebookGridList = books.ebooklist;
				DataLoader.getInstance().ebookList = EBookUtils.packEBookList(books.ebooklist);
			}
			new OperationLog(this).uploadOperationLog("ebooklogin", "");
			InteractionControler.getInstance().loginOpenFire(this, new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(StartupActivity.this, HomePageActivity.class);
					// Clearing the task means Back from home does not return to the login screen.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				}
			});
			break;
		case TaskOrMethod_ProductGetsystemmessageVersion:
			HomePageBaseActivity.showVersionDialog(this, response);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void taskError(TaskType taskType, BaseResponse response) {
		// Any failed step, not only the token request, leaves the app without a token.
		HKEPEbookApp.token = "";
		super.taskError(taskType, response);
	}
}
