/*
 * Builds a merchant popup from a Hotel, fills its cover, name, address, rating and price, then
 * wires one button that dismisses it and opens DetailsActivity, and another that only dismisses
 * it.
 */
package utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lx.triptogether.DetailsActivity;
import com.lx.triptogether.R;

import bean.Hotel;
import view.CustomDialog;

/**
 * Dialogs of the map screens.
 */
public class CustomDialogUtil {

    /**
     * Shows a merchant tapped on the map: cover, name, address, rating and price, with a button
     * that opens its detail screen and a close control.
     */
    public static void showHotspotDetailDialog(final Context context, int screenW, int screenH,
            final Hotel hotel) {
        // The dialog spans the screen width less 20 px and half the height less 20 px; a 1080 x
        // 1920 screen gives 1060 x 940.
        final CustomDialog dialog = new CustomDialog(context, screenW - 20, screenH / 2 - 20,
                R.layout.dialog_hotspot_detail, R.style.Theme_dialog);
        ImageView cover = (ImageView) dialog.findViewById(R.id.hotspot_cover);
        TextView name = (TextView) dialog.findViewById(R.id.hotspot_name);
        TextView address = (TextView) dialog.findViewById(R.id.hotspot_address);
        RatingBar rating = (RatingBar) dialog.findViewById(R.id.hotspot_rating);
        TextView price = (TextView) dialog.findViewById(R.id.hotspot_price);

        // getOptions(0) caches the cover in memory and on disk without rounding its corners.
        Methodstatic.getImageLoader().displayImage("http://api.example/yms/" + hotel.getCoverPic(),
                cover, Methodstatic.getOptions(0));
        name.setText(hotel.getName());
        address.setText(hotel.getAddress());
        // The average level must be numeric text, since Float.parseFloat throws on null or
        // unparsable input.
        rating.setRating(Float.parseFloat(hotel.getAvgLevel()));
        // A missing or "0" price hides the price view; "88" shows as "88/人".
        if (TextUtils.isEmpty(hotel.getPrice()) || hotel.getPrice().equals("0")) {
            price.setVisibility(View.GONE);
        } else {
            price.setText(hotel.getPrice() + "/人");
        }

        dialog.findViewById(R.id.hotspot_detail_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // DetailsActivity receives the id, the name and the lowercased first category
                // code, which must not be null for toLowerCase.
                Intent intent = new Intent(context, DetailsActivity.class);
                intent.putExtra("id", hotel.getId());
                intent.putExtra("name", hotel.getName());
                intent.putExtra("category", hotel.getFirstCategoryCode().toLowerCase());
                context.startActivity(intent);
            }
        });
        dialog.findViewById(R.id.hotspot_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
