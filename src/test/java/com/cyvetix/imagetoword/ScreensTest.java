/*
 * Tests screens and the notification path with Robolectric. Purchases and supported-conversions
 * screens are opened through the intent that MainActivity's menu fires, then driven by clicks.
 * Purchase behaviour is controlled through IabHelper's static maps sSkuPrices and sOwnedSkus,
 * which tests fill before acting and tearDown empties afterwards. The notification test
 * re-registers NotificationReceiver with the manifest's priority and permission. It then checks
 * that broadcasts post notifications while no MainActivity is showing and post none once one is
 * resumed.
 */
package com.cyvetix.imagetoword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @After
    public void tearDown() {
        // The static SKU maps outlive a test, so one test's owned SKUs or prices would otherwise
        // leak into the next.
        IabHelper.sOwnedSkus.clear();
        IabHelper.sSkuPrices.clear();
    }

    /** The intent that MainActivity's menu item starts, checked to open the given screen. */
    private static Intent openFromMenu(int itemId, Class<? extends Activity> screen) {
        // setup runs the full create, start and resume sequence, so the toolbar menu exists before
        // it is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(itemId);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails unless the click started exactly the expected screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void purchasesShowsProductsAndTheUnpaidFlowUnlocksNothing() {
        // Set before the screen is built so that its label reads the price when it first shows.
        IabHelper.sSkuPrices.put(MainActivity.SKU_FAST_CONVERSIONS, "$4.99");
        Intent intent = openFromMenu(R.id.action_purchace, PurchasesActivity.class);
        // Built from the menu's own intent so the screen sees any extras MainActivity put into it.
        PurchasesActivity screen = Robolectric.buildActivity(PurchasesActivity.class, intent).setup().get();
        TextView fast = screen.findViewById(R.id.purchase_fast_conversions_state);
        TextView all = screen.findViewById(R.id.purchase_all_conversions_state);
        assertEquals("$4.99", fast.getText().toString());
        // No price was put in for this SKU, so its label stays empty.
        assertEquals("", all.getText().toString());

        screen.findViewById(R.id.purchase_fast_conversions).performClick();
        // Runs the work the click posted to the main thread before the result is checked.
        shadowOf(Looper.getMainLooper()).idle();
        PersistantStorage storage = new PersistantStorage(screen);
        // The SKU is not in sOwnedSkus, so the flow ends without storing a purchase and the label
        // keeps showing the price.
        assertFalse(storage.areFastConversionsPurchased());
        assertEquals("$4.99", fast.getText().toString());

        // Only test code sets a SKU paid: then the same tap stores the purchase
        IabHelper.sOwnedSkus.add(MainActivity.SKU_ALL_CONVERSIONS);
        screen.findViewById(R.id.purchase_all_conversions).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A new PersistantStorage reads the flag afresh, showing that the purchase was written
        // through to storage.
        assertTrue(storage.areAllConversionsPurchased());
        assertEquals("Owned", all.getText().toString());
    }

    @Test
    public void supportedConversionsListsTheConversionsAndGoesBack() {
        Intent intent = openFromMenu(R.id.action_conversions, SupportedConversions.class);
        SupportedConversions screen = Robolectric.buildActivity(SupportedConversions.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.supported_conversions_list);
        // Five entries, with the images conversion first.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Images to PDF or Word", list.getAdapter().getItem(0));

        shadowOf(screen).clickMenuItem(android.R.id.home);
        // The toolbar's up button closes the screen rather than starting another one.
        assertTrue(screen.isFinishing());
    }

    /**
     * Robolectric registers manifest receivers with neither priority nor permission; the host's
     * part is played here: the receiver is registered again as the manifest declares it.
     */
    private static void registerReceiverAsTheManifestSays(Application app) {
        // Iterates over a copy because unregistering changes the shadow's receiver list during the
        // loop.
        for (ShadowApplication.Wrapper wrapper : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
            if (wrapper.getBroadcastReceiver() instanceof NotificationReceiver) {
                // Drops Robolectric's own registration so the receiver is not delivered the
                // broadcast twice.
                app.unregisterReceiver(wrapper.getBroadcastReceiver());
            }
        }
        IntentFilter filter = new IntentFilter();
        String permission = null;
        for (String action : new String[] {DownloadFileService.ACTION_SHOW_NOTIFICATION, NoPlayPollService.ACTION_SHOW_NETWORK_NOTIFICATION}) {
            // Asks the package manager which receivers in this package take the action; only
            // NotificationReceiver's entry is used.
            for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(new Intent(action).setPackage(app.getPackageName()), 0)) {
                if (info.activityInfo.name.equals(NotificationReceiver.class.getName())) {
                    filter.addAction(action);
                    // Priority and permission come from the last matching entry; both actions are
                    // expected to declare the same values.
                    filter.setPriority(info.priority);
                    permission = info.activityInfo.permission;
                }
            }
        }
        // A null scheduler delivers on the main thread, which the idle calls below run.
        app.registerReceiver(new NotificationReceiver(), filter, permission, null);
    }

    @Test
    public void notificationIsPostedUnlessAVisibleMainActivityCancelsIt() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new NotificationCompat.Builder(app, "conversions")
                .setSmallIcon(R.drawable.notification_icon).setContentTitle("Done").build();
        DownloadFileService service = Robolectric.buildService(DownloadFileService.class).create().get();
        registerReceiverAsTheManifestSays(app);

        // Request code 3 with no MainActivity showing, so the notification should be posted.
        service.showBackgroundNotification(3, notification);
        // Robolectric keeps one instance of a manifest receiver: one broadcast at a time
        shadowOf(Looper.getMainLooper()).idle();
        // The network action is sent directly as an ordered broadcast with the private permission;
        // the receiver takes the request code and the notification from the extras.
        app.sendOrderedBroadcast(new Intent(NoPlayPollService.ACTION_SHOW_NETWORK_NOTIFICATION)
                        .putExtra("REQUEST_CODE", 11).putExtra("NOTIFICATION", notification),
                DownloadFileService.PERM_PRIVATE, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(manager).getNotification(3));
        // Both codes are present, so each action reached the receiver on its own.
        assertNotNull(shadowOf(manager).getNotification(11));

        // A resumed MainActivity now exists and takes part in the ordered broadcast.
        Robolectric.buildActivity(MainActivity.class).setup();
        service.showBackgroundNotification(4, notification);
        shadowOf(Looper.getMainLooper()).idle();
        // With MainActivity showing, request code 4 is never posted.
        assertNull(shadowOf(manager).getNotification(4));
    }
}
