/*
 * Plays a chain of audio tracks on one worker thread and mirrors playback in a set of player
 * views. create binds the views and installs the click and seek listeners. loadTrack records a
 * media id, sets loadPending and either starts the thread or wakes it. A pass with a load pending
 * fetches the track's JSON (from the network, then from the cache on a retry), prepares the
 * MediaPlayer and posts every view change through the Handler. The volatile flags playing, paused
 * and loadPending are shared by the UI-thread listeners and the worker. The worker sleeps to a 500
 * ms pace while playing and waits on its own monitor when idle.
 */
package com.evlalor.cashew.item.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.crash.report.CrashReporter;
import com.evlalor.cashew.R;
import com.evlalor.cashew.access.AppConfig;
import com.evlalor.cashew.api.CachedResponse;
import com.evlalor.cashew.api.CacheException;
import com.evlalor.cashew.api.DataManager;
import com.evlalor.cashew.cache.CacheStorage;

import org.json.JSONException;
import org.json.JSONObject;

final public class PlaybackThread extends Thread {
	/**
	 * The single player in use: create replaces it, release clears it, and getInstance returns it
	 * or null.
	 */
	private static PlaybackThread instance = null;
	private MediaPlayer mediaPlayer;
	private Handler handler;
	/**
	 * Read from view, player and worker callbacks, each of which checks it for null first.
	 */
	PlaybackListener listener;
	
	// Controls
	private ImageButton playButton, nextButton, stopButton;
	SeekBar seekBar;
	private TextView positionText, durationText, titleText;
	
	// Status
	private volatile boolean playing, paused, loadPending;
	private String mediaId;
	/**
	 * Filled from a track's JSON and cleared by each loadTrack, so a stale id is never followed.
	 */
	String nextMediaId;
	/**
	 * False while the user drags the seek bar, so periodic position updates do not move the thumb
	 * under their finger.
	 */
	private boolean autoUpdateProgress;
	
	//////////////// Playback controls //////////////////////////////////////////////////////////////
	
	public static void create(final Handler handler, final View view) {
		instance = new PlaybackThread(handler, view);
	}
	
	public static void release() {
		if (instance != null) {
			// Interrupting ends the run loop, and the player is released while the views still
			// exist.
			instance.stopPlayback();
			instance.listener = null;
			// Display updates still queued would find the views gone.
			instance.handler.removeCallbacksAndMessages(null);
			instance.handler = null;
			
			instance.playButton = null;
			instance.nextButton = null;
			instance.stopButton = null;
			instance.seekBar = null;
			instance.positionText = null;
			instance.durationText = null;
			instance.titleText = null;
			
			instance = null;
		}
	}
	
	public static PlaybackThread getInstance() {
		return instance;
	}
	
	/**
	 * The view must contain all seven player ids. A missing one returns null and the listener
	 * setup below throws.
	 */
	private PlaybackThread(final Handler handler, final View view) {
		super();
		
		this.handler = handler;
		
		this.listener = null;
		
		playButton = (ImageButton) view.findViewById(R.id.player_play);
		nextButton = (ImageButton) view.findViewById(R.id.player_next);
		stopButton = (ImageButton) view.findViewById(R.id.player_stop);
		seekBar = (SeekBar) view.findViewById(R.id.player_seek);
		positionText = (TextView) view.findViewById(R.id.player_position);
		durationText = (TextView) view.findViewById(R.id.player_duration);
		titleText = (TextView) view.findViewById(R.id.player_title);
		
		titleText.setOnClickListener(new View.OnClickListener() {
			public final void onClick(final View v) {
				// This refers to the field, because the local named listener below is not yet in
				// scope here, so later setListener calls take effect.
				if (listener != null) {
					listener.onTitleClick();
				}
			}
		});
		
		final ControlClickListener listener = new ControlClickListener();
		playButton.setOnClickListener(listener);
		nextButton.setOnClickListener(listener);
		stopButton.setOnClickListener(listener);
		
		final SeekListener seekListener = new SeekListener();
		seekBar.setOnSeekBarChangeListener(seekListener);
		
		// Set status
		playing = false;
		paused = false;
		loadPending = false;
		mediaId = null;
		nextMediaId = null;
		autoUpdateProgress = true;
	}
	
	public final void setListener(final PlaybackListener listener) {
		this.listener = listener;
	}
	
	
	//////////////// Thread and playback handling ///////////////////////////////////////////////////
	
	@Override
	public final void run() {
		try {
			// cacheNotUsed true means the next load goes to the network. False means one attempt
			// failed and the retry reads the cached JSON. error defers reporting until the display
			// section below.
			boolean cacheNotUsed = true, error = false;
			
			if (listener != null) {
				listener.onStart();
			}
			while (!isInterrupted()) {
				final long startTime = System.currentTimeMillis();
				if (loadPending) {
					try {
						final String cachePath = CacheStorage.getJsonPath(AppConfig.getAppKey(), mediaId);
						JSONObject json;
						if (cacheNotUsed) {
							final CachedResponse response = DataManager.getItem(mediaId);
							if (response != null) {
								// An unchanged track (304) has no body: its cached JSON is used
								json = response.statusCode == 304 ? CacheStorage.getJson(cachePath) : response.json;
							} else {
								json = null;
							}
							// Refreshes the cached copy with what was fetched, so a retry from
							// cache after a later failure can read it.
							CacheStorage.addJsonToCache(cachePath, json);
						} else {
							json = CacheStorage.getJson(cachePath);
						}
						
						if (json != null) {
							final JSONObject resultSet = json.getJSONObject("resultSet");
							final String path = resultSet.getString("mp3Url");
							final String title = resultSet.getString("mp3Title");
							final String nextTrack = resultSet.optString("nextMp3");
							// The last track has no nextMp3: the id stays null and playback ends with it
							if (!nextTrack.equals("")) {
								nextMediaId = "tt://tabBar/#" + resultSet.getString("parentId") + "-" + nextTrack;
							}
							
							// Prepare media player
							handler.post(new Runnable() {
								@Override
								public final void run() {
									titleText.setText(R.string.player_loading);
								}
							});
							// A live player is reset and reused. After releasePlayer or stop,
							// playing is false and a new one is built, since a released player
							// cannot be reused.
							if (playing) {
								mediaPlayer.stop();
								mediaPlayer.reset();
							} else {
								// Create for the first time
								mediaPlayer = new MediaPlayer();
								mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
								mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
									public final void onBufferingUpdate(final MediaPlayer mediaPlayer, final int percent) {
										// The seek bar max is the duration in ms, so with max
										// 200000 and 25 percent buffered the secondary progress is
										// 50000.
										final int progress = seekBar.getMax() * percent / 100;
										seekBar.setSecondaryProgress(progress);
									}
								});
								mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									public final void onCompletion(final MediaPlayer mediaPlayer) {
										if (nextMediaId != null) {
											// loadTrack sets loadPending, and the loop loads the
											// next track on its following pass.
											loadTrack(nextMediaId);
										} else {
											releasePlayer();
											if (listener != null) {
												listener.onStop();
											}
										}
									}
								});
								mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
									public final boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
										releasePlayer();
										showError();
										if (listener != null) {
											listener.onError();
										}
										// Returning true marks the error handled, so MediaPlayer
										// does not also call the completion listener.
										return true;
									}
								});
							}
							mediaPlayer.setDataSource(path);
							// prepare blocks this worker thread, not the UI thread, until the
							// stream is ready.
							mediaPlayer.prepare();
							mediaPlayer.start();
							
							final int duration = mediaPlayer.getDuration();
							// For example, 125000 ms gives 125 s, so 2 minutes and 5 seconds,
							// shown as "02:05".
							final int durationSeconds = duration / 1000 % 60;
							final int durationMinutes = duration / 1000 / 60;
							
							handler.post(new Runnable() {
								@Override
								public final void run() {
									positionText.setText("00:00");
									durationText.setText(String.format("%1$02d:%2$02d", durationMinutes, durationSeconds));
									seekBar.setProgress(0);
									seekBar.setSecondaryProgress(0);
									// The max is in milliseconds so seek bar positions pass
									// straight to seekTo.
									seekBar.setMax(duration);
									titleText.setText(title);
									playButton.setImageResource(R.drawable.player_pause);
								}
							});
							// Reached only after start succeeds; a first exception above leaves
							// loadPending true, so the next pass tries again from the cache.
							loadPending = false;
							paused = false;
							playing = true;
						} else {
							// loadPending stays true until reportLoadError clears it below.
							error = true;
						}
						// Each completed attempt, good or not, makes the next load start from the
						// network again.
						cacheNotUsed = true;
					} catch (final JSONException e) {
						e.printStackTrace();
						CrashReporter.logException(e);
						error = true;
					} catch (final CacheException e) {
						e.printStackTrace();
						CrashReporter.logException(e);
						// The first failure switches the next pass to the cached JSON. A second
						// failure reports the error and goes back to the network for later loads.
						if (cacheNotUsed) {
							cacheNotUsed = false;
						} else {
							error = true;
							cacheNotUsed = true;
						}
					} catch (final Exception e) {
						e.printStackTrace();
						CrashReporter.logException(e);
						if (cacheNotUsed) {
							cacheNotUsed = false;
						} else {
							error = true;
							cacheNotUsed = true;
						}
					}
				}
				
				// While a cache retry is due, the display update, wait and pacing are skipped so
				// the retry runs on the very next pass.
				if (cacheNotUsed) {
					if (playing && !paused) {
						// A failed load of another track shows its error while this one plays on.
						if (error) {
							reportLoadError();
							error = false;
						}
						final int position;
						try {
							position = mediaPlayer.getCurrentPosition();
						} catch (final IllegalStateException e) {
							// Stopped and released meanwhile: the next pass finds it idle.
							continue;
						}
						final int positionSeconds = position / 1000 % 60;
						final int positionMinutes = position / 1000 / 60;
						handler.post(new Runnable() {
							@Override
							public final void run() {
								positionText.setText(String.format("%1$02d:%2$02d", positionMinutes, positionSeconds));
								if (autoUpdateProgress) {
									seekBar.setProgress(position);
								}
							}
						});
					} else {
						if (!paused) {
							resetDisplay();
						}
						if (error) {
							reportLoadError();
							error = false;
						}
						
						// Blocks until loadTrack or a resume calls notify, unless one came since the
						// checks above. An interrupt here ends the thread through
						// InterruptedException.
						synchronized (this) {
							// Rechecked under the same monitor that loadTrack and the resume
							// button use to notify, so a wake-up between the checks above and wait
							// is not lost.
							if (!loadPending && !(playing && !paused)) {
								wait();
							}
						}
					}
					// Pads each pass to at least 500 ms, so the position text updates about twice
					// a second.
					final long delta = System.currentTimeMillis() - startTime;
					if (delta < 500) {
						Thread.sleep(500 - delta);
					}
				}
			}
		} catch (final InterruptedException e) {}
	}
	
	/**
	 * Called from the UI thread and from the completion callback. The first call starts the loop
	 * and later calls wake it.
	 */
	public final void loadTrack(final String mediaId) {
		this.mediaId = mediaId;
		nextMediaId = null;
		// mediaId and nextMediaId are written before the volatile flag, so a worker that sees
		// loadPending also sees the new id.
		loadPending = true;
		
		if (!isAlive()) {
			start();
		} else {
			synchronized (this) {
				notify();
			}
		}
		
		if (listener != null) {
			listener.onLoad();
		}
	}
	
	public final void stopPlayback() {
		if (isAlive()) {
			interrupt();
		}
		
		// Only a playing track has player state and views to clear. Otherwise the interrupt alone
		// ends the loop.
		if (playing) {
			releasePlayer();
			resetDisplay();
			if (listener != null) {
				listener.onStop();
			}
		}
	}
	
	final class ControlClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View v) {
			// Clicks are ignored unless a track is loaded and playing.
			if (playing) {
				// Play controls
				if (v == playButton) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
						playButton.setImageResource(R.drawable.player_play);
						paused = true;
						if (listener != null) {
							listener.onPause();
						}
					} else {
						mediaPlayer.start();
						playButton.setImageResource(R.drawable.player_pause);
						paused = false;
						// A paused loop is waiting on this monitor, so resuming must wake it to
						// restart position updates.
						synchronized (PlaybackThread.this) {
							PlaybackThread.this.notify();
						}
					}
				} else if (v == nextButton) {
					if (nextMediaId != null) {
						loadTrack(nextMediaId);
					}
					paused = false;
				} else if (v == stopButton) {
					// Clearing playing makes the loop reset the display and wait. The next load
					// then builds a fresh player.
					playing = false;
					paused = false;
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}
					if (listener != null) {
						listener.onStop();
					}
					mediaPlayer.release();
				}
			}
		}
	}
	
	final class SeekListener implements SeekBar.OnSeekBarChangeListener {
		/**
		 * Position chosen by the user's drag, applied only when the touch ends.
		 */
		private int trackProgress;
		
		@Override
		public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
			if (fromUser) {
				trackProgress = progress;
			}
		}
		
		@Override
		public final void onStartTrackingTouch(final SeekBar seekBar) {
			autoUpdateProgress = false;
		}
		
		@Override
		public final void onStopTrackingTouch(final SeekBar seekBar) {
			if (playing) {
				final int secondaryProgress = seekBar.getSecondaryProgress();
				// Seeking is limited to the buffered part, so dragging to 90000 with 60000
				// buffered seeks to 60000 and moves the thumb back.
				if (trackProgress > secondaryProgress) {
					trackProgress = secondaryProgress;
					seekBar.setProgress(trackProgress);
				}
				mediaPlayer.seekTo(trackProgress);
			}
			autoUpdateProgress = true;
		}
	}
	
	
	//////////////// Display handling ///////////////////////////////////////////////////////////////
	
	final void releasePlayer() {
		// Flags are cleared before the player is released so the loop stops polling it. Any poll
		// already under way is caught as IllegalStateException.
		playing = false;
		paused = false;
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		mediaPlayer.release();
	}
	
	/**
	 * Views are only touched on the Handler's thread, so every change is posted.
	 */
	private void resetDisplay() {
		handler.post(new Runnable() {
			@Override
			public final void run() {
				positionText.setText("00:00");
				durationText.setText("00:00");
				seekBar.setProgress(0);
				seekBar.setSecondaryProgress(0);
				seekBar.setMax(0);
				titleText.setText("");
			}
		});
	}
	
	/**
	 * Drops the load that failed, so it is not tried again on every pass, and shows its error.
	 */
	private void reportLoadError() {
		loadPending = false;
		showError();
		if (listener != null) {
			listener.onError();
		}
	}
	
	/**
	 * Shows the connection error in the title with zeroed times. Callers also notify the listener
	 * themselves.
	 */
	final void showError() {
		handler.post(new Runnable() {
			@Override
			public final void run() {
				positionText.setText("00:00");
				durationText.setText("00:00");
				seekBar.setProgress(0);
				seekBar.setSecondaryProgress(0);
				seekBar.setMax(0);
				titleText.setText(R.string.player_connection_error);
			}
		});
	}
}
