/*
 * Shows a one-button tip dialog whose layout and view IDs are looked up by name through EUExUtil.
 * createDialog must run before updateDialogUI, because it fills the view fields that
 * updateDialogUI writes to. An optional timer on a main-looper Handler dismisses the dialog and
 * reports onDialogDismiss to DialogInter. The button cancels that same timer and reports onSure
 * instead. When the dialog is built with close set to true, a touch-down event finishes the host
 * Activity.
 */
package com.pelletia.ddbtsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

public class CustomDialog extends Dialog implements  View.OnClickListener{
	private RelativeLayout  titleLayout;
	private LinearLayout contentLayout;
	
	private Handler handler;
	private myRunnable runnable;
	private TextView titleTxv;
	private TextView msgTxv;
	private TextView sureTxv;
	private ImageView imgLogo;
	private ImageView imgMsgLogo;
	/**
	 * Only the (Context, boolean) constructor sets this, so every other dialog leaves the host
	 * Activity alone on touch.
	 */
	private boolean closeParent = false;
	private DialogInter inter;
	/**
	 * Both self and inter are set only by the three-argument constructor, so dialogs built any
	 * other way skip both callbacks.
	 */
	private CustomDialog self;
	
	/**
	 * Stays UNKNOWN until updateDialogUI records the type it was given.
	 */
	private DialogType dialogType = DialogType.DIALOGTYPE_UNKNOWN;
	
	private String dialogID = "";
	
	public CustomDialog(Context context, int theme) {
        super(context, theme);  
	}
	
	public CustomDialog(Context context,boolean close) {
		super(context);
		this.closeParent = close;
	}
	public CustomDialog(Context context,DialogInter inter,String id) {
		super(context);
		this.inter=inter;
		dialogID=id;
		this.self=this;
	}
	protected CustomDialog(Context context,
			boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	public String getDialogID(){
		return dialogID;
	}
	
	public DialogType getDialogType(){
		return dialogType;
	}
	/**
	 * Inflates the view with the context of the EUExTestObject singleton rather than the dialog's
	 * own context. Because the dialog is made non-cancelable, neither back nor an outside touch
	 * closes it, only the button, the timer or dismissTheDialog.
	 */
	public void createDialog() {
		int layoutID = EUExUtil
				.getResLayoutID("uexdiaper_tip_dialog");
		View mView = LayoutInflater
				.from(EUExTestObject.getInstance().getContext()).inflate(layoutID, null);
		titleTxv = (TextView) mView.findViewById(EUExUtil
				.getResIdID("uexskyupdate_id_title"));
		imgLogo = (ImageView) mView.findViewById(EUExUtil
				.getResIdID("uexskyupdate_id_logo"));
		imgMsgLogo=(ImageView)mView.findViewById(EUExUtil
				.getResIdID("uexskyupdate_id_msg_logo"));
		titleLayout = (RelativeLayout) mView.findViewById(EUExUtil
				.getResIdID("uexskyupdate_id_title_layout"));
		msgTxv = (TextView) mView.findViewById(EUExUtil
				.getResIdID("uexskyupdate_id_message"));
		sureTxv = (TextView) mView.findViewById(EUExUtil
				.getResIdID("uexskyupdate_id_sure1"));
		sureTxv.setOnClickListener(this);
		contentLayout = (LinearLayout) mView.findViewById(EUExUtil
				.getResIdID("uexskyupdate_id_content_layout"));
		super.setContentView(mView);
		super.setCancelable(false);
		super.setCanceledOnTouchOutside(false);
	}
	/**
	 * ti is a delay in milliseconds, and values of zero or below are ignored without cancelling a
	 * pending timer. Each later call removes the pending runnable and reposts it. For example,
	 * calling 3000 and then 1000 a second later closes the dialog one second after the second
	 * call.
	 */
	public void setDismissTimeout(int ti) {
		if (ti > 0) {
			if (runnable == null) 
				runnable = new myRunnable();
			if (handler == null) {
				handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(runnable, ti);
			}else {
				handler.removeCallbacks(runnable);
				handler.postDelayed(runnable, ti);
			}
		}
	}
	class myRunnable implements Runnable {
		@Override
		public void run() {
			// Dismisses first and only then notifies, so the listener always sees a dialog that is
			// already closed.
			CustomDialog.this.dismiss();
			if (inter!=null) 
		    inter.onDialogDismiss(self);
		}
	}
	
	/**
	 * Cancels the timer before dismissing so that it cannot fire later, and unlike the timeout and
	 * the button it calls no DialogInter method.
	 */
	public void dismissTheDialog(){
		if (handler != null && runnable != null) {
			handler.removeCallbacks(runnable);
		}
		if (this.isShowing()) {
			this.dismiss();
		}
	}
	
	/**
	 * title and msg must not be null, because equals is called on them; an empty string hides that
	 * section instead. Only the two OLD types change text colours, and any other type keeps
	 * whatever colours are already set.
	 */
	public void updateDialogUI(String title, String msg, String sureText, DialogType dialogType){
		final String yellowFontColor="#ffc003";
		final String greenFontColor="#B0D69B";
		this.dialogType = dialogType;
		switch (dialogType) {
		case DIALOGTYPE_MALE:
			imgMsgLogo.setBackgroundResource(EUExUtil
					.getResDrawableID("boy"));
			break;
		case DIALOGTYPE_FEMALE:
			imgMsgLogo.setBackgroundResource(EUExUtil
					.getResDrawableID("girl"));
			break;
		case DIALOGTYPE_BATTERY:
			imgMsgLogo.setBackgroundResource(EUExUtil
					.getResDrawableID("battery"));
			break;
		case DIALOGTYPE_OLD_MALE:
			imgMsgLogo.setBackgroundResource(EUExUtil
					.getResDrawableID("oldman"));
			msgTxv.setTextColor(Color.parseColor(greenFontColor));
			sureTxv.setTextColor(Color.parseColor(yellowFontColor));
			break;
		case DIALOGTYPE_OLD_FEMALE:
			imgMsgLogo.setBackgroundResource(EUExUtil
					.getResDrawableID("oldfemale"));
			msgTxv.setTextColor(Color.parseColor(greenFontColor));
			sureTxv.setTextColor(Color.parseColor(yellowFontColor));
			break;
		default:
			imgMsgLogo.setVisibility(View.GONE);
			break;
		}
		
		if (title.equals("")) {
			titleLayout.setVisibility(View.GONE);
		} else {
			titleLayout.setVisibility(View.VISIBLE);
			titleTxv.setText(title);
		}
		
		if (!msg.equals("")) {
			contentLayout.setVisibility(View.VISIBLE);
			msgTxv.setText(msg);
		} else {
			contentLayout.setVisibility(View.GONE);
		}
		
		sureTxv.setText(sureText);
	}
	
	public interface DialogInter {
		void onDialogDismiss(CustomDialog customDialog);
		void onSure(CustomDialog customDialog);
	}

	/**
	 * Removing the timer first stops a later onDialogDismiss from following this onSure.
	 */
	@Override
	public void onClick(View view) {
		if (handler != null && runnable != null) {
			handler.removeCallbacks(runnable);
		}
		dismiss();
		if (inter!=null) 
			inter.onSure(this);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Dialog.onTouchEvent gets only touches that no view handled. The singleton's context is
		// cast to Activity, so it must be one.
		if (closeParent) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				((Activity) EUExTestObject.getInstance()
						.getContext()).finish();
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * These three overrides only forward to Dialog, with no added behaviour.
	 */
	public void setContentView(View view) {
		super.setContentView(view);
	}
	
	public void setCancelable(boolean flag) {
		super.setCancelable(flag);
	}
	
	public void setCanceledOnTouchOutside(boolean cancel) {
		super.setCanceledOnTouchOutside(cancel);
	}

}
