// Part of the rating prompt stand-in (see d.f.a.c_2): the least stars that lead to the store.
package com.suddenh4x.ratingdialog.preferences;

public enum RatingThreshold {
    FOUR(4);

    public final int stars;

    RatingThreshold(int stars) {
        this.stars = stars;
    }
}
