/*
 * Lets the user edit the text of one travel-note entry passed in the launching intent and write it
 * back to the local database. onCreate reads the serialized RecordItem before initUi, because
 * initUi fills the editor from it. Clicking save updates the travelnoteitem row whose idFlag
 * matches the item's, then falls through to the back cases so the screen closes.
 */
package com.lx.triptogether;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bean.RecordItem;

import dbUtils.DBUtil;

import java.util.HashMap;

/**
 * 修改游记activity
 */
public class XgNotesActivity extends AppCompatActivity implements
		android.view.View.OnClickListener {
	TextView save_tv, back_tv,// 保存 返回
			title_tv;// 标题
	EditText content_et;// 内容
	Button back_btn;// 返回
	RelativeLayout back_layout;
	RecordItem recordItem;
	DBUtil dbUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xg_notes);
		// Must run before initUi, which reads the content from recordItem; the intent has to carry
		// it under the key "recordItem".
		recordItem = (RecordItem) getIntent().getSerializableExtra("recordItem");
		initUi();
	}

	/**
	 * 初始化页面
	 */
	private void initUi() {
		title_tv = (TextView) findViewById(R.id.title_tv);
		title_tv.setText("修改游记");
		// The title bar's close_tv view is reused here as the save button.
		save_tv = (TextView) findViewById(R.id.close_tv);
		save_tv.setVisibility(View.VISIBLE);
		save_tv.setText("保存");
		save_tv.setClickable(true);
		save_tv.setOnClickListener(this);
		back_btn = (Button) findViewById(R.id.titleback_btn);
		back_btn.setOnClickListener(this);
		back_tv = (TextView) findViewById(R.id.back_tv);
		back_tv.setClickable(true);
		back_tv.setOnClickListener(this);
		content_et = (EditText) findViewById(R.id.content_et);
		content_et.setText(recordItem.getContent());
		dbUtil=new DBUtil(XgNotesActivity.this);
		back_layout = (RelativeLayout) findViewById(R.id.back_layout);
		back_layout.setClickable(true);
		back_layout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close_tv:
			// 保存后继续执行返回
			HashMap<String, Object> item=new HashMap<String, Object>();
			item.put("content", content_et.getText().toString());
			// Only the content column changes, in rows whose idFlag equals the item's idFlag,
			// which is passed as a string.
			dbUtil.updateData("travelnoteitem", item, "idFlag", recordItem.getIdFlag()+"");
			
		case R.id.back_tv:
		case R.id.titleback_btn:
		case R.id.back_layout:// 返回
			finish();
			break;
		}
	}
}
