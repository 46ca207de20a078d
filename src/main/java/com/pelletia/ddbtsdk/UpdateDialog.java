/*
 * Shows a non-cancellable update-check dialog whose layout, views, icons and animation are all
 * looked up by resource name through EUExUtil. createDialog must run first, because it inflates
 * the layout and fills every view field that updateDialogUI and onClick use. updateDialogUI then
 * switches which of three panels and the content area are visible for one of four state codes.
 * onClick dismisses the dialog and reports cancel or confirm to the DialogInter, based on the
 * button pressed and the stored state.
 */
package com.pelletia.ddbtsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

public class UpdateDialog extends Dialog implements View.OnClickListener {

	private ImageView imgLogo;
	private TextView titleTxv;
	private TextView msgTxv;
	private Animation ani;
	/**
	 * Holds the last code passed to updateDialogUI and is 0 until then. onClick reads it to choose
	 * between onSure and onCancel.
	 */
	private int state;// 当前对话框的状态
	private RelativeLayout relGettingVer, relHaveUpdate, relHaveNoUpdate;
	/**
	 * Only the two-argument boolean constructor sets this. When it is true, a touch down on the
	 * dialog finishes the Activity.
	 */
	private boolean closeParent = false;
	/**
	 * Only the Context/DialogInter constructor sets this. Dialogs built by the other constructors
	 * just dismiss on a click, with no callback.
	 */
	private DialogInter inter;
	private LinearLayout contentLayout;
	/**
	 * These are the state codes for updateDialogUI. Any other value updates only the title.
	 */
	public static final int NO_NETWORK = 4;
	public static final int VERSION_NEED_UPDATE = 3;
	public static final int VERSION_NEWEST = 2;
	public static final int VERSION_GETTING = 1;

	public interface DialogInter {
		public void onSure(Object... args);

		public void onCancel(Object... args);
	}

	public UpdateDialog(Context context, DialogInter inter) {
		super(context);
		this.inter = inter;
	}

	public UpdateDialog(Context context, boolean closeParent) {
		super(context);
		this.closeParent = closeParent;
	}

	protected UpdateDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public UpdateDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Inflates with the context from EUExTestObject, not the dialog's own. It also turns off both
	 * back-key and outside-touch cancelling, so the dialog closes only through onClick or the
	 * closeParent touch.
	 */
	public void createDialog() {
		int layoutID = EUExUtil.getResLayoutID("uexskyupdate_tip_dialog");
		View view = LayoutInflater.from(
				EUExTestObject.getInstance().getContext()).inflate(layoutID,
				null);
		titleTxv = (TextView) view.findViewById(EUExUtil
				.getResIdID("uexskyupdate_id_title"));
		imgLogo = (ImageView) view.findViewById(EUExUtil
				.getResIdID("uexskyupdate_id_logo"));
		msgTxv = (TextView) view.findViewById(EUExUtil
				.getResIdID("uexskyupdate_id_message"));
		// Four text views get this dialog as their listener. onClick tells them apart by resource
		// ID, not by these local names.
		TextView cancelTxv = (TextView) view.findViewById(EUExUtil
				.getResIdID("uexskyupdate_id_sure"));
		cancelTxv.setOnClickListener(this);
		TextView sureTxv = (TextView) view.findViewById(EUExUtil
				.getResIdID("uexskyupdate_id_sure1"));
		sureTxv.setOnClickListener(this);
		TextView cancelTxv1 = (TextView) view.findViewById(EUExUtil
				.getResIdID("uexskyupdate_id_cancel"));
		cancelTxv1.setOnClickListener(this);
		TextView sureTxv1 = (TextView) view.findViewById(EUExUtil
				.getResIdID("uexskyupdate_id_cancel1"));
		sureTxv1.setOnClickListener(this);
		contentLayout = (LinearLayout) view.findViewById(EUExUtil
				.getResIdID("uexskyupdate_id_content_layout"));
		relHaveUpdate = (RelativeLayout) view.findViewById(EUExUtil
				.getResIdID("uexskyupdate_id_rel_have_update"));
		relHaveNoUpdate = (RelativeLayout) view.findViewById(EUExUtil
				.getResIdID("uexskyupdate_id_rel_have_no_update"));
		relGettingVer = (RelativeLayout) view.findViewById(EUExUtil
				.getResIdID("uexskyupdate_id_rel_getting_version"));
		super.setContentView(view);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	public void updateDialogUI(String title, String msg, int state) {
		this.state = state;
		titleTxv.setText(title);
		// The getting state shows only the progress panel and starts the logo animation. It keeps
		// the Animation in ani so a later state can stop it.
		if (this.state == VERSION_GETTING) {
			imgLogo.setBackgroundResource(EUExUtil
					.getResDrawableID("uexskyupdate_refresh_icon"));
			relGettingVer.setVisibility(View.VISIBLE);
			relHaveUpdate.setVisibility(View.GONE);
			relHaveNoUpdate.setVisibility(View.GONE);
			contentLayout.setVisibility(View.GONE);
			ani = AnimationUtils.loadAnimation(EUExTestObject.getInstance()
					.getContext(), EUExUtil
					.getResAnimID("uexskyupdate_image_anim"));
			imgLogo.startAnimation(ani);
		} else if (this.state == VERSION_NEED_UPDATE) {
			contentLayout.setVisibility(View.VISIBLE);
			if (ani != null) {
				imgLogo.clearAnimation();
				ani = null;
			}
			relGettingVer.setVisibility(View.GONE);
			relHaveUpdate.setVisibility(View.VISIBLE);
			relHaveNoUpdate.setVisibility(View.GONE);
			imgLogo.setBackgroundResource(EUExUtil
					.getResDrawableID("uexskyupdate_update_icon"));
			msgTxv.setText(msg);
		} else if (this.state == VERSION_NEWEST) {
			if (ani != null) {
				imgLogo.clearAnimation();
				ani = null;
			}
			imgLogo.setBackgroundResource(EUExUtil
					.getResDrawableID("uexskyupdate_check_icon"));
			contentLayout.setVisibility(View.GONE);
			relGettingVer.setVisibility(View.GONE);
			relHaveUpdate.setVisibility(View.GONE);
			relHaveNoUpdate.setVisibility(View.VISIBLE);
		} else if (this.state == NO_NETWORK) {
			if (ani != null) {
				imgLogo.clearAnimation();
				ani = null;
			}
			contentLayout.setVisibility(View.GONE);
			relGettingVer.setVisibility(View.GONE);
			relHaveUpdate.setVisibility(View.GONE);
			relHaveNoUpdate.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// The IDs are resolved again on every click. The cancel, cancel1 and sure1 views always
		// dismiss and report onCancel.
		if (v.getId() == EUExUtil.getResIdID("uexskyupdate_id_cancel")
				|| v.getId() == EUExUtil.getResIdID("uexskyupdate_id_cancel1")
				|| v.getId() == EUExUtil.getResIdID("uexskyupdate_id_sure1")) {
			dismiss();
			if (inter != null) {
				inter.onCancel((Object) null);
			}
		} else if (v.getId() == EUExUtil.getResIdID("uexskyupdate_id_sure")) {
			dismiss();
			if (inter != null) {
				if (state == VERSION_NEWEST) {
					inter.onCancel((Object) null);
				} else if (state == VERSION_NEED_UPDATE) {
					inter.onSure((Object) null);
				}
			}
		}
	}

	/**
	 * The cast requires that context to be an Activity. The event still goes on to Dialog's own
	 * handler.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (closeParent && event.getAction() == MotionEvent.ACTION_DOWN) {
			((Activity) EUExTestObject.getInstance().getContext()).finish();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * These three overrides only delegate to Dialog.
	 */
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
	}

	@Override
	public void setCancelable(boolean flag) {
		super.setCancelable(flag);
	}

	@Override
	public void setCanceledOnTouchOutside(boolean cancel) {
		super.setCanceledOnTouchOutside(cancel);
	}
}
