/*
 * Drives mail search from a toolbar SearchView, showing a suggestions fragment while the query is
 * empty and a results fragment otherwise, with a tab layout choosing the scope between the current
 * folder and all folders. Typing runs a search with isRemoteSearch cleared, while submitting,
 * voice input or picking a suggestion sets it. The results fragment is created once and then
 * reused by calling searchMails, which receives the flag and the selected tab position. The query
 * text survives recreation through the saved-state bundle and is put back into the SearchView once
 * the options menu builds it. The fragments call back with the result count and the chosen mail,
 * which opens the detail screen.
 */
package it.soltaria.mobile.legalmail.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.Mail;
import it.soltaria.mobile.legalmail.preference.SettingsManager;
import it.soltaria.mobile.legalmail.util.Log;
import it.soltaria.mobile.legalmail.util.MailUtils;

import java.util.Set;

public class SearchActivity extends BaseActivity
    implements SearchFragment.SearchFragmentListener, SearchSuggestionFragment.SearchSuggestionFragmentListener {
    /**
     * Bundle key under which the SearchView text is saved and later read back in onCreate.
     */
    @Deprecated
    private static final String ACTUAL_QUERY = "actualQuery";

    private static final String TAG = "SearchActivity";
    private static final String ACTION_VOICE_SEARCH = "android.intent.action.SEARCH";

    /**
     * Null until onCreateOptionsMenu runs, which is why handleVocalSearch, onSaveInstanceState and
     * onPostCreate check it first.
     */
    private SearchView searchView;
    private TextView resultsNumber;
    private TabLayout tabLayout;

    /**
     * Query restored from saved state and held until the SearchView exists; onCreateOptionsMenu
     * applies it and then clears it.
     */
    @Nullable
    private CharSequence actualQuery;
    /**
     * Mode flag handed to searchMails: set true by submit and voice queries, false by every
     * non-empty text change. It is read only when the results fragment already exists.
     */
    private boolean isRemoteSearch;

    public SearchActivity() {
        super(TAG);
    }

    /**
     * Feature switches read by the base activity: toolbar on, drawer, drawer toggle and floating
     * button off.
     */
    @Override
    protected void setup(@NonNull final Bundle featureBundle, @NonNull final Set<String> eventTagSet) {
        featureBundle.putBoolean("feature_toolbar", true);
        featureBundle.putBoolean("feature_drawer", false);
        featureBundle.putBoolean("feature_drawerToggle", false);
        featureBundle.putBoolean("feature_fab", false);
    }

    @Override
    protected int layoutResId() {
        return R.layout.a_search;
    }

    @Override
    protected void processIntent(@NonNull final Intent intent) {
        // ACTION_SEARCH intents, which the SearchView sends through its searchable configuration,
        // carry the query in SearchManager.QUERY; any other intent goes to the base class.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            handleVocalSearch(intent.getStringExtra(SearchManager.QUERY));
        } else {
            super.processIntent(intent);
        }
    }

    /**
     * If the menu has not been built yet the query is ignored. Passing false for submit keeps
     * onQueryTextSubmit, and its recent-search save, from running.
     */
    private void handleVocalSearch(@NonNull final String query) {
        Log.d(TAG, "handleVocalSearch(" + query + ")");

        if (searchView != null) {
            searchView.setQuery(query, false);
            // A spoken query is a finished one: search the server too, as a submit does.
            isRemoteSearch = true;
            showSearchResults(query);
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Activity's lifecycle

    @SuppressWarnings("deprecation")
    @ Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        setToolbarAsUp(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateUpOrBack(SearchActivity.this, MailListActivity.class);
            }
        });

        resultsNumber = findViewById(R.id.resultsNumber);
        // Hidden until a results fragment reports a count through onSearchResultCountChanged.
        resultsNumber.setVisibility(View.GONE);

        // Must run before either branch below, since showSearchResults and showSuggestions both
        // change tabLayout's visibility.
        setupTabLayout();

        // Manages the rest of the layout
        if (savedInstanceState != null && !TextUtils.isEmpty(savedInstanceState.getCharSequence(ACTUAL_QUERY))) {
            // The SearchView does not exist yet, so the text is kept in actualQuery for
            // onCreateOptionsMenu. An empty or missing saved query falls through to the
            // suggestions.
            this.actualQuery = savedInstanceState.getCharSequence(ACTUAL_QUERY);
            showSearchResults(actualQuery.toString());
        } else {
            showSuggestions();
        }
    }

    /**
     * Tab 0 is the current folder and tab 1 is all folders; that position is what searchMails
     * receives. The listener is added after the tabs, so the automatic selection of the first
     * added tab does not start a search.
     */
    private void setupTabLayout() {
        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(currentFolderName));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_all_folder));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(@NonNull TabLayout.Tab tab) {
                Log.v(TAG, "onTabSelected(" + tab.getPosition() + ")");
                // Switching scope reruns the search with whatever text is currently in the
                // SearchView.
                showSearchResults(searchView.getQuery().toString());
            }

            @Override
            public void onTabUnselected(@NonNull TabLayout.Tab tab) {
                Log.v(TAG, "onTabUnSelected(" + tab.getPosition() + ")");
            }

            @Override
            public void onTabReselected(@NonNull TabLayout.Tab tab) {
                Log.v(TAG, "onTabReselected(" + tab.getPosition() + ")");
            }
        });
        // Shown by default; showSuggestions hides it again when there is no query.
        tabLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (searchView != null) {
            // The saved text may be empty, in which case onCreate shows suggestions instead of
            // results.
            outState.putCharSequence(ACTUAL_QUERY, searchView.getQuery());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.a_menu_search, menu);

        // -------------------------------------------------------
        // SEARCH VIEW: setup search view
        final android.view.MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // setup lens icon
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Linking the searchable info lets the SearchView deliver ACTION_SEARCH intents to this
        // activity, where processIntent handles them.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Keeps the field expanded instead of collapsing to an icon.
        searchView.setIconifiedByDefault(false);
        // remove lens icon
        final ImageView searchIcon = searchView.findViewById(R.id.search_mag_icon);
        ((ViewGroup) searchIcon.getParent()).removeView(searchIcon);

        ((ImageView) searchView.findViewById(R.id.search_voice_btn)).setEnabled(true);

        // set search action
        final EditText searchEditText = searchView.findViewById(R.id.search_src_text);
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        // Lets the field take the whole toolbar width rather than the default maximum.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // ---------------------------------------------------------
        // Textual search listener
        searchView.setOnQueryTextListener(
            new SearchView.OnQueryTextListener() {

                // Returning true tells the SearchView the submit is handled here, so it does not
                // launch its own search intent. Recent searches are stored per mailbox.
                @Override
                public boolean onQueryTextSubmit(@NonNull final String query) {
                    Log.d(TAG, "onQueryTextSubmit(" + query + ")");
                    if (TextUtils.isEmpty(query)) {
                        resultsNumber.setVisibility(View.GONE);
                        showSuggestions();
                    } else {
                        // saves the last search
                        SettingsManager.saveRecentSearch(currentMailboxId, query);
                        closeKeyboard();
                        isRemoteSearch = true;
                        showSearchResults(query);
                    }
                    return true;
                }

                // Each keystroke with non-empty text runs a search without the remote flag;
                // clearing the text goes back to suggestions. Returning false lets the SearchView
                // do its default suggestion handling.
                @Override
                public boolean onQueryTextChange(@NonNull final String text) {
                    Log.d(TAG, "onQueryTextChange(" + text + ")");
                    if (TextUtils.isEmpty(text)) {
                        resultsNumber.setVisibility(View.GONE);
                        showSuggestions();
                    } else {
                        isRemoteSearch = false;
                        showSearchResults(text);
                    }
                    return false;
                }
            }
        );
        // A query restored in onCreate is put back once the SearchView exists.
        if (actualQuery != null) {
            // Submitting here goes through onQueryTextSubmit, so the restored query is saved as
            // recent and searched with the remote flag. Clearing it stops later menu rebuilds from
            // repeating this.
            searchView.setQuery(actualQuery, true);
            actualQuery = null;
        }
        return true;
    }

    @Override
    protected void onPostCreate(@Nullable final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Acts only if the menu already exists and actualQuery was not yet consumed by
        // onCreateOptionsMenu.
        if (actualQuery != null && searchView != null) {
            searchView.setQuery(actualQuery, true);
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Own methods

    private void showSuggestions() {
        // hide the tab layout
        tabLayout.setVisibility(View.GONE);

        // Replacing the frame removes any SearchFragment, so the next showSearchResults finds no
        // fragment by its tag and builds a fresh one.
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        ft.replace(
            R.id.search_content_frame,
            SearchSuggestionFragment.newInstance(currentMailboxId),
            "SearchSuggestionF"
        );
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    /**
     * The first non-empty query creates the fragment with mailbox, folder and query; later queries
     * reuse it and restart from the initial pagination index.
     */
    private void showSearchResults(@NonNull final String query) {
        tabLayout.setVisibility(View.VISIBLE);
        final FragmentManager fm = getSupportFragmentManager();
        // just search the fragment
        SearchFragment fragment = (SearchFragment) fm.findFragmentByTag(SearchFragment.TAG);
        if (fragment == null) {
            final FragmentTransaction ft = fm.beginTransaction();
            // here is the first time
            fragment = SearchFragment.newInstance(currentMailboxId, currentFolderId, query);
            ft.replace(R.id.search_content_frame, fragment, SearchFragment.TAG);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // commitNow makes the fragment findable by tag at once, so the very next keystroke
            // reuses it instead of adding a second one.
            ft.commitNow();
        } else {
            // The selected tab position chooses the scope, and the pagination constants restart
            // the result list from its first page.
            fragment.searchMails(query, isRemoteSearch, getTabLayout().getSelectedTabPosition(), MailUtils.PAGINATION_INITIAL_INDEX, MailUtils.PAGINATION_OFFSET);
        }
    }

    private void closeKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = SearchActivity.this.getCurrentFocus();
        // Either may be null, for example when no view has focus, and then nothing is hidden.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * @return tab layout used to choose between the current folder and all folders.
     */
    public TabLayout getTabLayout() {
        return tabLayout;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // SearchFragmentListener

    @Override
    public void onSearchResultCountChanged(int searchResultCount) {
        Log.d(TAG, "onSearchResult(" + searchResultCount + ")");
        // The count fills the format placeholder of the search_result string; a report of 12 shows
        // that string with 12 in it.
        resultsNumber.setText(String.format(getResources().getString(R.string.search_result), searchResultCount));
        resultsNumber.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSearchResultItemSelected(@NonNull final Mail mail) {
        Log.d(TAG, "onSearchResultItemSelected(" + mail + ")");
        // The detail screen gets the ids of the chosen mail plus searchMode set to true.
        final Intent intent = new Intent(this, MailDetailActivity.class);
        intent.putExtra("mailboxId", mail.getMailboxId());
        intent.putExtra("folderId", mail.getFolderId());
        intent.putExtra("mailId", mail.getMailId());
        intent.putExtra("searchMode", true);
        startActivity(intent);
    }

    // ----------------------------------------------------------------------------------------------------------------
    // SearchSuggestionFragmentListener

    @Override
    public void onRecentSearchSelected(@NonNull final String query) {
        // Submitting a chosen recent search runs the same path as a typed submit: it is saved
        // again as recent and searched with the remote flag.
        searchView.setQuery(query, true);
    }

    @Override
    public void onRecentContactSelected(@NonNull final String query) {
        // A chosen contact goes through the same submit path, so it is also stored as a recent
        // search.
        searchView.setQuery(query, true);
    }


}
