package com.evlalor.cashew.item.player;

/**
 * Receives the player's state changes from PlaybackThread, possibly off the UI thread.
 */
public interface PlaybackListener {
	void onTitleClick();
	void onStart();
	void onLoad();
	void onPlay();
	void onPause();
	void onComplete();
	void onStop();
	void onError();
}
