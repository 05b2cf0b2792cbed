/*
 * Shows the shop's on-sale goods in a two-column grid, cheapest first, and opens SyncWebActivity
 * either with a goods detail page on a tap or with the user-center page from the user button.
 * onCreateView wires the views, starts the goods query, builds the adapter and sets it on the
 * grid, and shows a popup while the stored flag is 0. The query's success callback sorts the items
 * with getLists and hands them to the adapter, so the adapter must exist by the time the callback
 * arrives.
 */
package frament;

import adapter.AutoViewHolder;
import adapter.QuickAdapter;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lx.triptogether.R;
import com.lx.triptogether.SyncWebActivity;
import com.lx.triptogether.TripTogetherApplication;
import com.squareup.picasso.Picasso;
import com.youzan.sdk.http.engine.OnQuery;
import com.youzan.sdk.http.engine.QueryError;
import com.youzan.sdk.http.query.GoodsOnSaleQuery;
import com.youzan.sdk.model.goods.GoodsDetailModel;
import com.youzan.sdk.model.goods.GoodsListModel;

import java.util.ArrayList;
import java.util.List;

import utils.Methodstatic;
import utils.SharedPreferencesUtils;

import renmerix.DialogUtils;

public class ShopFragment extends Fragment {
    View view;
    private QuickAdapter<GoodsDetailModel> adapter;
    GridView gridView;
    ProgressBar progressBar;
    List<GoodsDetailModel> lists = new ArrayList<GoodsDetailModel>();
    Button info_btn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_shop, container, false);
        gridView = (GridView) view.findViewById(R.id.shop_gv);
        progressBar = (ProgressBar) view.findViewById(R.id.shop_progressBar);
        progressBar.setVisibility(View.VISIBLE);
        info_btn = (Button) view.findViewById(R.id.user_btn);
        info_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SyncWebActivity.class);
                // Tag 1 marks this launch as the user center; a goods tap sends no tag.
                intent.putExtra("tag", 1);
                intent.putExtra("sign_url", "https://h5.youzan.com/v2/showcase/usercenter?kdt_id=YOUR_KDT_ID");
                startActivity(intent);
            }
        });
        // Only starts the request; its callback later uses the adapter that initAdapter creates on
        // the next line.
        queryData();
        initAdapter();
        initViews();
        // Flag 0 shows the popup and then stores 1, so the popup appears once; tapping its image
        // dismisses it.
        int tag = SharedPreferencesUtils.getIsShow(getActivity());
        if (tag == 0) {
            View shop_view = LayoutInflater.from(getActivity()).inflate(R.layout.pop_shop_layout, null);
            shop_view.findViewById(R.id.shop_img).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.dismiss_dialog();
                }
            });
            DialogUtils.show_dialog(getActivity(), shop_view, true);
            SharedPreferencesUtils.setIsShow(getActivity(), 1);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();


    }

    private void initViews() {
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (parent == null) {
                    return;
                }
                // The item comes from the grid's own adapter, and only a GoodsDetailModel opens
                // its detail URL.
                final Object obj = parent.getAdapter().getItem(position);
                if (obj != null && obj instanceof GoodsDetailModel) {
                    GoodsDetailModel model = (GoodsDetailModel) obj;
                    Intent intent = new Intent(getActivity(), SyncWebActivity.class);
                    intent.putExtra("sign_url", model.getDetailUrl());
                    startActivity(intent);
                }
            }
        });
    }

    private void initAdapter() {
        adapter = new QuickAdapter<GoodsDetailModel>(R.layout.adapter_goods_item) {
            @Override
            public void bindView(final Context context, final AutoViewHolder holder, int posi, GoodsDetailModel item) {
                ImageView imageView = holder.getImageView(R.id.goods_item_thumb_img);
                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                // Square image half the screen wide, less one pixel: a 1080-pixel screen gives
                // (1080 - 2) / 2 = 539.
                layoutParams.width = (Methodstatic.getScreenWidth(getActivity()) - 2) / 2;
                layoutParams.height = (Methodstatic.getScreenWidth(getActivity()) - 2) / 2;
                imageView.setLayoutParams(layoutParams);
                Picasso.with(getActivity()).load(item.getPicUrl()).into(imageView);
                holder.getTextView(R.id.goods_item_title).setText(item.getTitle());
                // Shows the price with a ¥ prefix, exactly as getPrice gives it.
                holder.getTextView(R.id.goods_item_now_price).setText(String.format("¥%s", item.getPrice()));
                // The original price is written when present, else cleared from the reused cell.
                if (!TextUtils.isEmpty(item.getOriginPrice())) {
                    TextView goodOriginPrice = holder.getTextView(R.id.goods_item_origin_price);
                    goodOriginPrice.setText(String.format("¥%s", item.getOriginPrice()));
                    // Setting the flags replaces the paint's flags with strike-through and
                    // anti-aliasing.
                    goodOriginPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                } else {
                    holder.getTextView(R.id.goods_item_origin_price).setText("");
                }
            }
        };
    }

    private void queryData() {
        // Asks for page 1 with up to 100 items, so only that first page is shown.
        new GoodsOnSaleQuery()
                .put("page_no", 1)
                .put("page_size", 100)
                .post(new OnQuery<GoodsListModel>() {
                    @Override
                    public void onFailed(QueryError error) {
                        Toast.makeText(TripTogetherApplication.getInstance(), error.getMsg(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(final GoodsListModel data) {
                        // An empty result only shows a toast; the progress bar stays visible and
                        // the adapter keeps its data.
                        if (data.getTotalResults() == 0) {
                            Toast.makeText(TripTogetherApplication.getInstance(), "数据为空", Toast.LENGTH_SHORT).show();
                        } else {
                            progressBar.setVisibility(View.GONE);
                            adapter.setData(getLists(data.getItems()));
                        }
                    }
                });
    }

    /**
     * Bubble sort by price, ascending, in place on the given list, which is also returned. Each
     * pass moves the largest remaining price to the end, so 30, 10, 20 becomes 10, 20, 30 after
     * two passes. Equal prices are never swapped, so they keep their order, and an empty or
     * one-item list comes back unchanged.
     */
    public List<GoodsDetailModel> getLists(List<GoodsDetailModel> items) {
        GoodsDetailModel temp;
        for (int i = 0; i < items.size() - 1; i++) {
            for (int j = 0; j < items.size() - i - 1; j++) {
                if (items.get(j).getPrice() > items.get(j + 1).getPrice()) {
                    temp = items.get(j);
                    items.set(j, items.get(j + 1));
                    items.set(j + 1, temp);
                }
            }
        }
        return items;
    }
}
