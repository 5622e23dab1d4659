/*
 * Gates entry to the app behind the password settings stored under "cfg_password", offering a
 * typed password, a fingerprint or a security question. Each resume rebuilds the screen: when the
 * "fingerprint" flag is true and the helper reports it is available, the fingerprint layout is
 * shown and this activity registers as both fingerprint listeners; otherwise the password layout
 * is shown. A matching password (doLogin), a correct security answer and a fingerprint success all
 * end in finishLogin, which clears the password-required setting and closes the activity. onPause
 * stops the listening that onResume may have started.
 */
package net.zalvodex.easysmb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.google.gson.JsonObject;

import net.zalvodex.easysmb.utils.BaseActivity;
import net.zalvodex.easysmb.utils.DialogHelper;
import net.zalvodex.easysmb.utils.FingerprintHelper;
import net.zalvodex.easysmb.utils.PreferenceStore;
import net.zalvodex.easysmb.utils.Toaster;
import net.zalvodex.icomoon.IcomoonButton;

public class ActLogin extends BaseActivity implements FingerprintHelper.FailureListener,FingerprintHelper.SuccessListener {
	private FingerprintHelper fingerprintHelper = null;
	private Toaster notifier = null;
	/**
	 * Holds this activity so the security-answer callback can pass it as a context, since inside
	 * that anonymous class `this` is the callback.
	 */
	private ActLogin activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		notifier = new Toaster(getApplicationContext());
		this.activity = this;
	}
	@Override
	public void onResume() {
		super.onResume();
		JsonObject config = PreferenceStore.getSetting("cfg_password",getApplicationContext());
		// A new helper is created on every resume, so onPause always has one to stop, whichever
		// layout was chosen.
		fingerprintHelper = new FingerprintHelper(this);
		// The fingerprint layout needs both the stored flag and a true isAvailable(); if either
		// fails, control falls through to the password layout.
		if (config.has("fingerprint") && config.get("fingerprint").getAsBoolean()) {
			if(fingerprintHelper.isAvailable()){
				setContentView(R.layout.act_login_fingerprint);
				Button btn = (Button) findViewById(R.id.btn_security_question);
				Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
				setSupportActionBar(toolbar);
				setTitle(R.string.app_name);
				fingerprintHelper.setSuccessListener(this);
				fingerprintHelper.setFailureListener(this);
				fingerprintHelper.startListening();
				// The question button appears only when a stored question is non-blank after
				// trimming; "  " counts as absent.
				if (config.has("security_question") && !config.get("security_question").getAsString().trim().equals("")) {
					btn.setVisibility(View.VISIBLE);
				}
				// Returning here skips the password setup below, so in fingerprint mode the input
				// type and the scroll touch listener are never applied.
				return;
			}
		}
		setContentView(R.layout.act_login);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle(R.string.app_name);
		// Keeps the keyboard from opening as soon as the password screen appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		IcomoonButton btn = (IcomoonButton) findViewById(R.id.btn_security_question);
		if (config.has("security_question") && !config.get("security_question").getAsString().trim().equals("")) {
			btn.setVisibility(View.VISIBLE);
		}
		applyPasswordInputType();
		ScrollView scrollView = (ScrollView) findViewById(R.id.scroll);
		// A touch on the scroll area hides the keyboard while the password field has focus;
		// returning false lets the scroll view still handle the touch.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				EditText pas = (EditText) findViewById(R.id.edt_password);
				if (pas.hasFocus())
				{
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				}
				return false;
			}
		});
	}
	/**
	 * Set PIN input
	 * */
	private void applyPasswordInputType() {
		JsonObject config = PreferenceStore.getSetting("cfg_password",getApplicationContext());
		// Numeric keyboard only when the stored password is digits with an optional single dot
		// part, e.g. "1234" or "12.5"; "ab12" keeps the layout's input type. Masking is set again
		// because changing the input type replaces it.
		if (config.has("password") && config.get("password").getAsString().matches("\\d+(?:\\.\\d+)?")) {
			EditText edtPassword = (EditText) findViewById(R.id.edt_password);
			edtPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
			edtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
	}
	/**
	 * do login
	 */
	public void doLogin(View v) {
		EditText edtPass = (EditText) findViewById(R.id.edt_password);
		// Only-whitespace input counts as missing, but the comparison below uses the untrimmed
		// text, so "1234 " does not match a stored "1234".
		if (edtPass.getText().toString().trim().equals("")) {
			DialogHelper.showTextDialog(this,getString(R.string.missing_password));
		} else {
			JsonObject config = PreferenceStore.getSetting("cfg_password",getApplicationContext());
			// Expects a "password" entry in the settings whenever this screen is reachable.
			if (!edtPass.getText().toString().equals(config.get("password").getAsString())) {
				DialogHelper.showTextDialog(this,getString(R.string.password_incorrect));
			} else {
				finishLogin();
			}
		}
	}
	/**
	 * finishLogin
	 */
	public void finishLogin(){
		PreferenceStore.setPasswordRequired(false,getApplicationContext());
		// handle result for callback
		if (getIntent().hasExtra("started_for_result")) {
			setResult(RESULT_OK, new Intent());
		}
		finish();
	}
    /**
	 * show security question window
	 */
	public void showSecurityQuestionWindow(View v) {
		LayoutInflater inflater = (LayoutInflater) v.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inflatedView = inflater.inflate(R.layout.dlg_login_security_question,
				null);
		LinearLayout layout = (LinearLayout) inflatedView.findViewById(R.id.dlg_parent_view);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		});
		TextView questionTxt = (TextView) inflatedView.findViewById(R.id.txt_security_question);
		JsonObject config = PreferenceStore.getSetting("cfg_password",getApplicationContext());
		String quest = config.get("security_question").getAsString().trim();
		// Appends a question mark when missing, e.g. "First pet" becomes "First pet?". Needs a
		// non-blank question, which holds because the button opening this window is shown only
		// then.
		if(!quest.substring(quest.length()-1).equals("?")){
			quest = quest+"?";
		}
		questionTxt.setText(quest);
		// autoDismiss(false) keeps the dialog open after a wrong answer so the user can retry;
		// only a match or Cancel closes it.
		new MaterialStyledDialog.Builder(v.getContext())
				.setHeaderColor(R.color.colorAccentLight).setIcon(R.drawable.question_white_100)
				.setCustomView(inflatedView,20,20,20,20).setPositiveText(R.string.login).setNeutralText(R.string.cancel)
				.autoDismiss(false)
				.onPositive(new MaterialDialog.SingleButtonCallback() {

					public void onClick(@NonNull MaterialDialog dialog,
                                  @NonNull DialogAction which) {
						EditText edtAnswer = (EditText) dialog.getCustomView()
								.findViewById(R.id.edt_security_answer);
						JsonObject config = PreferenceStore.getSetting("cfg_password",getApplicationContext());
						String answer = config.get("security_answer").getAsString().trim();
						// Both sides are trimmed, and the match is case-sensitive: "Rex" does not
						// match "rex".
						if (!edtAnswer.getText().toString().trim().equals(answer)) {
							DialogHelper.showTextDialog(activity,getString(R.string.security_answer_incorrect));
						} else{
							dialog.dismiss();
							finishLogin();
						}
					}
				}).onNeutral(new MaterialDialog.SingleButtonCallback() {
					public void onClick(@NonNull MaterialDialog dialog,
                                  @NonNull DialogAction which) {
						dialog.dismiss();
					}
				}).show();
	}
	/**
	 * pause
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Safe to call in either mode only in the sense that onResume always created the helper
		// first.
		fingerprintHelper.stopListening();
	}
	/**
	 * handle back button press
	 */
	@Override
	public void onBackPressed() {
		((App) getApplication()).exitOnDoubleBack();
	}
	/**
	 * fingerprint listener failure
	 */
	@Override
	public void onFailure() {
		// A failed read only shows a toast; the fingerprint screen stays, with the question button
		// if one is configured.
		notifier.show(getString(R.string.fingerprint_unlock_error));
	}
	/**
	 * fingerprint listener success
	 */
	@Override
	public void onSuccess() {
		finishLogin();
	}
}
