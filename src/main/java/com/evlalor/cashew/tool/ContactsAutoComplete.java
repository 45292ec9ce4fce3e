/*
 * Offers a text field that autocompletes several e-mail recipients, joined by a separator string.
 * performFiltering splits the typed text into committedText, which holds the recipients already
 * chosen, and the fragment after the last separator, which alone is sent as a query to the inner
 * ContactsAdapter. The adapter queries the contacts e-mail table on a background thread, sorted by
 * display name, and shows rows grouped under each name with the contact's photo. It turns the
 * picked row into "Name <address>", and replaceText appends that to committedText followed by a
 * new separator.
 */
package com.evlalor.cashew.tool;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlalor.cashew.R;

import java.util.Locale;

public class ContactsAutoComplete extends AutoCompleteTextView{
	private String committedText = "";
	private String separator = ", ";
	
	public ContactsAutoComplete (Context context) {
		super(context);
		// A threshold of 0 lets filtering start from the first typed character. Each of the three
		// constructors repeats this setup, so a change here must be made in all of them.
		setThreshold(0);
		initAdapter();
	}
	
	public ContactsAutoComplete (Context context, AttributeSet attrs) {
		super(context, attrs);
		setThreshold(0);
		initAdapter();
	}
	
	public ContactsAutoComplete (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setThreshold(0);
		initAdapter();
	}
	
	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		// Only the text after the last separator is used as the filter
		String filterText = text.toString();
		// committedText keeps everything up to and including the last separator. With no
		// separator, committedText becomes empty and the whole text is the filter.
		int sepIndex = filterText.lastIndexOf(getSeparator());
		committedText = sepIndex < 0 ? "" : filterText.substring(0, sepIndex + getSeparator().length());
		filterText = filterText.substring(committedText.length()).trim();
		// Right after a separator the filter is empty, so no query runs.
		if (!TextUtils.isEmpty(filterText)) {
			super.performFiltering(filterText, keyCode);
		}
	}
	
	@Override
	protected void replaceText(CharSequence text) {
		super.replaceText(committedText + text + getSeparator());
	}
	
	public String getSeparator() {
		return separator;
	}
	
	/**
	 * The new separator is used from the next filtering; a committedText already split with the
	 * old separator stays until then.
	 */
	public void setSeparator(String separator) {
		this.separator = separator;
	}
	
	private void initAdapter() {
		setAdapter(new ContactsAdapter(getContext()));
	}
	
	/**
	 * Column positions 1 and 2 are read as display name and address, matching the projection of
	 * the built-in query, so a FilterQueryProvider must return the same layout.
	 */
	public static final class ContactsAdapter extends CursorAdapter implements Filterable {
		private final ContentResolver resolver;
		
		public ContactsAdapter (Context context) {
			// Starts with no cursor; the filter swaps one in. Flag 2 is
			// CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, so the adapter watches its cursor for
			// changes.
			super(context, null, 2);
			this.resolver = context.getContentResolver();
		}
		
		@Override
		public final CharSequence convertToString (Cursor cursor) {
			CharSequence label = cursor.getString(1) + " <" + cursor.getString(2) + ">";
			return label;
		}
		
		@Override
		public final View newView (Context context, Cursor cursor, ViewGroup parent) {
			View result = LayoutInflater.from(context).inflate(R.layout.list_email, parent, false);
			bindView(result, context, cursor);
			return result;
		}
		
		@Override
		public final void bindView (View view, Context context, Cursor cursor) {
			TextView name = (TextView)view.findViewById(R.id.contact_name);
			TextView email = (TextView)view.findViewById(R.id.contact_email);
			ImageView picture = (ImageView)view.findViewById(R.id.contact_avatar);
			String nameVal = cursor.getString(1);
			String emailVal = cursor.getString(2);
			String nameTemp = null;
			// Reads the previous row's name, then moves forward again so the caller's cursor
			// position is unchanged; the first row has no previous row. Results are ordered by
			// display_name, so rows with the same name are adjacent.
			if (cursor.getPosition() != 0 && cursor.move(-1)) {
				nameTemp = cursor.getString(1);
				cursor.move(1);
			}
			email.setText(emailVal);
			// Rows of the same contact as the previous row show only the e-mail address
			if (nameTemp != null && nameVal.equals(nameTemp)) {
				name.setVisibility(View.GONE);
				picture.setVisibility(View.GONE);
			} else {
				name.setVisibility(View.VISIBLE);
				picture.setVisibility(View.VISIBLE);
				name.setText(nameVal);
				long contactId = -1;
				Uri photoUri = null;
				// Finds the contact that owns this address, taking the first Data row whose DATA1
				// equals it; contactId stays -1 if there is none.
				Cursor contactCursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.Data.CONTACT_ID},
						ContactsContract.CommonDataKinds.Email.DATA1 + " = ?", new String[] {emailVal}, null);
				if (contactCursor != null) {
					if (contactCursor.moveToFirst()) {
						contactId = contactCursor.getLong(0);
					}
					contactCursor.close();
				}
				if (contactId != -1) {
					// Checks whether that contact has a photo row. Only then is the
					// contacts/<id>/photo URI built; otherwise the default picture is shown.
					Cursor photoCursor = resolver.query(ContactsContract.Data.CONTENT_URI, null,
							ContactsContract.Data.CONTACT_ID + "=" + contactId + " AND " + ContactsContract.Data.MIMETYPE + "='"
							+ ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);
					if (photoCursor != null) {
						if (!photoCursor.moveToFirst()) {
							photoCursor.close();
						} else {
							photoCursor.close();
							photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
									contactId), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
						}
					}
				}
				if (photoUri != null) {
					picture.setImageURI(photoUri);
				} else {
					picture.setImageResource(R.drawable.ic_contact_picture);
				}
			}
		}
		
		@Override
		public final Cursor runQueryOnBackgroundThread (CharSequence text) {
			Cursor result = null;
			// A FilterQueryProvider set by the caller replaces the built-in query entirely.
			if (getFilterQueryProvider() != null) {
				result = getFilterQueryProvider().runQuery(text);
			} else {
				String whereClause = null;
				String[] selectionArgs = null;
				if (text != null) {
					String filterValue = text.toString().trim();
					whereClause = "UPPER(display_name) GLOB ?" + " OR " + "UPPER(" + ContactsContract.CommonDataKinds.Email.DATA1 + ") GLOB ?";
					selectionArgs = new String[] {filterValue.toString().toUpperCase(Locale.US) + "*", filterValue.toString().toUpperCase(Locale.US) + "*"};
				}
				// Null text means no selection, so every e-mail row is returned. Ordering by
				// display_name is what lets bindView group rows by name.
				result = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[] {ContactsContract.CommonDataKinds.Email._ID, "display_name", ContactsContract.CommonDataKinds.Email.DATA1}, whereClause != null ? whereClause.toString() : null, selectionArgs, "display_name");
			}
			return result;
		}	
	}
}
