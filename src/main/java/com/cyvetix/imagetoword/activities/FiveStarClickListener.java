/*
 * Applies a five-star rating from the rating dialog. It fills all five stars with one drawable,
 * shows the five-star label, marks the activity as rated and stores 5 in its rating manager. It
 * then logs the rating to Answers and to the activity's analytics, closes the dialog and opens the
 * app's store listing.
 */
package com.cyvetix.imagetoword.activities;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvetix.imagetoword.R;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

class FiveStarClickListener implements View.OnClickListener {

    private final MainActivity activity;
    private final ImageView    firstStar;
    private final ImageView    secondStar;
    private final ImageView    thirdStar;
    private final ImageView    fourthStar;
    private final ImageView    fifthStar;
    private final TextView     ratingLabel;
    private final Dialog       dialog;

    FiveStarClickListener(MainActivity activity, ImageView firstStar, ImageView secondStar, ImageView thirdStar,
            ImageView fourthStar, ImageView fifthStar, TextView ratingLabel, Dialog dialog) {
        this.activity = activity;
        this.firstStar = firstStar;
        this.secondStar = secondStar;
        this.thirdStar = thirdStar;
        this.fourthStar = fourthStar;
        this.fifthStar = fifthStar;
        this.ratingLabel = ratingLabel;
        this.dialog = dialog;

    }

    @Override
    public void onClick(View v) {
        // All five stars get the same drawable id, whereas the four-star listener gives the fifth
        // star a different one.
        this.firstStar.setImageResource(2131165444);
        this.secondStar.setImageResource(2131165444);
        this.thirdStar.setImageResource(2131165444);
        this.fourthStar.setImageResource(2131165444);
        this.fifthStar.setImageResource(2131165444);
        this.ratingLabel.setVisibility(View.VISIBLE);
        this.ratingLabel.setText(this.activity.getString(R.string.five_star));
        this.activity.rated = true;
        this.activity.ratingManager.setRating(5);
        Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app").putCustomAttribute(
                "Rate (Stars)", "5"));
        // The same rating goes to two trackers: Answers receives the string "5", while the
        // analytics bundle receives the int 5 under Rate_Stars.
        Bundle params = new Bundle();
        params.putInt("Rate_Stars", 5);
        this.activity.analytics.logEvent("A_Rate_and_recommend_app", params);
        String appPackageName = this.activity.getPackageName(); // getPackageName() from Context or Activity object
        try {
            // dismiss runs before startActivity. If no app handles the market scheme,
            // startActivity throws ActivityNotFoundException and the catch opens the web store
            // listing for the same package instead.
            this.dialog.dismiss();
            this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                    + appPackageName)));
        } catch (ActivityNotFoundException exception) {
            this.dialog.dismiss();
            this.activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
}
