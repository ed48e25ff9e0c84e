/*
 * Checks what the main screen shows once the content is synced: the Overview text, the Cast and
 * Crew lists with their ad rows, the details screen opened from a row, where
 * Utility.insertAdBlocks places ads, and the tabs left when the device is offline. Most tests
 * begin with syncAndProceed, which returns the MainActivity, pick a tab by its title and compare
 * the views with the stored JSON files, read back through Utility.getJSONByFileName.
 */
package in.galravik.enthiran2;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import in.galravik.enthiran2.activities.InfoActivity;
import in.galravik.enthiran2.activities.MainActivity;
import in.galravik.enthiran2.adapters.OnItemClickListener;
import in.galravik.enthiran2.model.InfoItem;
import in.galravik.enthiran2.utility.Utility;

import static in.galravik.enthiran2.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The synced Overview, Cast and Crew tabs, a person's details, the offline main screen. */
@RunWith(RobolectricTestRunner.class)
public class SyncedContentTest {

    /**
     * Reads the view type at each adapter position from 0 to getItemCount() - 1, in order, so that
     * rows scrolled out of view count as well and the whole layout can be compared as one list.
     */
    private static List<Integer> types(RecyclerView list) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            types.add(list.getAdapter().getItemViewType(i));
        }
        return types;
    }

    @Test
    public void overviewTabShowsTheSyncedOverview() {
        MainActivity main = syncAndProceed();
        Fragment overview = showTab(main, "Overview");
        String text = ((TextView) overview.getView().findViewById(R.id.info_text)).getText().toString();
        // The tab must show exactly the content field of overview.json; optString gives an empty
        // string if that field is absent.
        assertEquals(Utility.getJSONByFileName(main, "overview.json").optString("content"), text);
    }

    @Test
    public void castTabListsThePeopleWithAdRowsAndOpensTheirDetails() {
        MainActivity main = syncAndProceed();
        RecyclerView cast = list(showTab(main, "Cast"));
        // 2 = person, 1 = ad row: after the first person and at the end
        assertEquals(Arrays.asList(2, 1, 2, 2, 2, 1), types(cast));

        // The tap goes to the row's item_container, the view that is expected to open the person's
        // details.
        tap(row(cast, "Akshay Kumar").findViewById(R.id.item_container));
        InfoActivity info = next(InfoActivity.class);
        // The new screen is left to finish loading before its views are read.
        settle();
        assertEquals("Akshay Kumar", ((TextView) info.findViewById(R.id.item_title)).getText().toString());
        assertEquals("Pakshi Rajan", ((TextView) info.findViewById(R.id.item_description)).getText().toString());
        // The details text must equal the content of cast_2.json, so the second person in the list
        // maps to the second cast file.
        assertEquals(Utility.getJSONByFileName(main, "cast_2.json").optString("content"),
                ((TextView) info.findViewById(R.id.info_text)).getText().toString());
    }

    @Test
    public void anAdRowOpensNothing() {
        MainActivity main = syncAndProceed();
        Fragment crewTab = showTab(main, "Crew");
        RecyclerView crew = list(crewTab);

        tap(crew.getChildAt(0).findViewById(R.id.item_container));
        // getNextStartedActivity also removes the intent it returns, so the null check below sees
        // only what the ad-row click starts.
        assertNotNull(shadowOf(app()).getNextStartedActivity());
        ((OnItemClickListener) crewTab).onItemClick(crew.getChildAt(1), 1);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void adBlocksGoEveryFifthPlaceInLongLists() {
        List<InfoItem> items = new ArrayList<>();
        // Twelve person items of type 2, with ids 0 to 11.
        for (int i = 0; i < 12; i++) items.add(new InfoItem(i, 2, "p" + i, "", ""));
        Utility.insertAdBlocks(app(), items);
        List<Integer> ads = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) if (items.get(i).getType() == 1) ads.add(i);
        // Trace over the resulting 15 items: persons 0–4, an ad at 5, persons 5–8, an ad at 10,
        // persons 9–11, then an ad at 14, the end.
        assertEquals(Arrays.asList(5, 10, 14), ads);

        setOnline(false);
        // The first three items are copied, so the list checked above stays as it was.
        List<InfoItem> offline = new ArrayList<>(items.subList(0, 3));
        // When offline, three items come back as three: no ad block is added.
        assertEquals(3, Utility.insertAdBlocks(app(), offline).size());
    }

    @Test
    public void offlineMainScreenHasOnlyTheSyncedTabsAndTellsSo() {
        syncAndProceed();
        setOnline(false);
        launch();
        // Because the sync finished while online, the offline start goes straight to the main
        // screen.
        MainActivity main = next(MainActivity.class);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        // Only the synced tabs and About us remain; the Fan posts tab is left out when offline.
        assertEquals(Arrays.asList("Overview", "Crew", "Cast", "About us"), titles);
        // text() searches layout_container for the offline message; a non-null result means it is
        // shown.
        assertNotNull(text(main.findViewById(R.id.layout_container), main.getString(R.string.app_offline)));
    }
}
