/*
 * Shows a rescue-service screen with a terms paragraph and two buttons. onCreateView inflates the
 * layout and then calls init, which needs the inflated view to find its children. init turns part
 * of the terms text into a tappable link and wires the buttons. The agree button hides the first
 * layout and shows the second, and the other button opens EvaluateActivity.
 */
package frament;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lx.triptogether.EvaluateActivity;
import com.lx.triptogether.R;

public class HelpFragment extends Fragment implements View.OnClickListener {
	RelativeLayout layout1;
	LinearLayout layout2;
	Button ljjz_btn,// 立即救助按钮
	ldr_btn;
	TextView fwtk_tv;// 协议文字
	/**
	 * Holds the inflated root so that init can look up child views in it.
	 */
	View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_help, container, false);
		init();
		return view;
	}

	private void init() {
		fwtk_tv = (TextView) view.findViewById(R.id.fwtk_tv);
		SpannableString sp = new SpannableString(
				"全球救助服务的解释权及所有权归本公司所有，您在使用该功能之前，请务必仔细阅读本条款。您开启了救助服务，表示您接受所有服务条款");
		URLSpan span = new URLSpan("http://www.hao123.com");
		// The span covers character offsets 58 to 61 (the end offset 62 is exclusive) and must
		// stay within the text's length if the text is edited.
		sp.setSpan(span, 58, 62, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		fwtk_tv.setText(sp);
		// Without LinkMovementMethod the URLSpan is drawn but taps on it do nothing.
		fwtk_tv.setMovementMethod(LinkMovementMethod.getInstance());
		layout1 = (RelativeLayout) view.findViewById(R.id.relativelayout1);
		layout2 = (LinearLayout) view.findViewById(R.id.relativelayout2);
		ljjz_btn = (Button) view.findViewById(R.id.help_btn);
		ljjz_btn.setOnClickListener(this);
		ldr_btn = (Button) view.findViewById(R.id.ldr_btn);
		ldr_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ldr_btn:
			// 跳转到EvaluateActivity
			Intent intent = new Intent(getActivity(), EvaluateActivity.class);
			startActivity(intent);
			break;
		case R.id.help_btn:// 同意
			layout1.setVisibility(View.GONE);
			layout2.setVisibility(View.VISIBLE);
			break;
		}
	}

}
