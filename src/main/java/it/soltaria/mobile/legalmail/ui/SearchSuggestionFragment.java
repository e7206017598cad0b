/*
 * Shows the mailbox's recent searches in a vertical list and its recent contacts in a horizontal
 * list. Both lists are read from SettingsManager for currentMailboxId when the view is created.
 * Tapping a row passes either the search text or the contact's email to the listener. When
 * SettingsManager returns null for a list, that list is hidden and its own placeholder shown; when
 * both are null, a general placeholder appears as well. Contact rows load the avatar through the
 * content resolver, crop it to a circle, and fall back to a default profile drawable when loading
 * fails.
 */
package it.soltaria.mobile.legalmail.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.preference.SettingsManager;
import it.soltaria.mobile.legalmail.util.HorizontalListView;
import it.soltaria.mobile.legalmail.util.Log;
import it.soltaria.mobile.legalmail.util.contact.Contact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SearchSuggestionFragment extends BaseFragment<SearchSuggestionFragment.SearchSuggestionFragmentListener> {
	public static final String TAG = "SearchSuggestionF";

	public SearchSuggestionFragment() {
		super(TAG);
	}

	/**
	 * Leaves the set empty, so this fragment subscribes to no dispatcher events.
	 */
	@Override
	protected void setup(@NonNull Bundle args, @NonNull Set<String> dispatchEventTags) {

	}

	@NonNull
	public static SearchSuggestionFragment newInstance(@NonNull String mailboxId) {
		// Only the mailbox id is passed, under the "mailboxId" key.
		SearchSuggestionFragment fragment = new SearchSuggestionFragment();
		Bundle bundle = new Bundle();
		bundle.putString("mailboxId", mailboxId);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.f_search_suggestions, container, false);
		TextView noRecentContacts = view.findViewById(R.id.noRecentContacts);
		TextView noRecentSearches = view.findViewById(R.id.noRecentSearches);
		TextView noRecents = view.findViewById(R.id.noRecents);

		ListView recentSearchListView = view.findViewById(R.id.recent_searches_list);
		final List<String> recentSearches = SettingsManager.getRecentSearches(currentMailboxId);
		// Only null counts as missing. An empty list still gets an adapter and no placeholder.
		if (recentSearches != null) {
			RecentSearchAdapter recentSearchAdapter = new RecentSearchAdapter(getContext(), R.layout.f_search_suggestions_item, recentSearches);
			recentSearchListView.setAdapter(recentSearchAdapter);
			recentSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (fragmentListener != null) {
						// The position indexes the same list the adapter was built from, so it
						// maps straight to the search text.
						fragmentListener.onRecentSearchSelected(recentSearches.get(position));
					}
				}
			});
		} else {
			recentSearchListView.setVisibility(View.GONE);
			noRecentSearches.setVisibility(View.VISIBLE);
		}

		HorizontalListView recentContactListView = view.findViewById(R.id.recentContactsListView);
		final ArrayList<Contact> recentContacts = SettingsManager.getRecentContacts(currentMailboxId);
		if (recentContacts != null) {
			RecentContactAdapter recentContactAdapter = new RecentContactAdapter(getContext(), R.layout.f_recent_contact_item, recentContacts);
			recentContactListView.setAdapter(recentContactAdapter);
			recentContactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Contact recentContact = recentContacts.get(position);
					if (fragmentListener != null) {
						// The listener receives the contact's email, not its display name.
						fragmentListener.onRecentContactSelected(recentContact.getEmail());
					}
				}
			});
		} else {
			recentContactListView.setVisibility(View.GONE);
			noRecentContacts.setVisibility(View.VISIBLE);
		}

		// When both lists are missing, this general placeholder is shown in addition to the two
		// specific ones.
		if (recentContacts == null && recentSearches == null) {
			noRecents.setVisibility(View.VISIBLE);
		}

		return view;
	}

	/**
	 * The callback interface used by {@code SearchSuggestionFragment} to inform its container activity of important events.
	 */
	public interface SearchSuggestionFragmentListener extends BaseFragmentListener {
		void onRecentContactSelected(@NonNull String recentContactEmail);

		void onRecentSearchSelected(@NonNull String recentSearch);

	}

	/**
	 * Caches the row views of a contact row in the view's tag, so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		private TextView contactName;
		private ImageView contactImage;
	}

	private static class RecentContactAdapter extends ArrayAdapter<Contact> {

		RecentContactAdapter(@NonNull Context context, int resource, @NonNull ArrayList<Contact> objects) {
			super(context, resource, objects);
		}

		@NonNull
		@Override
		public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.f_recent_contact_item, parent, false);

				holder = new ViewHolder();
				holder.contactName = convertView.findViewById(R.id.contactName);
				holder.contactImage = convertView.findViewById(R.id.contactImage);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Contact contact = getItem(position);

			// Nothing is rebound when the item is null.
			if (contact != null) {
				holder.contactName.setText(contact.getName());

				final ContentResolver resolver = getContext().getContentResolver();

				try {
					// The avatar is decoded from the contact's URI each time the row is bound,
					// then wrapped in a drawable with a circular mask.
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(resolver, contact.getAvatarUri());
					RoundedBitmapDrawable drawableImage = RoundedBitmapDrawableFactory.create(getContext().getResources(), bitmap);
					drawableImage.setCircular(true);
					holder.contactImage.setImageDrawable(drawableImage);
				} catch (IOException | NullPointerException | SecurityException e) {
					Log.e(TAG, "Error while retrieving contact image: " + e.getLocalizedMessage(), e);

					// The fallback drawable is resolved through the application-wide
					// LegalMail.context, not the adapter's context.
					final Drawable drawableImage = ContextCompat.getDrawable(LegalMail.context, R.drawable.ic_profile_drawer);
					holder.contactImage.setImageDrawable(drawableImage);
				}
			}


			return convertView;
		}
	}

	/**
	 * Binds each stored search string to a one-line row. Its own nested ViewHolder keeps just that
	 * text view.
	 */
	private static class RecentSearchAdapter extends ArrayAdapter<String> {
		RecentSearchAdapter(@NonNull Context context, int resource, @NonNull List<String> objects) {
			super(context, resource, objects);
		}

		@NonNull
		@Override
		public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A new row always uses f_search_suggestions_item, whatever resource id the
				// constructor received.
				convertView = inflater.inflate(R.layout.f_search_suggestions_item, parent, false);

				holder = new ViewHolder();
				holder.recentSearch = convertView.findViewById(R.id.recent);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String searchText = getItem(position);
			holder.recentSearch.setText(searchText);

			return convertView;
		}

		/**
		 * Declared inside RecentSearchAdapter, so within this adapter it takes the place of the
		 * outer contact ViewHolder.
		 */
		private static class ViewHolder {
			private TextView recentSearch;
		}
	}

}
