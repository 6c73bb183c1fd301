/*
 * Leaves the file chooser's search mode when the cancel button is clicked. It shows the title bar
 * and search button again, hides the search widgets, resets the current folder to the root folder
 * and refreshes the list.
 */
package com.cyvetix.imagetoword.activities;

import android.view.View;

class CancelSearchClickListener implements View.OnClickListener {

    private final ShowSearchClickListener parentListener;

    CancelSearchClickListener(ShowSearchClickListener parentListener) {
        this.parentListener = parentListener;
    }

    @Override
    public void onClick(View v) {
        // leaveSearchMode runs only while a search is active. A repeated click skips it but still
        // restores the views, the folder and the empty text.
        if (this.parentListener.chooser.activity.searching) {
            FileChooserListActivity.leaveSearchMode(this.parentListener.chooser.activity);
            this.parentListener.chooser.activity.searching = false;
        }
        this.parentListener.chooser.activity.searchButton.setVisibility(View.VISIBLE);
        this.parentListener.chooser.activity.titleBar.setVisibility(View.VISIBLE);
        this.parentListener.chooser.activity.currentFolder = this.parentListener.chooser.activity.rootFolder;
        this.parentListener.chooser.activity.searchEditText.setText("");
        this.parentListener.chooser.activity.searchEditText.setVisibility(View.GONE);
        this.parentListener.chooser.activity.cancelSearchButton.setVisibility(View.GONE);
        this.parentListener.chooser.activity.searchLayout.setVisibility(View.GONE);
        this.parentListener.chooser.activity.listAdapter.notifyDataSetChanged();
    }
}
