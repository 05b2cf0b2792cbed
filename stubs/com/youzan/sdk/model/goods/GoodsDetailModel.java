// Stand-in for the Youzan shop SDK's goods item, filled by Gson from the backend replacement's
// reply (keys title, price, originPrice, picUrl, detailUrl).
package com.youzan.sdk.model.goods;

public class GoodsDetailModel {
    private String title;
    private double price;
    private String originPrice;
    private String picUrl;
    private String detailUrl;

    public String getTitle() {
        return title;
    }

    public double getPrice() {
        return price;
    }

    public String getOriginPrice() {
        return originPrice;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getDetailUrl() {
        return detailUrl;
    }
}
