/*
 * Lists the users an app is shared with, lets the user share the app by email, and lets them
 * remove one user's access. onResume builds a UsersAdapter for the "app_id" argument; the adapter
 * loads the users on a background task and swaps them in. After a successful share or unshare,
 * loadUsers(true) first refreshes the cached user apps from the server. Both actions run their
 * network call on an AsyncTask behind a progress dialog. Any result other than a resultSet.success
 * of "yes", in any letter case, is shown as an error.
 */
package com.evlalor.cashew.launcher;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.crash.report.CrashReporter;
import com.evlalor.cashew.R;
import com.evlalor.cashew.api.AppFinder;
import com.evlalor.cashew.api.CacheException;
import com.evlalor.cashew.api.CachedResponse;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.launcher.apps.AppInfo;
import com.evlalor.cashew.launcher.apps.AppUser;
import com.evlalor.cashew.tool.ContactsAutoComplete;
import com.evlalor.cashew.tool.Dialogs;
import com.evlalor.cashew.tool.JsonResults;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppUsersFragment extends SherlockFragment {

	private TextView noData = null;
	private ListView list = null;
	private String appId;
	private UsersAdapter adapter = null;

	public AppUsersFragment() {}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setRetainInstance(true);
	    setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.launcher_app_desc_users, container, false);
		this.noData = (TextView) view.findViewById(R.id.no_data);
		this.list = (ListView) view.findViewById(R.id.list);
		
		// Users can only be unshared while the network is available
		this.list.setClickable(DataManager.isNetworkAvailable(getActivity()));
				
		this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
				// id is the user id because getItemId returns userId; the user is looked up in the
				// app's current data rather than taken from the adapter.
				AppUser user = AppFinder.findApp(appId).findUser((int) id);
				// Owners cannot be unshared, so clicking an owner does nothing.
				if (!user.owner) {
					Dialogs.showConfirm(getActivity(), R.string.app_desc_unshare_confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								// Perform shared app removal in a separate thread (for slow networks)
								final String userId = String.valueOf(id);
								final ProgressDialog progress = Dialogs.showProgress(getActivity(), R.string.processing);
								// appId is copied before the task starts, so the request still
								// uses the right app if onDestroy clears the field meanwhile.
								final String currentAppId = appId;
								new AsyncTask<Void, Void, Boolean>() {
									@SuppressLint("DefaultLocale")
									@Override
									protected Boolean doInBackground(final Void... params) {
										Boolean result = false;
										try {
											JSONObject response = DataManager.unshareApp(currentAppId, userId);
											// The response counts as success only if resultSet
											// exists and its success field is "yes" ignoring case:
											// "Yes" passes, while a missing field becomes "" and
											// fails.
											if ((response.has("resultSet")) && (response.getJSONObject("resultSet").has("success")) && (response.getJSONObject("resultSet").optString("success", "").toLowerCase().equals("yes"))) {
												result = true;
											}
										} catch (CacheException e) {
										} catch (JSONException e) {
											e.printStackTrace();
											CrashReporter.logException(e);
										}
										return result;
									}

									@Override
									protected void onPostExecute(final Boolean success) {
										// The dialog is dismissed before the null check, so it
										// does not stay on screen after the view has been
										// destroyed.
										progress.dismiss();
										// The screen may be gone by now.
										if (adapter == null) {
											return;
										}
										if (success) {
										    // Forcing the reload fetches the user apps from the
										    // server before reading the users again, so the list
										    // shows the state after the removal.
										    adapter.loadUsers(true);
										} else {
											Dialogs.showError(getActivity(), R.string.error_generic);
										}
									}
								}.execute();
							}
						}});
				}
			}});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		this.appId = getArguments().getString("app_id");
		// A new adapter is built on each resume, and its constructor starts a load from cached
		// data.
		this.adapter = new UsersAdapter(this.appId);
		this.list.setAdapter(this.adapter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		this.noData = null;
		this.adapter = null;
		this.list = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.appId = null;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem item;
		// Item id 1 is the id onOptionsItemSelected handles; an alpha of 160 out of 255 dims the
		// icon.
		item = menu.add(0, 1, 0, R.string.menu_share);
		item.setIcon(R.drawable.ic_menu_share_dark);
		item.getIcon().setAlpha(160);
		item.setTitle(R.string.menu_share);
	    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    // Sharing is offered only if the network is available when the menu is built.
	    item.setEnabled(DataManager.isNetworkAvailable(getActivity()));
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	    switch (item.getItemId()) {
	    case 1:
	    	Context activity = getActivity();
	    	// Runs once the dialog below has collected the addresses; it is built first so the OK
	    	// button can call it.
	    	final Dialogs.EmailsCallback cb = new Dialogs.EmailsCallback() {
				@Override
				public void onEmailsEntered(final List<String> emails, final String message) {
					// Perform shared app creation in a separate thread (for slow networks)
					final ProgressDialog progress = Dialogs.showProgress(getActivity(), R.string.processing);
					// Copied for the same reason as in unsharing, so the task keeps the app id
					// even if the field is cleared.
					final String currentAppId = appId;
					new AsyncTask<Void, Void, Boolean>() {
						@SuppressLint("DefaultLocale")
						@Override
						protected Boolean doInBackground(final Void... params) {
							Boolean result = false;
							try {
								JSONObject response = DataManager.shareApp(currentAppId, emails, message);
								if ((response.has("resultSet")) && (response.getJSONObject("resultSet").has("success")) && (response.getJSONObject("resultSet").optString("success", "").toLowerCase().equals("yes"))) {
									result = true;
								}
							} catch (CacheException e) {
							} catch (JSONException e) {
								e.printStackTrace();
								CrashReporter.logException(e);
							}
							return result;
						}

						@Override
						protected void onPostExecute(final Boolean success) {
			                progress.dismiss();
			                // The screen may be gone by now.
			                if (adapter == null) {
			                	return;
			                }
			                if (success) {
			                	// Reload users
			                	adapter.loadUsers(true);
			                } else {
								Dialogs.showError(getActivity(), R.string.error_generic);
			                }
						}
					}.execute();
				}
			};
			View shareView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.launcher_app_share, null);
			final ContactsAutoComplete emailInput = (ContactsAutoComplete) shareView.findViewById(R.id.email_input);
			final EditText messageInput = (EditText) shareView.findViewById(R.id.message);
			new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_email).setView(shareView)
					.setTitle(R.string.box_share_email).setCancelable(true)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Collect the comma separated addresses and hand them over with the message
							List<String> emails = new ArrayList<String>();
							for (String email : emailInput.getText().toString().split(",")) {
								if (email.trim().length() > 0) {
									emails.add(email.trim());
								}
							}
							cb.onEmailsEntered(emails, messageInput.getText().toString());
						}
					}).show();
	    	return true;

	    default:
	        return false;
	    }
	}

	/**
	 * A hand-written ListAdapter that keeps its own observer list. users is replaced as a whole on
	 * the UI thread by loadUsers and is read by the ListView through the methods below.
	 */
	private final class UsersAdapter implements ListAdapter {
		
		private String appId;
		private List<AppUser> users = new ArrayList<AppUser>();
		private List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

		public UsersAdapter(final String appId) {
			this.appId = appId;
			// The first load reads cached data only and makes no server request.
			loadUsers(false);
		}
		
		public void loadUsers(final boolean forceReload) {
			new AsyncTask<Void, Void, List<AppUser>>() {
				@Override
				protected List<AppUser> doInBackground(final Void... params) {
					return fetchUsers();
				}

				@Override
				protected void onPostExecute(List<AppUser> result) {
	                // Observers are invalidated, the list is swapped, and then they are told it
	                // changed, so the ListView drops its rows for the old data and re-reads the
	                // new list.
	                for (DataSetObserver observer : observers) {
	                	observer.onInvalidated();
	                }
	                users = result;
	                for (DataSetObserver observer : observers) {
	                	observer.onChanged();
	                }
	                // The view may be gone by now.
	                if (noData == null) {
	                	return;
	                }
	                // An empty list shows the no-data text in place of the ListView.
	                if (UsersAdapter.this.users.size() == 0) {
	                	noData.setVisibility(View.VISIBLE);
	                	list.setVisibility(View.GONE);
	                } else {
	                	noData.setVisibility(View.GONE);
	                	list.setVisibility(View.VISIBLE);
	                }
				}

				private List<AppUser> fetchUsers() {
					// On a forced reload, the server's user apps replace the cached copy only when
					// the response is non-null and carries no error. Any failure silently falls
					// back to whatever is already cached.
					if(forceReload) {
						try {
							CachedResponse resp = DataManager.getUserApps();
							if ((resp != null) && (!JsonResults.hasError(resp.json))) {
								CacheStorage.addJsonToCache(CacheStorage.getUserAppsPath(), resp.json);
							}
						} catch (CacheException e) {
						}
					}
					AppInfo appInfo = AppFinder.findApp(appId);
					List<AppUser> result = appInfo.users;
					return result;
				}
			}.execute();
		}

		@Override
		public int getCount() {
			return this.users.size();
		}

		@Override
		public Object getItem(final int position) {
			return this.users.get(position);
		}

		@Override
		public long getItemId(final int position) {
			// Stable user ids let the item click handler find the clicked user from its id
			// argument.
			return this.users.get(position).userId;
		}

		@Override
		public int getItemViewType(final int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			final AppUser user = this.users.get(position);
			// Rows are inflated once and then reused; every field is set on each call so a
			// recycled row does not keep the previous user's values.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.launcher_app_desc_users_item, parent, false);
			}
			TextView v;
			v = (TextView)convertView.findViewById(R.id.fullname);
			v.setText(user.fullName);
			v = (TextView)convertView.findViewById(R.id.email);
			v.setText(user.email);
			v = (TextView)convertView.findViewById(R.id.role);
			// Owner takes precedence over admin, and plain users have the role label hidden.
			if (user.owner) {
				v.setVisibility(View.VISIBLE);
				v.setText(R.string.app_desc_users_owner);
			} else if (user.admin) {
				v.setVisibility(View.VISIBLE);
				v.setText(R.string.app_desc_users_admin);
			} else {
				v.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			// Matches getItemViewType, which puts every row in type 0.
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return this.users.isEmpty();
		}

		@Override
		public void registerDataSetObserver(final DataSetObserver observer) {
			this.observers.add(observer);
		}

		@Override
		public void unregisterDataSetObserver(final DataSetObserver observer) {
			this.observers.remove(observer);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(final int position) {
			return true;
		}
		
	}
	
}
