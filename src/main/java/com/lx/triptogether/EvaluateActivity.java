/*
 * Validates a star rating and a written comment before closing the screen. The title back button
 * and the submit button share one onClick, which branches on the view id. Submit checks the rating
 * first and then the text. It shows a toast for the first check that fails and stays open; only
 * when both pass does it thank the user and finish.
 */
package com.lx.triptogether;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 救助服务评价：评分和评价内容，不上传也不保存
 */
public class EvaluateActivity extends AppCompatActivity implements View.OnClickListener {

    TextView title_tv;
    Button back_btn;
    RatingBar ratingBar;
    EditText content_et;
    Button submit_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate);
        title_tv = (TextView) findViewById(R.id.title_tv);
        back_btn = (Button) findViewById(R.id.titleback_btn);
        ratingBar = (RatingBar) findViewById(R.id.evaluate_ratingbar);
        content_et = (EditText) findViewById(R.id.evaluate_et);
        submit_btn = (Button) findViewById(R.id.evaluate_btn);
        title_tv.setText("评价");
        back_btn.setOnClickListener(this);
        submit_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titleback_btn:
                finish();
                break;
            case R.id.evaluate_btn:
                // A RatingBar reads 0 until the user sets stars, so 0 means no rating was given.
                if (ratingBar.getRating() == 0) {
                    Toast.makeText(this, "请先评分", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(content_et.getText().toString().trim())) {
                    // Reached only with a rating set; trim() makes text of only spaces count as
                    // empty, so "   " is rejected.
                    Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "感谢您的评价", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                break;
        }
    }
}
