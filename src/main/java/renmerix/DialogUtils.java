package renmerix;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lx.triptogether.R;

/**
 * The app's pop-up dialogs. One dialog is current at a time: showing a new one replaces it.
 * Call from the main thread.
 */
public class DialogUtils {

	private static Dialog mDialog;

	/** Closes the current dialog. */
	public static final View.OnClickListener CANCEL = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss_dialog();
		}
	};

	/**
	 * Button callbacks. onBtn1Click gets the typed text in the edit dialog and "" otherwise.
	 * The dialog is already closed when they run.
	 */
	public static abstract class BtnClick_callback {
		public abstract void onBtn1Click(String text);

		public abstract void onBtn2Click();
	}

	/** Closes the current dialog; nothing happens when none is showing. */
	public static void dismiss_dialog() {
		if (mDialog != null) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mDialog = null;
		}
	}

	/** True while the current dialog is showing. */
	public static boolean popIsShowing() {
		return mDialog != null && mDialog.isShowing();
	}

	/** Shows view as the dialog; cancelable allows back and outside taps to close it. */
	public static void show_dialog(Activity activity, View view, boolean cancelable) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		dismiss_dialog();
		Dialog dialog = new Dialog(activity, R.style.Theme_dialog);
		dialog.setContentView(view);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(cancelable);
		mDialog = dialog;
		dialog.show();
	}

	/** A title, a text field and two buttons; button 1 passes the typed text. */
	public static void show_edit_dialog(Activity activity, String title, String btn1, String btn2,
			final BtnClick_callback callback) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_edit, null);
		setTitle((TextView) view.findViewById(R.id.dialog_edit_title), title);
		final EditText editText = (EditText) view.findViewById(R.id.dialog_edit_text);
		Button button1 = (Button) view.findViewById(R.id.dialog_edit_btn1);
		Button button2 = (Button) view.findViewById(R.id.dialog_edit_btn2);
		button1.setText(btn1);
		button2.setText(btn2);
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss_dialog();
				callback.onBtn1Click(editText.getText().toString());
			}
		});
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss_dialog();
				callback.onBtn2Click();
			}
		});
		// Only the buttons close it, so one of the callbacks always runs.
		show_dialog(activity, view, false);
	}

	/** A spinner with a message. */
	public static void show_loading_dialog(Activity activity, String msg, boolean cancelable) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_loading, null);
		((TextView) view.findViewById(R.id.dialog_loading_msg)).setText(msg);
		show_dialog(activity, view, cancelable);
	}

	/** A title, a message and two buttons; an empty title hides its row. */
	public static void show_twoButton_dialog(Activity activity, String title, String msg,
			String btn1, String btn2, boolean cancelable, final BtnClick_callback callback) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_two_button, null);
		setTitle((TextView) view.findViewById(R.id.dialog_two_title), title);
		((TextView) view.findViewById(R.id.dialog_two_msg)).setText(msg);
		Button button1 = (Button) view.findViewById(R.id.dialog_two_btn1);
		Button button2 = (Button) view.findViewById(R.id.dialog_two_btn2);
		button1.setText(btn1);
		button2.setText(btn2);
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss_dialog();
				callback.onBtn1Click("");
			}
		});
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss_dialog();
				callback.onBtn2Click();
			}
		});
		show_dialog(activity, view, cancelable);
	}

	private static void setTitle(TextView titleView, String title) {
		if (TextUtils.isEmpty(title)) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setText(title);
		}
	}
}
