/*
 * Plays a short beep and/or vibration on request, driven by two shared preferences and the device
 * ringer mode. updateSettings (run once by the constructor) recomputes both flags and lazily
 * builds a MediaPlayer for the raw beep resource, which playBeepSoundAndVibrate then starts. The
 * player is shared state guarded by the instance lock: close releases it, and onError either
 * finishes the activity or releases and rebuilds it through updateSettings.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

/**
 * Manages beeps and vibrations.
 */
final class BeepManager implements MediaPlayer.OnErrorListener, Closeable {

	private static final String TAG = BeepManager.class.getSimpleName();

	private final Activity activity;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private boolean vibrate;

	BeepManager(Activity activity) {
		this.activity = activity;
		this.mediaPlayer = null;
		updateSettings();
	}

	synchronized void updateSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean shouldPlayBeep =
				prefs.getBoolean("preferences_play_beep", true);
		if (shouldPlayBeep) {
			// See if sound settings overrides this
			AudioManager audioService = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
			// Any ringer mode other than normal (silent or vibrate) mutes the beep even when the
			// preference is on.
			if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
				shouldPlayBeep = false;
			}
		}
		playBeep = shouldPlayBeep;
		vibrate = prefs.getBoolean("preferences_vibrate", false);
		// The player is built only once while none exists; turning the beep off later leaves it
		// allocated but unused, and a failed build (null) is retried on the next call.
		if (playBeep && mediaPlayer == null) {
			// Routes the hardware volume keys to the music stream, the same stream the beep plays
			// on.
			activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = createMediaPlayer(activity);
		}
	}

	synchronized void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	private MediaPlayer createMediaPlayer(Context context) {
		MediaPlayer mediaPlayer = new MediaPlayer();
		try (AssetFileDescriptor file = context.getResources().openRawResourceFd(R.raw.beep)) {
			mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setLooping(false);
			mediaPlayer.setVolume(0.10f, 0.10f);
			// Prepares synchronously, so the first start() can play at once; any IOException
			// releases the half-built player and yields null, which silences the beep.
			mediaPlayer.prepare();
			return mediaPlayer;
		} catch (IOException ioe) {
			Log.w(TAG, ioe);
			mediaPlayer.release();
			return null;
		}
	}

	@Override
	public synchronized boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
			// the media server died, so finish the activity
			activity.finish();
		} else {
			// possibly media player error, so release and recreate
			close();
			updateSettings();
		}
		// Returning true marks the error as handled.
		return true;
	}

	@Override
	public synchronized void close() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private static final long VIBRATE_DURATION = 200L;

}
