/*
 * Prints a text snapshot of MainActivity's first screen: the toolbar's texts, one line per list
 * row with its filename and status label, the tap-plus hint when it is visible, and each toolbar
 * menu title.
 */
package com.cyvetix.imagetoword;

import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import conversionservice.ConversionService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric. It starts the conversion-service stand-in at
 * the address of the conversion_service_url setting, opens MainActivity (create, start, resume)
 * and prints what the screen shows. Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        String url = RuntimeEnvironment.getApplication().getString(R.string.conversion_service_url);
        ConversionService service = ConversionService.start(Uri.parse(url).getPort());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Runs work posted during startup, such as loading list rows, before the screen is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            System.out.println("Toolbar: " + texts(toolbar));
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.main_activity_recycler_view);
            // A list with no adapter yet prints no rows.
            int rows = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
            for (int i = 0; i < rows; i++) {
                // Rows are read from ConversionDataCenter by index, which relies on the adapter
                // showing getFileItems in the same order.
                FileItem item = ConversionDataCenter.get(activity).getFileItems().get(i);
                System.out.println("Row: " + item.getFilename() + " - " + Utils.getStringStatus(item.getFileStatus(), activity));
            }
            if (activity.findViewById(R.id.tap_plus_info).getVisibility() == View.VISIBLE) {
                System.out.println("Hint: " + texts(activity.findViewById(R.id.tap_plus_info)));
            }
            Menu menu = toolbar.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                System.out.println("Menu: " + menu.getItem(i).getTitle());
            }
        } finally {
            // Stops the service even when a lookup above throws, so the port is freed for the next
            // test.
            service.stop();
        }
    }

    /**
     * Walks the view tree depth-first and appends each TextView's text, Button subclasses
     * included, followed by a space. A view that is neither a TextView nor a ViewGroup adds "".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                text.append(texts(group.getChildAt(i)));
            }
        }
        return text.toString();
    }
}
