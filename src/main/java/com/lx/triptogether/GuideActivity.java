/*
 * Shows an intro pager and then opens the main screen. initUI builds one page view and one dot
 * indicator for each entry of IMGS, pairing IMGS, TITLES and TEXTS by index. The pages list is
 * shared by the adapter and selectPage: the adapter serves views straight from it, and selectPage
 * highlights the current dot and shows the start button only on the last page. Both the start
 * button and the skip text open MainActivity.
 */
package com.lx.triptogether;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页：每个新版本第一次启动时显示（SplashActivity 已保存版本号），最后一页或跳过进入主界面
 */
public class GuideActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The loop runs over IMGS.length and reads TITLES and TEXTS at the same index, so those arrays
     * need at least as many entries as IMGS.
     */
    private static final int[] IMGS = new int[]{R.mipmap.read, R.mipmap.rank, R.mipmap.aiwifi_icon};
    private static final String[] TITLES = new String[]{"看游记", "找推荐", "连WiFi"};
    private static final String[] TEXTS = new String[]{"记录旅途，分享别人的精彩游记",
            "酒店、美食、景点、购物，当地推荐一目了然", "合作热点一键上线，出游上网更方便"};

    ViewPager viewPager;
    LinearLayout dots_layout;
    Button start_btn;
    TextView skip_tv;
    List<View> pages = new ArrayList<View>();
    List<TextView> dots = new ArrayList<TextView>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        initUI();
    }

    private void initUI() {
        viewPager = (ViewPager) findViewById(R.id.guide_vp);
        dots_layout = (LinearLayout) findViewById(R.id.dots_layout);
        start_btn = (Button) findViewById(R.id.start_btn);
        skip_tv = (TextView) findViewById(R.id.skip_tv);
        start_btn.setOnClickListener(this);
        skip_tv.setOnClickListener(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < IMGS.length; i++) {
            // Inflated with no parent, since the adapter attaches each page to the ViewPager
            // itself in instantiateItem.
            View page = inflater.inflate(R.layout.guide_page_item, null);
            ((ImageView) page.findViewById(R.id.guide_img)).setImageResource(IMGS[i]);
            ((TextView) page.findViewById(R.id.guide_title_tv)).setText(TITLES[i]);
            ((TextView) page.findViewById(R.id.guide_text_tv)).setText(TEXTS[i]);
            pages.add(page);

            // 圆点指示器
            TextView dot = new TextView(this);
            dot.setText("●");
            dot.setPadding(8, 0, 8, 0);
            dots_layout.addView(dot);
            dots.add(dot);
        }
        viewPager.setAdapter(new GuideAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectPage(position);
            }
        });
        // onPageSelected fires only when the page changes, so the first page is set up here;
        // without this call no dot is highlighted before the first swipe.
        selectPage(0);
    }

    /**
     * 更新圆点，最后一页显示进入按钮
     */
    private void selectPage(int position) {
        for (int i = 0; i < dots.size(); i++) {
            dots.get(i).setTextColor(getResources().getColor(i == position ? R.color.tab_select : R.color.tab));
        }
        // INVISIBLE keeps the button's space in the layout, so nothing shifts when it appears on
        // the last page; with three pages that is position 2.
        start_btn.setVisibility(position == pages.size() - 1 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_btn:
            case R.id.skip_tv:
                Intent intent = new Intent().setClass(this, MainActivity.class);
                startActivity(intent);
                // Finishing removes the guide from the back stack, so pressing back on the main
                // screen does not return to it.
                finish();
                break;
            default:
                break;
        }
    }

    private class GuideAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page view is its own key, because instantiateItem returns the view itself; a
            // view matches only the same instance.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view stays in pages and is added again when the ViewPager needs it; only its
            // attachment to the container is undone.
            container.removeView((View) object);
        }
    }
}
