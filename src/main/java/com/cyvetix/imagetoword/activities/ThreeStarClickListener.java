/*
 * Applies a three-star rating in the rating dialog. The first three stars get one drawable and the
 * last two get the id the four-star listener uses for its fifth star. It then shows the three-star
 * label and marks the activity as rated with rating 3.
 */
package com.cyvetix.imagetoword.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvetix.imagetoword.R;

class ThreeStarClickListener implements View.OnClickListener {

    private final MainActivity activity;
    private final ImageView    firstStar;
    private final ImageView    secondStar;
    private final ImageView    thirdStar;
    private final ImageView    fourthStar;
    private final ImageView    fifthStar;
    private final TextView     ratingLabel;

    ThreeStarClickListener(MainActivity activity, ImageView firstStar, ImageView secondStar, ImageView thirdStar,
            ImageView fourthStar, ImageView fifthStar, TextView ratingLabel) {
        this.activity = activity;
        this.firstStar = firstStar;
        this.secondStar = secondStar;
        this.thirdStar = thirdStar;
        this.fourthStar = fourthStar;
        this.fifthStar = fifthStar;
        this.ratingLabel = ratingLabel;

    }

    @Override
    public void onClick(View v) {
        this.firstStar.setImageResource(2131165447);
        this.secondStar.setImageResource(2131165447);
        this.thirdStar.setImageResource(2131165447);
        this.fourthStar.setImageResource(2131165318);
        this.fifthStar.setImageResource(2131165318);
        this.ratingLabel.setVisibility(View.VISIBLE);
        this.ratingLabel.setText(this.activity.getString(R.string.three_star));
        this.activity.rated = true;
        // Unlike the four- and five-star listeners, this writes the activity's rating field
        // instead of its rating manager. It logs no analytics, closes no dialog and opens no store
        // page.
        this.activity.rating = 3;
    }
}
