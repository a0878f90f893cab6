package cs.xx.xxmoviemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adservice.AdService;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExitScreenTest {
    /**
     * Static and shared with StartApp, which installs the same executor. Queued tasks wait here
     * until runAll is called.
     */
    static final PausedExecutorService executor = new PausedExecutorService();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void setUp() {
        TGConstActivity.isActive_adMob = true;
        // The cache lives for the whole process, so without this reset a test would see items
        // added by earlier tests.
        TGTapToStart_Activity.AdData.setArrAdDataExit(new ArrayList<TGTapToStart_Activity.AdData>());
        // Without this override AsyncTasks would run on Robolectric's default executor, and the
        // tests could not choose when the catalog fetch happens.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @After
    public void tearDown() {
        stop();
    }

    private void serve(String catalog) throws Exception {
        stop();
        // The TemporaryFolder rule deletes this file after the test. AdService reads it again on
        // every request.
        File file = folder.newFile();
        Files.write(file.toPath(), catalog.getBytes("UTF-8"));
        server = AdService.start(file);
    }

    private void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * A catalog entry for package p.NAME, with or without its app_desc. Its icon is none of the
     * catalog's: Picasso is one per process, and a load still pending when a test ends would hold
     * back the same icon in a later test.
     */
    private static String app(String name, boolean withDesc) {
        // For example, app("a", false) gives
        // {"app_name":"a","package_name":"p.a","app_icon":"…/none.png"}, and with true the object
        // also has "app_desc":"d" before package_name.
        return "{\"app_name\":\"" + name + "\"," + (withDesc ? "\"app_desc\":\"d\"," : "") + "\"package_name\":\"p." + name + "\",\"app_icon\":\"http://adservice.example/prank_adservice/icons/none.png\"}";
    }

    private static void cache(String... names) {
        for (String name : names) {
            TGTapToStart_Activity.AdData adData = new TGTapToStart_Activity.AdData();
            adData.setApp_name(name);
            // cache("a") therefore gives package com.example.a, which the tap test expects in the
            // market and web URIs.
            adData.setPackage_name("com.example." + name);
            TGTapToStart_Activity.AdData.getArrAdDataExit().add(adData);
        }
    }

    /** Runs the background tasks, then the main looper long enough for a layout. */
    static void settle() {
        // runAll lets queued AsyncTasks finish their background work, and their results are posted
        // to the main looper. Idling 100 ms of looper time then delivers those results and the
        // layout that follows.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static TGAdViewExitActivity open() {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out before settle runs.
        TGAdViewExitActivity activity = Robolectric.buildActivity(TGAdViewExitActivity.class).setup().get();
        settle();
        return activity;
    }

    static RecyclerView grid(Activity activity) {
        return activity.findViewById(R.id.ad_exit_recycle_view);
    }

    static List<String> names(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only attached child views are read, so the list holds the visible items in child
            // order, not every adapter item.
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.appname)).getText().toString());
        }
        return names;
    }

    /** Picasso fetches on threads of its own and hands the icons to the main looper. */
    static void waitForIcons(RecyclerView grid) throws InterruptedException {
        // Polls at most 100 times, each with a 20 ms real sleep and 100 ms of looper time, so it
        // gives up after about two seconds. It then returns without error and leaves any failure
        // to the caller's assertions.
        for (int i = 0; i < 100; i++) {
            boolean loaded = true;
            for (int child = 0; child < grid.getChildCount(); child++) {
                // The &= keeps loaded false once any child still lacks a drawable.
                loaded &= ((ImageView) grid.getChildAt(child).findViewById(R.id.appicon)).getDrawable() != null;
            }
            if (loaded) {
                return;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void backOnStartOpensExitScreen() {
        TGTapToStart_Activity start = Robolectric.buildActivity(TGTapToStart_Activity.class).setup().get();
        // Calls onBackPressed directly, so no key event is involved, and only the next started
        // intent is checked.
        start.onBackPressed();
        assertEquals(TGAdViewExitActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitScreenHasNoTitleBothButtonsAndIgnoresBack() {
        cache("a");
        TGAdViewExitActivity activity = open();
        // A null action bar shows that the exit screen is themed without a title bar.
        assertNull(activity.getActionBar());
        assertEquals("Yes", ((Button) activity.findViewById(R.id.btnyes)).getText().toString());
        assertEquals("No", ((Button) activity.findViewById(R.id.btnno)).getText().toString());
        activity.onBackPressed();
        // The activity is still not finishing after Back, which shows Back is ignored.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void interstitialIsShownOnceLoadedOnlyWhenAdMobIsActive() {
        cache("a");
        open();
        String unit = RuntimeEnvironment.getApplication().getString(R.string.admob_inter_id);
        assertEquals("Showing interstitial " + unit, ShadowLog.getLogsForTag("InterstitialAd").get(1).msg);
        ShadowLog.clear();
        // With the flag off, the second open must produce neither a load log nor a show log.
        TGConstActivity.isActive_adMob = false;
        open();
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
    }

    @Test
    public void filledCacheShowsThreeColumnGridAtOnce() {
        cache("a", "b");
        TGAdViewExitActivity activity = Robolectric.buildActivity(TGAdViewExitActivity.class).setup().get();
        // settle is not called here, so the executor never runs and the grid can only come from
        // the prefilled cache.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3, ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount());
        assertEquals(Arrays.asList("a", "b"), names(grid(activity)));
    }

    @Test
    public void tapOpensStoreOrElseWebListing() {
        cache("a");
        TGAdViewExitActivity activity = open();
        grid(activity).getChildAt(0).performClick();
        // On the first tap nothing checks whether an activity can handle the intent, so the market
        // intent is recorded as started.
        assertEquals(Uri.parse("market://details?id=com.example.a"), shadowOf(activity).getNextStartedActivity().getData());

        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.example.a");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web URI gets a resolver. With checkActivities(true), starting the market intent
        // throws ActivityNotFoundException, and the test expects the web listing to be opened
        // instead.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        grid(activity).getChildAt(0).performClick();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void noReturnsToStartWithClearTop() {
        cache("a");
        TGAdViewExitActivity activity = open();
        activity.findViewById(R.id.btnno).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TGTapToStart_Activity.class.getName(), intent.getComponent().getClassName());
        // assertEquals on the whole flag value means FLAG_ACTIVITY_CLEAR_TOP must be the only flag
        // set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
    }

    @Test
    public void yesBroadcastsCloseAndFinishes() {
        cache("a");
        TGAdViewExitActivity activity = open();
        activity.findViewById(R.id.btnyes).performClick();
        // ACTION_CLOSE must be the first broadcast sent, and finish() must have been called.
        assertEquals("ACTION_CLOSE", shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyCacheFetchesCatalogIntoGridAndCache() throws Exception {
        // Assigning the field lets tearDown stop this server too.
        server = AdService.start(new File("stubs/catalog.json"));
        RecyclerView grid = grid(open());
        assertEquals(Arrays.asList("Photo Frames", "Video Cutter", "Slideshow Music"), names(grid));
        // The cache is filled in catalog order, so index 1 is the second catalog entry.
        assertEquals("com.example.videocutter", TGTapToStart_Activity.AdData.getArrAdDataExit().get(1).getPackage_name());
        waitForIcons(grid);
        BitmapDrawable icon = (BitmapDrawable) ((ImageView) grid.getChildAt(0).findViewById(R.id.appicon)).getDrawable();
        assertEquals(Color.rgb(0xE5, 0x39, 0x35), icon.getBitmap().getPixel(1, 1));
    }

    @Test
    public void failedFetchShowsNoGridAndKeepsItemsBeforeAMissingDesc() throws Exception {
        // With no server running the fetch fails, and no adapter is set.
        assertNull(grid(open()).getAdapter());
        serve("[]");
        assertNull(grid(open()).getAdapter());
        serve("[" + app("a", true) + "," + app("b", false) + "," + app("c", true) + "]");
        // Entry b has no app_desc, so only the items before it are kept: c is dropped even though
        // it is complete.
        assertEquals(Arrays.asList("a"), names(grid(open())));
    }

    @Test
    public void tapPostsDownloadCount() throws Exception {
        serve("[" + app("a", true) + "]");
        TGAdViewExitActivity activity = open();
        grid(activity).getChildAt(0).performClick();
        grid(activity).getChildAt(0).performClick();
        // Each tap queues its count post as an AsyncTask, so the posts are sent only here.
        settle();
        String response = ShadowLog.getLogsForTag("Response : ").get(2).msg;
        assertTrue(response, response.matches("\\{(?=.*\"frompackagename\":\"cs.xx.xxmoviemaker\")(?=.*\"clickedpackagename\":\"p.a\")(?=.*\"adtype\":\"2\")(?=.*\"count\":\"2\").*"));
    }
}
