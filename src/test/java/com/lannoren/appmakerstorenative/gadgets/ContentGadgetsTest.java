/*
 * Drives the content gadgets keyed blog, goods, you_tube, facebook and rss end to end under
 * Robolectric, against the server that ServerRule provides. Each test calls open first. open
 * starts the update service, waits until the gadget is stored in Realm, then lets
 * GadgetTransactionImpl pick it from a home activity and builds the GadgetActivity from the intent
 * that was started. The helpers read the fragment in R.id.container, lay out its RecyclerView so
 * rows exist, and take started intents from the activity's shadow. Some tests change a gadget
 * through serverRule.server.updateGadget before opening it, to reach the single-item and
 * removed-item paths.
 */
package com.lannoren.appmakerstorenative.gadgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.GadgetActivity;
import com.lannoren.appmakerstorenative.GadgetTransactionImpl;
import com.lannoren.appmakerstorenative.GadgetUpdateService;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.ServerRule;
import com.lannoren.appmakerstorenative.ThemedActivity;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.gadgets.blog.BlogContentFragment;
import com.lannoren.appmakerstorenative.gadgets.blog.BlogMainFragment;
import com.lannoren.appmakerstorenative.gadgets.goods.GoodsContentFragment;
import com.lannoren.appmakerstorenative.gadgets.you_tube.YouTubeChannelVideosFragment;
import com.lannoren.appmakerstorenative.gadgets.you_tube.YouTubeChannelsFragment;
import com.lannoren.server.Host;

import io.realm.Realm;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentGadgetsTest {
    /**
     * Each test gets its own rule instance. Its server field takes updateGadget calls that change
     * what later loads return.
     */
    @Rule
    public ServerRule serverRule = new ServerRule();

    /**
     * Set by open and read by screen and started, so every test must call open before using them.
     */
    private GadgetActivity activity;

    /** Loads the gadgets from the server as the app does, then opens one by its key through GadgetTransactionImpl. */
    private GadgetActivity open(String key, long gadgetId) {
        Context app = RuntimeEnvironment.getApplication();
        // Starts the same background update that the app runs. The wait after it opens a fresh
        // default Realm on each poll and passes only once exactly one gadget with this id is
        // stored; if the limit of 10000 runs out, the test fails.
        GadgetUpdateService.Companion.start(app, null);
        assertTrue(Host.runUntil(() -> Realm.getDefaultInstance().where(RealmGadget.class).equalTo("id", gadgetId).count() == 1, 10000));
        // This activity serves only as the starting point for GadgetTransactionImpl. The intent it
        // starts is taken from its shadow's queue to build the gadget activity.
        ThemedActivity home = Robolectric.buildActivity(ThemedActivity.class).setup().get();
        new GadgetTransactionImpl(home).onNewGadgetSelected(key, gadgetId);
        activity = Robolectric.buildActivity(GadgetActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Drains the main looper so fragment commits and posted loads finish before the caller
        // reads the screen.
        idle();
        return activity;
    }

    /**
     * Runs every message that is due on the main looper. Tests call it after clicks that commit
     * fragments or post work.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns whichever fragment fills the container right now, so after a click and idle it
     * reflects the navigation, for example a list fragment turning into a content fragment.
     */
    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The rows of the list in the view, laid out. */
    private static RecyclerView list(View root) {
        RecyclerView list = root.findViewById(R.id.recyclerView);
        // Without a measure and a layout the list has no size and binds no rows, so row lookups
        // would find no view holder. An area of 480 by 2000 pixels is large enough for the rows
        // these tests read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static View row(View root, int position) {
        // Lays the list out again on each call. The position must be bound inside the 480 by 2000
        // area, otherwise no holder exists to read itemView from.
        return list(root).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.tvTitle)).getText().toString();
    }

    private Intent started() {
        // Each call removes the next intent from the shadow's queue. Two calls therefore see two
        // different intents, and a call on an empty queue gives null, which the RSS test checks.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Depth-first search over the view tree that returns the first SearchView in child order, or
     * null when there is none.
     */
    private static SearchView find(View view) {
        if (view instanceof SearchView) return (SearchView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void blogListsPostsAndOpensOneWithItsComments() {
        open("blog", 103);
        assertEquals(3, list(screen().getView()).getAdapter().getItemCount());
        assertEquals("We are open on Sundays", title(row(screen().getView(), 0)));
        row(screen().getView(), 0).performClick();
        idle();
        assertTrue(screen() instanceof BlogContentFragment);
        assertEquals("We are open on Sundays", activity.getSupportActionBar().getTitle());
        // The comments are shown in a CustomWebView that wraps a WebView. The shadow keeps the
        // last loadDataWithBaseURL call, so the check runs on the HTML that was built: the post
        // text, the comments markup and the image path.
        WebView page = screen().getView().<com.lannoren.appmakerstorenative.view.CustomWebView>findViewById(R.id.webViewComments).getWebView();
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("every Sunday") && html.contains("fb-comments") && html.contains("/images/blog-1.png"));

        // A pop-up the comments ask for opens in a dialog with its own page.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        // onCreateWindow needs a WebViewTransport in message.obj. It returns true when the client
        // takes the new window, and that window's dialog is then reached through
        // ShadowDialog.getLatestDialog.
        message.obj = page.new WebViewTransport();
        assertTrue(shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, message));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // android.R.id.button1 is the positive button of platform dialogs; clicking it must close
        // the pop-up.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        // Back removes the content fragment, and idle lets the list fragment return to the
        // container.
        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof BlogMainFragment);
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 50); // late progress of the page left
    }

    @Test
    public void goodsPageOpensItsLinkAndSharesThePhoto() {
        open("goods", 104);
        assertEquals(2, list(screen().getView()).getAdapter().getItemCount());
        row(screen().getView(), 0).performClick();
        idle();
        View page = screen().getView();
        assertEquals("Coffee mug", ((TextView) page.findViewById(R.id.textViewNameGoodsContent)).getText().toString());
        page.findViewById(R.id.btnGo).performClick();
        assertEquals("http://shop.example.com/mug", started().getDataString());
        // Calls the fragment's menu handler directly with a fake item, so no menu has to be
        // inflated.
        screen().onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_share));
        // The started intent carries the share intent in EXTRA_INTENT, as a chooser does. Its text
        // ends with the path of the item's photo.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/images/goods-1.png"));
    }

    @Test
    public void listSearchFindsByTitleWord() {
        open("blog", 103);
        // The SearchView sits in the window's toolbar and not in the fragment, so the whole decor
        // view is searched.
        SearchView search = find(activity.getWindow().getDecorView());
        // The query "CHEF" matches "Meet our new chef", so the filter ignores case. Passing false
        // means nothing is submitted; the list filters as the text changes.
        search.setQuery("CHEF", false);
        idle();
        RecyclerView list = list(screen().getView());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Meet our new chef", title(row(screen().getView(), 0)));
    }

    @Test
    public void aListOfOneItemOpensThatItem() {
        // Replaces the goods with one item, id 7, named Poster. With a single item, open skips the
        // list and the container shows that item's page directly.
        serverRule.server.updateGadget(104, "{\"goodsItems\": [{\"id\": 7, \"gadgetId\": 104, \"name\": \"Poster\"}]}");
        open("goods", 104);
        assertTrue(screen() instanceof GoodsContentFragment);
        assertEquals("Poster", ((TextView) screen().getView().findViewById(R.id.textViewNameGoodsContent)).getText().toString());
    }

    @Test
    public void itemsTheServerRemovedLeaveTheList() {
        open("goods", 104);
        assertTrue(Host.runUntil(() -> !Host.running(GadgetUpdateService.class), 10000)); // a running update takes no second start
        serverRule.server.updateGadget(104, "{\"goodsItems\": [{\"id\": 7, \"gadgetId\": 104, \"name\": \"Poster\"}]}");
        // Started only after the earlier run has ended. The poll then reads the stored gadget
        // until its goods list has shrunk to one item, so the next open sees that single item and
        // goes straight to its page.
        GadgetUpdateService.Companion.start(RuntimeEnvironment.getApplication(), null);
        assertTrue(Host.runUntil(() -> Realm.getDefaultInstance().where(RealmGadget.class).equalTo("id", 104L).findFirst().getGoodsItems().size() == 1, 10000));
        open("goods", 104);
        assertTrue(screen() instanceof GoodsContentFragment);
    }

    @Test
    public void youTubeTabsListVideosAndChannels() {
        open("you_tube", 105);
        // The tab fragments are children of the YouTube screen and live in R.id.flContainer, so
        // they are read through getChildFragmentManager and not through the activity's manager.
        TabLayout tabs = screen().getView().findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        Fragment tab = screen().getChildFragmentManager().findFragmentById(R.id.flContainer);
        assertEquals(2, list(tab.getView()).getAdapter().getItemCount());
        // Selecting tab 1 swaps the child fragment once the looper runs.
        tabs.getTabAt(1).select();
        idle();
        tab = screen().getChildFragmentManager().findFragmentById(R.id.flContainer);
        assertEquals("Demo Shop channel", title(row(tab.getView(), 0)));
        // Clicking a channel replaces the child fragment with that channel's videos and keeps the
        // channels on the back stack, as the two Back steps at the end show.
        row(tab.getView(), 0).performClick();
        idle();
        tab = screen().getChildFragmentManager().findFragmentById(R.id.flContainer);
        assertTrue(tab instanceof YouTubeChannelVideosFragment);
        assertEquals(1, list(tab.getView()).getAdapter().getItemCount());
        row(tab.getView(), 0).performClick();
        // A video row starts a view intent whose data is vnd.youtube: followed by the item's movie
        // key.
        assertEquals("vnd.youtube:roast02", started().getDataString());

        // Back returns from the channel's videos to the channels; a second Back leaves the gadget.
        activity.onBackPressed();
        idle();
        assertTrue(screen().getChildFragmentManager().findFragmentById(R.id.flContainer) instanceof YouTubeChannelsFragment);
        // With no child back stack left, Back finishes the gadget activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSingleVideoOpensInTheYouTubeApp() {
        // One item with urlType video. open then starts the video intent straight away, and
        // started reads it from the gadget activity's queue.
        serverRule.server.updateGadget(105, "{\"youTubeItems\": [{\"id\": 9, \"gadgetId\": 105, \"urlType\": \"video\", \"movieKey\": \"solo09\"}]}");
        open("you_tube", 105);
        assertEquals("vnd.youtube:solo09", started().getDataString());
    }

    @Test
    public void facebookFeedRowsLinkTitleAndDate() {
        open("facebook", 106);
        View first = row(screen().getView(), 0);
        assertEquals(2, list(screen().getView()).getAdapter().getItemCount());
        assertEquals("29 November 2026", ((TextView) first.findViewById(R.id.tvDate)).getText().toString());
        // The click is on the title view, not the whole row; that view opens the post's link.
        first.findViewById(R.id.tvTitle).performClick();
        assertEquals("https://facebook.example/demoshop/1", started().getDataString());
        // The second item has no picture, so its image view is GONE and not just empty.
        assertEquals(View.GONE, row(screen().getView(), 1).findViewById(R.id.ivPicture).getVisibility());
    }

    @Test
    public void aRecycledFacebookRowShowsNoDateForAnItemWithout() {
        // The second item has only a title, with no date and no link.
        serverRule.server.updateGadget(106, "{\"facebookItems\": [{\"title\": \"Brunch\", \"date\": \"2026-11-29T10:00:00Z\", \"urlDate\": \"https://facebook.example/demoshop/1\"}, {\"title\": \"Thanks\"}]}");
        open("facebook", 106);
        RecyclerView list = list(screen().getView());
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        // Binding row 0's holder again with item 1 models the RecyclerView reusing it. The date
        // must then be cleared and not keep item 0's text.
        list.getAdapter().bindViewHolder(first, 1);
        assertEquals("", ((TextView) first.itemView.findViewById(R.id.tvDate)).getText().toString());
    }

    @Test
    public void rssDownloadsTheEnclosureOnWifiOnlyAndNotifiesToOpenIt() {
        // Downloads go to the public folder of the shared storage, as on a device.
        java.nio.file.Path storage = RuntimeEnvironment.getApplication().getCacheDir().toPath();
        // Pointing both the storage root and the public folder at the app's cache directory gives
        // the download destination a real path.
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        open("rss", 107);
        assertEquals(2, list(screen().getView()).getAdapter().getItemCount());
        row(screen().getView(), 0).performClick();
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The click on the entry with a file queues a DownloadManager request, the first at index
        // 0.
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(request).getAllowedNetworkTypes());
        // The title keeps the entry's text unchanged, while the file name drops some characters:
        // "Podcast/Ep1:Beans?" becomes "Podcast_Ep1Beans.mp3", with the slash turned into an
        // underscore and the colon and question mark removed.
        assertEquals("Podcast/Ep1:Beans?", shadowOf(request).getTitle().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Podcast_Ep1Beans.mp3"));

        // Marks request 0 as successful and then broadcasts completion for download id 0, which is
        // the id the app's receiver looks up.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The done notification uses id 101. Its content intent is a PendingIntent whose saved
        // intent opens the file as audio/mpeg through a FileProvider content URI.
        Notification done = shadowOf(notifications).getNotification(101);
        Intent openFile = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, openFile.getAction());
        assertEquals("audio/mpeg", openFile.getType());
        assertEquals("com.mobilesapp.appLandBcompany.fileprovider", openFile.getData().getAuthority());

        // An entry without a file opens its link.
        row(screen().getView(), 1).performClick();
        // The request count staying at one shows that the link entry queued no download.
        assertEquals("https://news.example/hours", started().getDataString());
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // A second download: a click on its notification opens the downloads screen once.
        row(screen().getView(), 0).performClick();
        // A notification click makes the app start the system downloads screen. The null from the
        // second started call proves it was started once.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        idle();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, started().getAction());
        assertNull(started());
    }
}
