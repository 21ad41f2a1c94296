/*
 * Shows short modal dialogs: an error or success message with an icon that closes itself after two
 * seconds, and a loading dialog that stays open. ToastError and ToastSuccess build an AlertDialog
 * from the same layout, store it in the static _toastDlg, show it, then start a TimeCount. That
 * timer copies _toastDlg when it is constructed, so the dialog must be stored first. When the
 * timer finishes it dismisses that dialog and then calls the optional handler. ToastLoading keeps
 * its dialog in _loaddialog and returns it, and nothing in this class dismisses it.
 */
package com.obmenia.business;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmenia.newphone.R;

public class CustomToast {

	/**
	 * Most recent message dialog; each TimeCount copies it at construction, so a later call does
	 * not change which dialog an earlier timer closes.
	 */
	private static Dialog _toastDlg;
	/**
	 * Last loading dialog shown; overwritten by each ToastLoading call.
	 */
	private static Dialog _loaddialog;

	/**
	 * Timer whose only work is done in onFinish; onTick is left empty.
	 */
	private static class TimeCount extends CountDownTimer {
		
		/**
		 * Stays null with the two-argument constructor, so onFinish then skips the callback.
		 */
		private Handler handler = null;
		// The dialog shown just before this timer was made; a newer toast has its own timer.
		private Dialog dialog = _toastDlg;
		
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}
		public TimeCount(long millisInFuture, long countDownInterval,Handler handler) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
			
			this.handler = handler;
		}
		@Override
		public void onFinish() {// 计时完毕时触发
			// A dialog whose activity has gone is no longer attached and can't be dismissed.
			if(dialog != null && dialog.getWindow().getDecorView().isAttachedToWindow())
				dialog.dismiss();
			// handleMessage is called directly with a null Message rather than sent through the
			// queue, so the handler's code must accept null.
			if(handler != null)
				handler.handleMessage(null);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
		}
	}
	
	public static void ToastError(Context context, String message){
		ToastError(context,message,null);
	}
	
	public static void ToastError(Context context, String message,Handler handler) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.item_menu_cuicaiok, null);

		ImageView icon = (ImageView) view
				.findViewById(R.id.item_menu_dialog_iv);
		TextView content = (TextView) view.findViewById(R.id.item_menu_dialog_tv);
		
		// The icon is set as the view background, not as the image content.
		icon.setBackgroundResource(R.drawable.emicrodialogerror);
		content.setText(message);

		builder.setView(view);
		builder.setInverseBackgroundForced(true);

		// Assigned before the timer is created because TimeCount's field initializer reads it; two
		// calls within two seconds each get a timer bound to their own dialog.
		_toastDlg = builder.create();
		_toastDlg.show();
		
		// 倒计时2秒
		TimeCount t = new TimeCount(2000, 1000,handler);
		t.start();
	}

	public static void ToastSuccess(Context context, String message){
		ToastSuccess(context,message,null);
	}
	
	/**
	 * Same steps as ToastError; only the icon resource differs.
	 */
	public static void ToastSuccess(Context context, String message,Handler handler) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.item_menu_cuicaiok, null);

		ImageView icon = (ImageView) view
				.findViewById(R.id.item_menu_dialog_iv);
		TextView content = (TextView) view.findViewById(R.id.item_menu_dialog_tv);
		
		icon.setBackgroundResource(R.drawable.emicrodialogsuc);
		content.setText(message);

		builder.setView(view);
		builder.setInverseBackgroundForced(true);

		_toastDlg = builder.create();
		_toastDlg.show();
		
		// 倒计时2秒
		TimeCount t = new TimeCount(2000, 1000,handler);
		t.start();
	}
	
	
	/**
	 * No timer is started; the caller gets the dialog back so it can close it.
	 */
	public static Dialog ToastLoading(Context context){

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_loading, null);

		builder.setView(view);
		builder.setInverseBackgroundForced(true);

		_loaddialog = builder.create();
		_loaddialog.show();
		
		return _loaddialog;
	}
	

}
