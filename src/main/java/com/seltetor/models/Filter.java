package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * Listing filter: listings rated above these star or price ratings are removed by
 * ListingAdapter.setFilter.
 */
public class Filter extends BaseVO {

    private static final long serialVersionUID = 1L;

    /**
     * Upper bound. With 3.0, a 3.5-star listing is removed and a 3.0 one stays.
     */
    private float StarRating;
    /**
     * Same rule for price: only ratings above this value are removed.
     */
    private float PriceRating;

    public float getStarRating() {
        return StarRating;
    }

    public void setStarRating(float starRating) {
        this.StarRating = starRating;
    }

    public float getPriceRating() {
        return PriceRating;
    }

    public void setPriceRating(float priceRating) {
        this.PriceRating = priceRating;
    }
}
