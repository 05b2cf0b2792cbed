// Stand-in for the Youzan shop SDK's goods list, filled by Gson from the backend replacement's
// reply (keys totalResults, items).
package com.youzan.sdk.model.goods;

import java.util.List;

public class GoodsListModel {
    private int totalResults;
    private List<GoodsDetailModel> items;

    public int getTotalResults() {
        return totalResults;
    }

    public List<GoodsDetailModel> getItems() {
        return items;
    }
}
