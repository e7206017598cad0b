/*
 * Opens SearchActivity from the mailbox's search menu item, using the intent the list starts, then
 * drives its SearchView. It covers typed and submitted queries, the this-folder and all-folders
 * tabs, the recent searches and contacts shown for an empty query, and a later ACTION_SEARCH
 * intent. Result counts are read from the resultsNumber text and from the RecyclerView's adapter.
 */
package it.soltaria.mobile.legalmail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;

import it.soltaria.mobile.legalmail.AppTest;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.util.contact.Contact;
import it.soltaria.mobile.legalmail.preference.SettingsManager;

/** Search typed and submitted, in this folder and all folders, recent searches and contacts, voice search intent. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTest {

    @Test
    public void searchThisFolderAllFoldersRecentsAndVoice() throws Exception {
        signIn(MARIO, MARIO_PASSWORD);
        // as the draft screen stores its recipients after sending
        SettingsManager.setRecentContact(MARIO, new ArrayList<>(Collections.singletonList(
                new Contact(null, "Laura Bianchi", "laura.bianchi@example.com"))));
        MailListActivity list = openMailbox(MARIO).get();
        shadowOf(list).clickMenuItem(R.id.m_main_search);
        Intent next = shadowOf(list).getNextStartedActivity();
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, next).setup();
        SearchActivity search = controller.get();
        idle();
        // The recent contact stored before the screen opened is listed before any query is typed.
        assertTrue(screen(search).contains("Laura Bianchi"));
        SearchView searchView = find(search.getWindow().getDecorView(), SearchView.class);
        TextView count = search.findViewById(R.id.resultsNumber);

        // Typed but not submitted, the query already filters this folder.
        searchView.setQuery("documenti", false);
        // getText returns a CharSequence, so contentEquals is used to compare it with the expected
        // label.
        waitFor("this folder's results", () -> "2 risultati".contentEquals(count.getText()) && rows(search) == 2);

        // Submitting the same query is what later shows it among the recent searches; tab index 1
        // widens the search to all folders.
        searchView.setQuery("documenti", true);
        TabLayout tabs = search.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        waitFor("all folders' results", () -> "3 risultati".contentEquals(count.getText()) && rows(search) == 3);

        searchView.setQuery("", false);
        idle();
        assertTrue(screen(search).contains("documenti"));
        AdapterView<?> contacts = search.findViewById(R.id.recentContactsListView);
        // Tapping the first recent contact puts its address into the query and searches by it.
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        idle();
        assertEquals("laura.bianchi@example.com", searchView.getQuery().toString());
        waitFor("contact's results", () -> "1 risultati".contentEquals(count.getText()) && screen(search).contains("Riunione di venerdi"));

        // A search intent is delivered to the running activity, the way a voice search arrives; it
        // replaces the query text and its results.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "premio"));
        waitFor("voice search results", () -> "1 risultati".contentEquals(count.getText()) && screen(search).contains("Hai vinto un premio!"));
        assertEquals("premio", searchView.getQuery().toString());
    }

    private static int rows(SearchActivity search) {
        RecyclerView list = search.findViewById(R.id.mailRecyclerView);
        // A missing list or adapter gives -1, so the row check stays false instead of throwing
        // while the screen is still being built.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }
}
