/*
 * Connects the app to an Evernote account through one shared EvernoteSession and note store, and
 * turns note-store data into JSON item pages for the link launcher. The constructor restores a
 * saved login from AuthCache via initSession, which starts refreshAccountAsync to fetch the user
 * name and save the session again. loadAuthData sends each URL type to a builder for notebooks,
 * note lists, a note's HTML page or an empty new-note cell, and getBitmap downloads and caches
 * resource images. A shared lock and pendingCount make fetchResourceData wait while an account
 * refresh or page load is running. createNotebook and createNote write back to the account.
 */
package com.evlalor.cashew.item.evernote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.crash.report.CrashReporter;
import com.evernote.client.conn.mobile.FileData;
import com.evernote.client.oauth.android.AuthenticationResult;
import com.evernote.client.oauth.android.EvernoteSession;
import com.evernote.client.oauth.android.EvernoteUtil;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;
import com.evernote.edam.type.User;
import com.evernote.thrift.TException;
import com.evernote.thrift.transport.TTransportException;
import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.activity.fragment.BaseCashewFragment;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.cache.CacheStorage;
import com.evlalor.cashew.item.LinkLauncher;
import com.evlalor.cashew.item.auth.AuthCache;
import com.evlalor.cashew.item.auth.AuthFragment;
import com.evlalor.cashew.item.auth.AuthService;
import com.evlalor.cashew.item.map.MapResults;
import com.evlalor.cashew.tool.LocationHelper;
import com.evlalor.cashew.tool.MiscUtils;
import com.evlalor.cashew.tool.UiUtils;
import com.evlalor.cashew.tool.UrlUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EvernoteService extends AuthService {

	/**
	 * Saved logins keyed by app key: the constructor reads one, refreshAccountAsync writes one,
	 * and logout and initSession remove one.
	 */
	private AuthCache store = new AuthCache("evernote");
	private static final String[] SUPPORTED_ACTIONS =
	{"evernoteNotebooks", "evernoteAllNotes", "evernoteNotes", "evernoteNote", "evernoteNewNote", "evernoteResImg", "evernoteResAudio", "evernoteResFile", "evernoteResThumbnail"};
	private static EvernoteService instance = null;
	/**
	 * Null until initSession runs; logout keeps it, release drops it.
	 */
	private EvernoteSession client = null;
	/**
	 * Created by initSession or lazily by getNoteStore; fetchResourceData, createNotebook and
	 * createNote use it directly, so they need it set first.
	 */
	private NoteStore.Client noteStore = null;
	/**
	 * Display name of the account, also used as a directory in cache paths; "" until a refresh
	 * succeeds and after logout or a failed lookup.
	 */
	private String userName = "";
	/**
	 * Number of refreshes and page loads in progress, guarded by lock; fetchResourceData waits
	 * until it drops to zero.
	 */
	private int pendingCount = 0;
	private Object lock = new Object();

	/**
	 * When the saved login JSON cannot be read, a client is still created with no saved data, so
	 * isLoggedIn works but reports false.
	 */
	private EvernoteService(Context context) throws TTransportException {
		try {
			initSession(context, store.findByApp(AppConfig.getAppKey()));
		} catch (JSONException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
			initSession(context, null);
		}
	}

	/**
	 * Creates the singleton on first call and registers it with LinkLauncher. If the session setup
	 * throws TTransportException, instance stays null, null is returned and the next call tries
	 * again.
	 */
	public static EvernoteService getInstance(Context context) {
		if (instance == null) {
			try {
				instance = new EvernoteService(context);
				LinkLauncher.registerItem(instance);
			} catch (TTransportException ex) {
				ex.printStackTrace();
				CrashReporter.logException(ex);
			}
		}

		return instance;
	}

	/**
	 * Drops the singleton and its session references; the next getInstance builds a new one from
	 * the saved login.
	 */
	public static void release() {
		if (instance != null) {
			instance.client = null;
			instance.noteStore = null;
			instance = null;
		}
	}

	/**
	 * Returns the current instance without creating one, so the result may be null.
	 */
	public static EvernoteService peekInstance() {
		return instance;
	}

	public void refreshAccountAsync() {
		refreshAccountAsync(null);
	}

	/** As above; then done, when not null, runs on the main thread once the account is saved. */
	public void refreshAccountAsync(final Runnable done) {
		// The user store call goes to the network, so the lookup runs off the calling thread.
		new Thread() {
			@Override
			public void run() {
				// Counted as pending so that fetchResourceData cannot start a download while the
				// account is being refreshed.
				synchronized (lock) {
					pendingCount ++;
				}

				// The whole lookup and save run while holding lock, so page loads and downloads
				// run one at a time with it.
				synchronized (lock) {
					try {
						String authToken = client.getAuthToken();
						User user = client.createUserStore().getUser(authToken);

						// The name comes from getName() when isSetName() is true, otherwise from
						// getUsername(). On any failure it is reset to "".
						if (user.isSetName())
							userName = user.getName();
						else
							userName = user.getUsername();
					} catch (EDAMUserException ex) {
						ex.printStackTrace();
						CrashReporter.logException(ex);
						userName = "";
					} catch (EDAMSystemException ex) {
						ex.printStackTrace();
						CrashReporter.logException(ex);
						userName = "";
					} catch (TException ex) {
						ex.printStackTrace();
						CrashReporter.logException(ex);
						userName = "";
					}
	
					// Decremented before the save below, yet waiters in fetchResourceData cannot
					// resume until this synchronized block ends.
					pendingCount --;

					if (pendingCount == 0) {
						lock.notifyAll();
					}

					// Saves token, user id and URLs under the current user name so the constructor
					// can restore the login on the next start; this runs even after a failed
					// lookup, in which case the name is "".
					try {
						AuthenticationResult session = client.getmAuthenticationResult();
						JSONObject data = new JSONObject();
						data.put("authToken", session.authToken);
						data.put("userId", session.userId);
						data.put("noteStoreUrl", session.noteStoreUrl);
						data.put("webApiUrlPrefix", session.webApiUrlPrefix);
						store.addApp(userName, AppConfig.getAppKey(), data);
					} catch (JSONException ex) {
						ex.printStackTrace();
						CrashReporter.logException(ex);
					}
					if (done != null) {
						new Handler(Looper.getMainLooper()).post(done);
					}
				}
			}
		}.start();
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * For user name "user1" and name "abc" this gives "/evernote/user1/abc"; with no user name it
	 * gives "/evernote//abc".
	 */
	private String buildLocalPath(String name) {
		return "/evernote/" + userName + "/" + name;
	}

	@SuppressLint("SimpleDateFormat")
	public static String createImageFileName() throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = timeStamp + ".jpg";
		return CacheStorage.getTmpPath() + imageFileName;
	}

	@Override
	public boolean isAvailable(String actionName)
	{
		// Exact, case-sensitive match against the list; a null actionName gives false.
		boolean result = false;
		for (String name : SUPPORTED_ACTIONS)
		{
			if (name.equals(actionName)) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public boolean isLoggedIn() {
		// False before initSession has created a client.
		return client != null && client.isLoggedIn();
	}

	@Override
	public AuthFragment createFragment(String url, String userName) {
		return EvernoteAuthFragment.create(EvernoteAuthFragment.class, url, userName);
	}

	@Override
	public boolean matchesFragment(BaseCashewFragment fragment) {
		// Matches only that exact class; a subclass of EvernoteAuthFragment does not match.
		return fragment.getClass().equals(EvernoteAuthFragment.class);
	}

	/**
	 * Needs a client from initSession. Clears the note store and name, then removes the saved
	 * login so the next start does not restore it.
	 */
	public synchronized void logout(Context context) {
		client.logOut(context);
		noteStore = null;
		userName = "";
		Toast.makeText(context, R.string.logged_out, Toast.LENGTH_LONG).show();

		try {
			store.removeApp(AppConfig.getAppKey(), true);
		} catch (JSONException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
		}
	}

	@Override
	public Bitmap getBitmap(String url, boolean createNew) {
		// The last URL segment names the cache file; a thumbnail's name has a suffix, so it and the
		// full image of the same guid are two entries. A cached file is returned even when
		// createNew is false.
		String filename = buildLocalPath(lastPathSegment(url)
				+ (UrlUtils.getUrlType(url).equals("evernoteResThumbnail") ? "_thumbnail" : ""));

		// A cached file is returned before any network work, whatever createNew is.
		if (CacheStorage.isCached(filename)) {
			return CacheStorage.getBitmap(filename);
		}

		if (createNew) {
			try {
				// May block until no refresh or page load is pending; null means the wait was
				// interrupted.
				byte[] data = fetchResourceData(url);
				if (data != null) {
					Bitmap src = BitmapFactory.decodeByteArray(data, 0, data.length, DataManager.decodeOptions);
					Bitmap dst;
					if (UrlUtils.getUrlType(url).equals("evernoteResThumbnail")) {
						// Scales crop size to screen width against a 320 phone or 768 tablet base,
						// e.g. a 640 phone gives scale 2 and a 188 by 128 thumbnail.
						float scale = (float) AppConfig.screenWidth / (AppConfig.isTablet ? 768 : 320);
						dst = UiUtils.cropBitmapToAspect(src, 94.0F * scale, scale * 64.0F);
					} else
						dst = UiUtils.scaleBitmapToWidth(src, AppConfig.screenWidth);

					CacheStorage.addBitmapToCache(filename, dst);
					return dst;
				}
			} catch (EDAMUserException ex) {
				ex.printStackTrace();
				CrashReporter.logException(ex);
			} catch (EDAMSystemException ex) {
				ex.printStackTrace();
				CrashReporter.logException(ex);
			} catch (EDAMNotFoundException ex) {
				ex.printStackTrace();
				CrashReporter.logException(ex);
			} catch (TException ex) {
				ex.printStackTrace();
				CrashReporter.logException(ex);
			}
		}
		return null;
	}

	@Override
	public MapResults findItem(JSONObject object, Location region) {
		MapResults result = null;
		try {
			result = new MapResults();
			JSONArray articles = object.getJSONArray("items");
			int count = articles.length();
			for (int i = 0; i < count; ++i) {
				JSONObject article = articles.getJSONObject(i);
				if (article.has("lat") || article.has("lng")) {
					MapResults.Place place = new MapResults.Place();
					place.title = article.optString("title");
					place.address = article.optString("address");
					place.imageUrl = article.optString("image");
					place.detailUrl = article.optString("URL");
					place.latitude = article.optDouble("lat");
					place.longitude = article.optDouble("lng");
					result.addPlace(place);
				}
			}
			result.updateBounds(4, region);
		} catch (JSONException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
			result = null;
		}
		return result;
	}

	/**
	 * Starts the Evernote login flow with the given context.
	 */
	public synchronized void resumeSession(Context context) {
		client.authenticate(context);
	}

	/**
	 * Fills an AuthenticationResult from the saved entry's "data" object; if a field is missing,
	 * fields read before it stay set and userId defaults to -1. When logged in it creates the note
	 * store and refreshes the account, otherwise it deletes the saved entry by its title so a
	 * stale login is not tried again. Returns whether the client is logged in.
	 */
	public boolean initSession(Context context, JSONObject data) {
		AuthenticationResult session = new AuthenticationResult();
		if (data != null) {
			try {
				JSONObject sessionData = data.getJSONObject("data");
				session.authToken = sessionData.getString("authToken");
				session.noteStoreUrl = sessionData.getString("noteStoreUrl");
				session.webApiUrlPrefix = sessionData.getString("webApiUrlPrefix");
				session.userId = sessionData.optInt("userId", -1);
			} catch (JSONException ex) {
				ex.printStackTrace();
				CrashReporter.logException(ex);
			}
		}
		try {
			client = EvernoteSession.init(
							context,
							EvernoteConfig.getKey(),
							EvernoteConfig.getSecret(),
							EvernoteConfig.getHost(),
							session);
			if (client.isLoggedIn()) {
				noteStore = client.createNoteStore();
				refreshAccountAsync();
			} else if (data != null)
				store.removeTitle(data.getString("title"));
			return client.isLoggedIn();
		} catch (TTransportException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
			// A first init that throws leaves no client to log out.
			if (client != null)
				client.logOut(context);
		} catch (JSONException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
		}
		return false;
	}

	/**
	 * Creates the note store on first use when logged in; when not logged in it returns whatever
	 * is held, null after logout.
	 */
	private synchronized NoteStore.Client getNoteStore() throws TTransportException {
		if (isLoggedIn()) {
			if (noteStore == null)
				noteStore = client.createNoteStore();
		}
		return noteStore;
	}

	@Override
	public JSONObject loadAuthData(String url) {
		// Counts as a pending operation so that resource downloads wait
		// until this request is done.
		synchronized (lock) {
			pendingCount ++;
		}
		JSONObject jsonObject = null;

		synchronized (lock) {
			try {
				// An unknown URL type leaves the result null.
				String urlType = UrlUtils.getUrlType(url);
				if (urlType.equals("evernoteAllNotes")) {
					EvernoteConfig.setLastState(Integer.parseInt(url.split("/")[4]));
					jsonObject = buildNoteList(url);
				} else if (urlType.equals("evernoteNote")) {
					jsonObject = buildNoteContent(url);
				} else if (urlType.equals("evernoteNotebooks")) {
					String[] terms = url.split("/");
					// The option saved here is the note count buildNoteList later uses for a
					// single notebook.
					EvernoteConfig.setLastMode(Integer.parseInt(terms[4]));
					EvernoteConfig.setLastOption(Integer.parseInt(terms[5]));
					jsonObject = buildNotebooks();
				} else if (urlType.equals("evernoteNotes")) {
					jsonObject = buildNoteList(url);
				} else if (urlType.equals("evernoteNewNote")) {
					jsonObject = buildNewNoteItem();
				}
			} finally {
				// Released even when building the page throws, so downloads don't wait forever.
				pendingCount --;

				if (pendingCount == 0) {
					lock.notifyAll();
				}
			}
		}

		return jsonObject;
	}

	private JSONObject buildNotebooks() {
		// Takes the token from the library's current session rather than from client.
		String authToken = EvernoteSession.getSession().getAuthToken();
		try {
			List<Notebook> notebooks = getNoteStore().listNotebooks(authToken);
			JSONArray items = new JSONArray();
			// Walks the list backwards, so the last notebook returned comes first; each becomes a
			// type 4 cell linking to its note list.
			for (int i = notebooks.size() - 1; i >= 0; --i) {
				Notebook notebook = notebooks.get(i);
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTimeInMillis(notebook.getServiceCreated());
				String txt = MiscUtils.formatDateTime(cal.getTime());
				JSONObject object = new JSONObject();
				object.put("type", 4);
				object.put("title", notebook.getName());
				object.put("txt", txt);
				object.put("URL", "tt://evernoteNotes/" + notebook.getGuid());
				items.put(object);
			}
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("items", items);
			return jsonObject;
		} catch (TTransportException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
		} catch (EDAMUserException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
		} catch (EDAMSystemException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
		} catch (TException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
		} catch (JSONException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
		}
		return null;
	}

	private JSONObject buildNoteList(String url) {
		NoteFilter f = new NoteFilter();
		if (UrlUtils.getUrlType(url).equals("evernoteNotes"))
			f.setNotebookGuid(extractNoteGuid(url));
		else if (!UrlUtils.getUrlType(url).equals("evernoteAllNotes"))
			return null;

		try {
			// Fetches from offset 0 up to the saved count: the last option for one notebook, the
			// last state for all notes.
			NoteList noteList = getNoteStore().findNotes(
					client.getAuthToken(), f, 0, f.isSetNotebookGuid() ? EvernoteConfig
							.getLastOption() : EvernoteConfig.getLastState());
			JSONArray items = new JSONArray();
			for (int i = noteList.getNotes().size() - 1; i >= 0; --i) {
				Note note = (Note) noteList.getNotes().get(i);
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTimeInMillis(note.getCreated());
				String txt = MiscUtils.formatDateTime(cal.getTime());
				JSONObject object = new JSONObject();
				object.put("type", 5);
				object.put("title", note.getTitle());
				object.put("txt", txt);
				object.put("URL", "tt://evernoteNote/" + note.getGuid());
				// Coordinates are added only when both are set, so findItem can place the note on
				// a map.
				if (note.getAttributes().isSetLatitude() && note.getAttributes().isSetLongitude()) {
					object.put("lat", note.getAttributes().getLatitude());
					object.put("lng", note.getAttributes().getLongitude());
				}
				items.put(object);

				// The first image resource becomes the thumbnail of the note.
				if (note.getResources() != null) {
					for (Resource r : note.getResources()) {
						if (r.getMime().startsWith("image/")) {
							object.put("image", "tt://evernoteResThumbnail/" + r.getGuid());
							break;
						}
					}
				}
			}
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("items", items);
			return jsonObject;
		} catch (EDAMUserException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
		} catch (EDAMSystemException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
		} catch (EDAMNotFoundException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
		} catch (TException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
		} catch (JSONException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
		}
		return null;
	}

	/**
	 * Caches the note's ENML and its resources, then returns one type 0 item whose "content" is an
	 * HTML page that loads the cached ENML by file URL and renders it with enml.HTMLOfENML using
	 * the resource map.
	 */
	private JSONObject buildNoteContent(String url) {
		try {
			String[] terms = url.split("/");
			String noteGuid = null;
			if (terms.length > 3)
				noteGuid = terms[3];

			String filename = "/evernote/" + userName + "/" + noteGuid
					+ ".enml";
			JSONArray items = new JSONArray();
			// Requests content and resource bodies, without recognition or alternate data, so each
			// resource body below is already in the note.
			Note note = getNoteStore().getNote(client.getAuthToken(), noteGuid, true, true, false, false);
			String noteContent = note.getContent();
			boolean createdByApp = false;

			// createNote sets this source application, so notes made there are the ones wrapped
			// below.
			if (note.getAttributes().isSetSourceApplication() && note.getAttributes().getSourceApplication().equals("kawet"))
				createdByApp = true;

			// Notes created by this app are wrapped in a div styled like the
			// cell details of the current tab.
			if (createdByApp) {
				StringBuilder wrapper = new StringBuilder("<div style=\"");
				JSONObject cellDetails = AppConfig
						.getTab(CashewActivity.getInstance().getTabAdapter()
								.getCurrentTab().tabKey)
						.optJSONObject("kCellDetails");
				String styleString = "";
				if (cellDetails != null) {
					String font = cellDetails.optString("kCellDetailsFont");
					// The size is one less than configured, e.g. 15 with font serif and color
					// 333333 gives "font: 14px serif;color: #333333;"; the color string needs at
					// least one character here.
					int fontSize = cellDetails
							.optInt("kCellDetailsFontSize") - 1;
					String color = cellDetails.optString("kCellDetailsColor");
					StringBuilder colorBuilder = new StringBuilder();
					if (color.charAt(0) != '#')
						colorBuilder.append('#');
					colorBuilder.append(color);
					color = colorBuilder.toString();
					styleString = String.format(
							"font: %spx %s;color: %s;", fontSize,
							font, color);
				}
				wrapper.append(styleString);
				wrapper.append("\">");

				String head = "<en-note>";
				String tail = "</en-note>";
				// Puts the wrapper right after the opening tag and closes it before the closing
				// tag, e.g. "<en-note>Hi</en-note>" becomes "<en-note><div
				// style=...>Hi</div></en-note>"; both tags must be present.
				int headPos = noteContent.indexOf(head);
				int headLength = head.length();
				int pos = headPos + headLength;
				int tailPos = noteContent
						.indexOf(tail);
				StringBuilder noteContentBuilder = new StringBuilder(
						noteContent.substring(0, pos));
				noteContentBuilder.append(wrapper.toString());
				noteContentBuilder.append(noteContent.substring(pos,
						tailPos));
				noteContentBuilder.append("</div>");
				noteContentBuilder.append(noteContent.substring(tailPos));
				noteContent = noteContentBuilder.toString();
			}

			// This cached ENML is the file the generated page fetches below.
			CacheStorage.addStringToCache(filename, noteContent);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("type", 0);
			jsonObject.put("isSourceApplicationKawet", createdByApp);
			jsonObject.put("title", note.getTitle());
			jsonObject.put("created", note.getCreated());
			items.put(jsonObject);

			// Keyed by the hex body hash, which matches the hash attribute of en-media tags such
			// as those createNote writes.
			JSONObject resourceMap = new JSONObject();
			if (note.getResources() != null) {
				for (Resource r : note.getResources()) {
					String attachmentName = r.getAttributes().getFileName();
					String resourcePath = buildLocalPath(r.getGuid());

					// A resource is written only when not yet cached; images are scaled to screen
					// width, other types are saved as raw bytes.
					if (!CacheStorage.isCached(resourcePath)) {
						byte[] data = r.getData().getBody();

						// A resource without body bytes is skipped and gets no map entry.
						if (data == null)
							continue;

						if (r.getMime().startsWith("image/")) {
							Bitmap src = BitmapFactory.decodeByteArray(data, 0,
									data.length, DataManager.decodeOptions);
							Bitmap dst;
							dst = UiUtils.scaleBitmapToWidth(src,
									AppConfig.screenWidth);
							CacheStorage.addBitmapToCache(resourcePath, dst);
						} else {
							BufferedOutputStream os;
							try {
								os = CacheStorage.getOutputStream(resourcePath);
								if (os != null) {
									os.write(data);
									os.flush();
									os.close();
								}
							} catch (IOException ex) {
								ex.printStackTrace();
								CrashReporter.logException(ex);
							}
						}
					}

					File file = CacheStorage.getFile(resourcePath);
					JSONObject resourceFile = new JSONObject();
					resourceFile.put("path", new StringBuilder("file://").append(
							file.getAbsolutePath()).toString());
					resourceFile.put("filename", attachmentName);
					resourceFile.put("localpath", file.getAbsolutePath());

					resourceMap.put(EvernoteUtil.bytesToHex(r.getData()
							.getBodyHash()), resourceFile);
				}
			}

			File fileContent = CacheStorage.getFile(filename);
			StringBuilder contentUrl = new StringBuilder("file://")
					.append(fileContent.getAbsolutePath());
			StringBuilder contentBuilder = new StringBuilder("<html>");
			contentBuilder
					.append("<head><script type='text/javascript' src='./xml_parser.js'></script><script type='text/javascript' src='./xml_writer.js'></script><script type='text/javascript' src='./enml.js'></script></head>");
			contentBuilder
					.append("<body><script type='text/javascript'>var client = new XMLHttpRequest();");
			contentBuilder.append("client.open('GET', '")
					.append(contentUrl.toString()).append("');");
			contentBuilder
					.append("client.onreadystatechange = function() {")
					.append("if (client.readyState==4){var html = enml.HTMLOfENML(client.responseText, ")
					.append(resourceMap.toString())
					.append(");var newDoc = document.open(\"text/html\", \"replace\");")
					.append("newDoc.write(html);newDoc.close();}")
					.append("};client.send();</script>")
					.append("</body></html>");
			// The item object is already in the array, so adding content to it now still shows up
			// in the result.
			jsonObject.put("content", contentBuilder.toString());

			JSONObject returnValue = new JSONObject();
			returnValue.put("items", items);
			return returnValue;
		} catch (EDAMUserException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
		} catch (EDAMSystemException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
		} catch (EDAMNotFoundException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
		} catch (TException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
		} catch (JSONException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
		}
		return null;
	}

	/**
	 * Returns a single type 6 cell with no network call; null only if JSON building fails.
	 */
	private static JSONObject buildNewNoteItem() {
		JSONObject jsonObject = null;
		try {
			JSONObject cell = new JSONObject();
			cell.put("type", 6);
			JSONArray items = new JSONArray();
			items.put(cell);
			jsonObject = new JSONObject();
			jsonObject.put("items", items);
		} catch (JSONException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
			jsonObject = null;
		}
		return jsonObject;
	}

	// Waits until no other request is pending before downloading the resource.
	private byte[] fetchResourceData(String url) throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
		synchronized (lock) {
			// Re-checks after each wake, since notifyAll wakes every waiter and the count may have
			// risen again.
			while (pendingCount > 0) {
				try {
					lock.wait();
				} catch (InterruptedException ex) {
					ex.printStackTrace();
					CrashReporter.logException(ex);
					// An interrupted wait gives null, which getBitmap treats as no image.
					return null;
				}
			}
			String guid = lastPathSegment(url);
			String authToken = client.getAuthToken();
			// The download runs while holding lock, so page loads and refreshes wait for it to
			// finish.
			return noteStore.getResourceData(authToken, guid);
		}
	}

	public static String extractNoteGuid(String url) {
		String[] terms = url.split("/");
		String noteGuid = null;
		if (terms.length > 3)
			noteGuid = terms[3];
		return noteGuid;
	}

	private static String lastPathSegment(String url) {
		String[] terms = url.split("/");
		return terms[terms.length - 1];
	}

	/**
	 * Returns false when the call throws; uses noteStore directly, so initSession or getNoteStore
	 * must have created it.
	 */
	public boolean createNotebook(String name) {
		try {
			Notebook notebook = new Notebook();
			notebook.setName(name);
			noteStore.createNotebook(client.getAuthToken(), notebook);
			// True only when the create call returned without throwing.
			return true;
		} catch (EDAMUserException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
		} catch (EDAMSystemException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
		} catch (TException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
		}

		return false;
	}

	/**
	 * Builds ENML from the draft: the text escaped in one paragraph, then one en-media tag per
	 * attachment, tagged with this app's source name and the recent location when known. Returns
	 * the created note, or null on any listed failure.
	 */
	public Note createNote(NoteDraft draft) {
		try {
			Location loc = LocationHelper.getInstance().getRecentLocation();

			Note note = new Note();
			NoteAttributes attributes = new NoteAttributes();
			attributes.setSourceApplication("kawet");
			if (loc != null) {
				attributes.setAltitude(loc.getAltitude());
				attributes.setLongitude(loc.getLongitude());
				attributes.setLatitude(loc.getLatitude());
			}

			StringBuilder xmlBuilder = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			xmlBuilder.append("<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">");
			xmlBuilder.append("<en-note>");
			xmlBuilder.append("<p>").append(TextUtils.htmlEncode(draft.content)).append("</p>");
			for (File file : draft.attachments) {
				// The stream is read only to hash the file; FileData is given the file itself for
				// the body.
				InputStream is = new BufferedInputStream(new FileInputStream(file));
				byte[] data = EvernoteUtil.hash(is);
				FileData body = new FileData(data, file);
				is.close();
				ResourceAttributes resourceAttributes = new ResourceAttributes();
				resourceAttributes.setFileName(file.getName());
				Resource resource = new Resource();
				// Every attachment is sent as image/jpeg, whatever the file holds.
				resource.setMime("image/jpeg");
				resource.setData(body);
				resource.setAttributes(resourceAttributes);
				// The tag's hash must match the resource body hash so the note links to its
				// resource; buildNoteContent keys its map by this same hex string.
				String enmedia = new StringBuilder("<en-media hash=\"").append(EvernoteUtil.bytesToHex(resource.getData().getBodyHash()))
						.append("\" type=\"").append(resource.getMime()).append("\"/>")
						.toString();
				xmlBuilder.append(enmedia);
				note.addToResources(resource);
			}
			xmlBuilder.append("</en-note>");

			note.setTitle(draft.title);
			note.setNotebookGuid(draft.notebookGuid);
			note.setContent(xmlBuilder.toString());
			note.setAttributes(attributes);

			return noteStore.createNote(client.getAuthToken(), note);
		} catch (EDAMUserException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
		} catch (EDAMSystemException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
		} catch (TException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
		} catch (EDAMNotFoundException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
		} catch (IOException ex) {
			ex.printStackTrace();
			CrashReporter.logException(ex);
		}
		return null;
	}

	/**
	 * Input for createNote; all text fields default to "" and attachments starts as an empty,
	 * changeable list.
	 */
	public static final class NoteDraft {
		public String title = "";
		public String notebookGuid = "";
		public String content = "";
		public List<File> attachments = new ArrayList<File>();
	}
}
