// Part of the rating prompt stand-in (see AppRating): the least stars that lead to the store.
package com.suddenh4x.ratingdialog.preferences;

public enum RatingThreshold {
    /**
     * Only FOUR here; the library has more thresholds.
     */
    FOUR(4);

    public final int stars;

    RatingThreshold(int stars) {
        this.stars = stars;
    }
}
