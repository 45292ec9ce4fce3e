/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * doesn't have: the e-mail rows of the contacts a test adds, answering the queries the app makes
 * on ContactsContract.Data and its e-mail view (CommonDataKinds.Email.CONTENT_URI), whose
 * selections join conditions "col = ?", "col=value" and "UPPER(col) GLOB ?" with AND / OR.
 * Register it with Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY),
 * which returns the instance to add contacts to.
 */
package com.evlalor.cashew.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The e-mail data rows of a few contacts (no photos). */
public final class ContactsProvider extends ContentProvider {

    private static final Pattern CONDITION = Pattern.compile(
            "\\s*(UPPER\\()?(\\w+)\\)?\\s*(GLOB|=)\\s*(\\?|'([^']*)'|(\\S+))\\s*", Pattern.CASE_INSENSITIVE);
    private static final String[] COLUMNS = {"_id", "contact_id", "display_name", "mimetype", "data1"};
    private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

    /** Adds a contact with one e-mail address. */
    public synchronized void addContact(String name, String email) {
        Map<String, String> row = new HashMap<String, String>();
        row.put("_id", String.valueOf(rows.size() + 1));
        row.put("contact_id", String.valueOf(rows.size() + 1));
        row.put("display_name", name);
        row.put("mimetype", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        row.put("data1", email);
        rows.add(row);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        boolean emailsOnly = uri.getPath().startsWith(ContactsContract.CommonDataKinds.Email.CONTENT_URI.getPath());
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (Map<String, String> row : rows) {
            if ((!emailsOnly || row.get("mimetype").equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE))
                    && (selection == null || matches(row, selection, args))) {
                found.add(row);
            }
        }
        if (sortOrder != null) {
            found.sort(Comparator.comparing((Map<String, String> row) -> row.get(sortOrder.trim())));
        }
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, String> row : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /** Evaluates "a OR b" of "c AND d" conditions, taking the ? arguments in order. */
    private static boolean matches(Map<String, String> row, String selection, String[] args) {
        int arg = 0;
        boolean any = false;
        for (String alternative : selection.split("(?i)\\s+OR\\s+")) {
            boolean all = true;
            for (String part : alternative.split("(?i)\\s+AND\\s+")) {
                Matcher m = CONDITION.matcher(part);
                if (!m.matches()) {
                    // A selection outside the few forms this stub parses throws, whereas Android's
                    // contacts provider passes any SQL WHERE clause to SQLite.
                    throw new IllegalArgumentException("Unsupported condition: " + part);
                }
                String value = row.get(m.group(2));
                if (value != null && m.group(1) != null) {
                    value = value.toUpperCase(Locale.US);
                }
                String operand = m.group(4).equals("?") ? args[arg++] : m.group(5) != null ? m.group(5) : m.group(6);
                boolean ok = value != null && (m.group(3).equalsIgnoreCase("GLOB")
                        ? value.matches(Pattern.quote(operand).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"))
                        : value.equals(operand));
                all &= ok;
            }
            any |= all;
        }
        return any;
    }

    @Override
    public String getType(Uri uri) {
        // getType gives null for every URI in this stub, whereas Android's contacts provider
        // answers the MIME type of the rows a URI names.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are refused with UnsupportedOperationException here, and in delete and update,
        // whereas Android's contacts provider changes its rows.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
