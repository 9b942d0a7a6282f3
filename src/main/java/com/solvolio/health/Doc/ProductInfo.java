/*
 * Groups a product list, a has-more flag and a start value in final fields set once, keeping the
 * list as passed.
 */
package com.solvolio.health.Doc;

import java.util.List;

public class ProductInfo {

    public final List<Product> mProducts;
    public final boolean mHasMore;
    public final int mStart;

    public ProductInfo(List<Product> products, boolean more, int start) {
        mProducts = products;
        mHasMore = more;
        mStart = start;
    }

}
