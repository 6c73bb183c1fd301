/*
 * Starts a file search on every edit of the search field, reaching the chooser activity through
 * the ShowSearchClickListener that owns this watcher.
 */
package com.cyvetix.imagetoword.activities;

import android.text.Editable;
import android.text.TextWatcher;

class SearchTextWatcher implements TextWatcher {

    private final ShowSearchClickListener parentListener;

    SearchTextWatcher(ShowSearchClickListener parentListener) {
        this.parentListener = parentListener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // searchText is updated before a new SearchTask is executed. Each change starts one more
        // task, so typing three characters starts three.
        this.parentListener.chooser.activity.searchText = s.toString();
        this.parentListener.chooser.activity.new SearchTask().execute();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
