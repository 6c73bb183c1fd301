package com.cyvetix.imagetoword.activities;

import android.view.View;

/**
 * Switches the file chooser into search mode and wires up the search field and the cancel button.
 */
class ShowSearchClickListener implements View.OnClickListener {

    final FileChooserListActivity.Holder chooser;

    private final SearchTextWatcher searchTextWatcher = new SearchTextWatcher(this);

    ShowSearchClickListener(FileChooserListActivity.Holder chooser) {
        this.chooser = chooser;
    }

    @Override
    public void onClick(View v) {
        chooser.activity.searchLayout.setVisibility(View.VISIBLE);
        chooser.activity.searchEditText.setVisibility(View.VISIBLE);
        chooser.activity.searchEditText.requestFocus();
        // Both the watcher and the cancel listener hold this listener so they can reach the
        // chooser's activity. The one watcher is attached once, however often search is opened.
        chooser.activity.searchEditText.removeTextChangedListener(searchTextWatcher);
        chooser.activity.searchEditText.addTextChangedListener(searchTextWatcher);
        chooser.activity.prepareSearch();
        // The flag is set after prepareSearch. CancelSearchClickListener checks it before calling
        // leaveSearchMode.
        chooser.activity.searching = true;
        chooser.activity.cancelSearchButton.setVisibility(View.VISIBLE);
        chooser.activity.searchButton.setVisibility(View.GONE);
        chooser.activity.titleBar.setVisibility(View.GONE);
        chooser.activity.cancelSearchButton.setOnClickListener(new CancelSearchClickListener(this));
    }
}
