/*
 * Runs each server-backed tab from a freshly synced main screen and checks what the user sees:
 * loaded rows, paging, refresh, the row popup menus and the screens a tap opens. loaded and titles
 * read a tab's list after Screens lays it out. Replies arrive on background threads, so the tests
 * wait on list sizes and toast texts instead of reading them at once. Items are picked by the
 * titles the server returns.
 */
package in.galravik.enthiran2;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import in.galravik.enthiran2.activities.ImageDisplayerActivity;
import in.galravik.enthiran2.activities.MainActivity;
import in.galravik.enthiran2.activities.WebViewActivity;
import in.galravik.enthiran2.utility.Utility;

import static in.galravik.enthiran2.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** News, Gallery, Videos, Songs and Fan posts from the servers, their menus, refresh and paging. */
@RunWith(RobolectricTestRunner.class)
public class ServerListsTest {

    private static RecyclerView loaded(MainActivity main, String tab) {
        // showTab runs on every poll, and each call settles for 1.5 seconds. The list is fetched
        // again after the wait so the returned rows are laid out with the loaded items.
        waitFor(() -> list(showTab(main, tab)).getAdapter().getItemCount() > 0);
        return list(showTab(main, tab));
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows laid out as children are read, in screen order, and every row must have an
            // item_title view.
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void newsItemsAreCompletedFromTheirPagesAndOpenTheArticle() {
        MainActivity main = syncAndProceed();
        RecyclerView news = loaded(main, "News");
        // the page without a title is left out
        assertEquals(Arrays.asList("2.0 trailer is out", "2.0 was shot in native 3D", "2.0 audio launch in Dubai"), titles(news));

        // Tapping the row's container opens the item's own page in a WebView.
        tap(row(news, "2.0 was shot in native 3D").findViewById(R.id.item_container));
        WebViewActivity article = next(WebViewActivity.class);
        assertEquals("http://www.content-host.example/2o/news/3d-shooting.html",
                shadowOf((WebView) article.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void galleryShowsDatesOpensImagesAndLoadsPagesOf20UntilTheEnd() {
        MainActivity main = syncAndProceed();
        Fragment gallery = showTab(main, "Gallery");
        RecyclerView list = loaded(main, "Gallery");
        // The description shows the server's timestamp as formatted by Utility.getFormattedDate.
        assertEquals(Utility.getFormattedDate("2026-10-01 10:01:00"),
                ((TextView) row(list, "Still 1").findViewById(R.id.item_description)).getText().toString());

        // the whole first page fits on this screen, so its end is reached and the last 5 follow; then no more
        waitFor(() -> list(gallery).getAdapter().getItemCount() == 25);
        settle();
        // After settling, the count must still be 25, that is 20 plus 5. The second page of 5 is
        // shorter than 20, so no further page is requested.
        assertEquals(25, list(gallery).getAdapter().getItemCount());

        tap(row(list, "Still 2").findViewById(R.id.item_container));
        ImageDisplayerActivity image = next(ImageDisplayerActivity.class);
        // The title arrives through the item extra that ImageDisplayerActivity receives.
        assertEquals("Still 2", ((TextView) image.findViewById(R.id.item_title)).getText().toString());

        // pulled to refresh on a short screen, which is scrolled before the reply arrives
        list(gallery).layout(0, 0, 360, 300);
        ((SwipeRefreshLayout.OnRefreshListener) gallery).onRefresh();
        ((RecyclerView) gallery.getView().findViewById(R.id.info_recycler_view)).scrollBy(0, 500);
        // onRefresh empties the list at once, before any reply comes. The scroll made meanwhile
        // finds mIsLoading set and starts no second load, so the count returns to exactly 25.
        assertEquals(0, list(gallery).getAdapter().getItemCount());
        waitFor(() -> list(gallery).getAdapter().getItemCount() == 25);
    }

    @Test
    public void galleryMenuSharesTheImageAndDownloadsItOnceAllowed() {
        MainActivity main = syncAndProceed();
        RecyclerView gallery = loaded(main, "Gallery");
        tap(row(gallery, "Still 3").findViewById(R.id.item_overflow_menu));
        // Gallery items offer no Delete entry.
        assertEquals(Arrays.asList("Share", "Download", "Report"), menuItems());
        chooseMenuItem("Share");
        // The share goes through a chooser, so the real share intent is the chooser's
        // EXTRA_INTENT. Its text starts with the title and a line break.
        Intent share = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Still 3\n"));

        tap(row(gallery, "Still 3").findViewById(R.id.item_overflow_menu));
        chooseMenuItem("Download");
        // Without the storage permission, Download only requests WRITE_EXTERNAL_STORAGE.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // The grant is fed back with request code 8000, and the activity must answer with the
        // permission_granted toast.
        main.onRequestPermissionsResult(8000, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(main.getString(R.string.permission_granted), ShadowToast.getTextOfLatestToast());

        // Once the permission is granted, a second Download queues a DownloadManager request for
        // the item's image and confirms with a toast.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(row(gallery, "Still 3").findViewById(R.id.item_overflow_menu));
        chooseMenuItem("Download");
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(Uri.parse("http://www.content-host.example/2o/images/gallery_images/still2.jpeg"),
                shadowOf(shadowOf(downloads).getRequest(0)).getUri());
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videosAndSongsListTheirOwnKindAndPlayInTheAppOrElseOnTheWeb() {
        MainActivity main = syncAndProceed();
        // Each tab lists only its own kind: Videos starts with the trailer, and Songs holds
        // exactly two titles.
        assertEquals("2.0 Official Trailer", titles(loaded(main, "Videos")).get(0));
        RecyclerView songs = loaded(main, "Songs");
        assertEquals(Arrays.asList("Endhira Logathu Sundariye", "Raajali"), titles(songs));

        tap(row(songs, "Raajali").findViewById(R.id.item_container));
        // With no activity checks, the first link the app tries is the vnd.youtube one for the
        // song's id.
        assertEquals(Uri.parse("vnd.youtube:song2o00002"), shadowOf(app()).getNextStartedActivity().getData());

        // checkActivities(true) makes starting an unresolvable intent fail, and only the web
        // address has a handler, so the tap must fall back to the web page.
        shadowOf(app()).checkActivities(true);
        Uri web = Uri.parse("https://www.youtube.com/watch?v=song2o00002");
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), resolveInfo("browser"));
        tap(row(songs, "Raajali").findViewById(R.id.item_container));
        assertEquals(web, shadowOf(app()).getNextStartedActivity().getData());
    }

    @Test
    public void ownFanPostsCanBeDeletedAndOthersReportedAndHiddenForGood() {
        // A random device id makes this run's posts the device's own, apart from posts left by
        // earlier runs.
        setDeviceId("d" + UUID.randomUUID().toString().substring(0, 12));
        MainActivity main = syncAndProceed();
        // A random title keeps this run's post distinct from any left by earlier runs.
        String mine = "Mine " + UUID.randomUUID();
        addFanPost(main, mine, "Vellore");
        waitFor(() -> "Your post is uploaded. Thanks for sharing!".equals(ShadowToast.getTextOfLatestToast()));
        Fragment fanPosts = showTab(main, "Fan posts");
        RecyclerView posts = loaded(main, "Fan posts");
        // Fan post rows fill item_description2, and for this post it must not be empty.
        assertFalse(((TextView) row(posts, mine).findViewById(R.id.item_description2)).getText().toString().isEmpty());

        tap(row(posts, mine).findViewById(R.id.item_overflow_menu));
        // Own posts offer Delete between Share and Report.
        assertEquals(Arrays.asList("Share", "Delete", "Report"), menuItems());
        chooseMenuItem("Delete");
        waitFor(() -> "Your post is deleted.".equals(ShadowToast.getTextOfLatestToast()));
        // The server's message toast confirms the deletion before the title is checked gone.
        assertFalse(titles(list(fanPosts)).contains(mine));

        tap(row(list(fanPosts), "Banner at our theatre").findViewById(R.id.item_overflow_menu));
        // Another device's post offers only Report.
        assertEquals(Arrays.asList("Report"), menuItems());
        chooseMenuItem("Report");
        assertFalse(titles(list(fanPosts)).contains("Banner at our theatre"));
        // Report stores the post's id among the reported posts at once.
        assertTrue(Utility.getReportedPosts(main).contains("1"));

        ((SwipeRefreshLayout.OnRefreshListener) fanPosts).onRefresh();
        // After the refresh reloads the page, the reported post stays filtered out while the other
        // posts still appear.
        waitFor(() -> list(fanPosts).getAdapter().getItemCount() > 0);
        assertFalse(titles(list(fanPosts)).contains("Banner at our theatre"));
        assertTrue(titles(list(fanPosts)).contains("Chitti is back"));
    }

    @Test
    public void failedOrEmptyLoadShowsNoItemsAndRefreshRecovers() {
        MainActivity main = syncAndProceed();
        // Routing HTTP through port 1 on the local machine keeps the Videos load from connecting.
        // The properties are cleared in finally, so later requests connect normally.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "1");
        Fragment videos;
        try {
            videos = showTab(main, "Videos");
            waitFor(() -> main.getString(R.string.something_wrong).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        View noItems = videos.getView().findViewById(R.id.no_items_msg_container);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) videos.getView().findViewById(R.id.swipe_refresh_layout);
        // The failed load must leave the no-items view showing and the spinner stopped, as
        // onErrorResponse does.
        assertEquals(View.VISIBLE, noItems.getVisibility());
        assertFalse(refresh.isRefreshing());

        ((SwipeRefreshLayout.OnRefreshListener) videos).onRefresh();
        // A refresh without the proxy loads the three videos and hides the no-items view.
        waitFor(() -> list(videos).getAdapter().getItemCount() == 3);
        assertEquals(View.GONE, noItems.getVisibility());
    }
}
