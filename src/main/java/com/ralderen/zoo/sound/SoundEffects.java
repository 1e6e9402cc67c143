/*
 * Plays the game's sound effects through one shared SoundPool kept in static fields. init creates
 * the pool, starts a background SoundLoader that loads each sound and stores its ID, reads the
 * current music volume as a fraction, and restores the saved mute flag. Every play method checks
 * canPlay first. canPlay stays false until the loader's onPostExecute clears isLoading, so calls
 * made before loading finishes are dropped without error. init must run before setMuted, because
 * setMuted writes through the preferences object that init assigns.
 */
package com.ralderen.zoo.sound;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;

import com.ralderen.zoo.R;
import com.ralderen.zoo.store.SharedPrefs;

/**
 * This class is responsible for playing various sound effects across game
 *
 */
public class SoundEffects {
    private static final String TAG = SoundEffects.class.getSimpleName();
    private static SoundPool sSounds;
    private static SoundLoader sLoader;
    private static Integer sTic;
    private static Integer sPop;
    private static Integer sClockTicking;
    private static Integer sMagicWand;
    private static Integer sCoinPickup;
    private static Integer sCompleted;
    private static Integer sCompleted2;
    private static Integer sWaterButtonClick;
    private static Integer sButtonClick;
    private static Integer sWoop;
    private static Integer sWhoosh;
    private static Integer sNextLevel;
    private static Integer sWin;
    private static Integer sBoxingBell;
    private static boolean isMuted = false;
    private static boolean isLoading = true;
    private static float sVolume = 1;
    private static SharedPreferences mSoundPrefs;
    private static long playedAt = 0;

    /**
     * Should be called first before accessing this class
     */
    public synchronized static void init(Context context) {
        // The pool allows up to 10 sounds at once on the music stream, so effects follow the media
        // volume rather than the ringer volume.
        sSounds = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        sLoader = new SoundLoader(context);
        // Loading runs off the UI thread. Until it assigns them, the sound ID fields are null.
        sLoader.execute();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // For example, a volume of 9 out of a maximum of 15 gives 0.6, which every play call uses
        // for both left and right channels. It is read only here, so a later change to the device
        // volume has no effect until init runs again.
        sVolume = actualVolume / maxVolume;
        mSoundPrefs = context.getSharedPreferences(SharedPrefs.IS_SOUND_MUTED, Context.MODE_PRIVATE);
        // The flag is stored under the key "muted" in the preferences file named by
        // SharedPrefs.IS_SOUND_MUTED, and defaults to unmuted.
        isMuted = mSoundPrefs.getBoolean("muted", false);
    }

    public static void setMuted(boolean mute) {
        // The preferences are written only when the value actually changes. apply() saves the
        // change in the background.
        if (isMuted != mute) {
            isMuted = mute;
            mSoundPrefs.edit().putBoolean("muted", mute).apply();
        }
    }

    public static boolean isMuted() {
        return isMuted;
    }

    /**
     * Convinience method to check if sounds are not muted, loaded and ready to play
     */
    private static boolean canPlay() {
        // All three conditions must hold. A muted game, an init that has not run, or a load still
        // in progress each turn every play call into a no-op.
        return !isMuted && sSounds != null && !isLoading;
    }

    public static void playTic() {
        if (canPlay() && sTic != null) {
            // The play arguments are priority 0, loop 0 (play once) and rate 1 (normal speed).
            sSounds.play(sTic, sVolume, sVolume, 0, 0, 1);
        }
    }

    public static void playPop() {
        if (canPlay()) {
            sSounds.play(sPop, sVolume, sVolume, 0, 0, 1);
        }
    }

    /**
     * Plays the clock ticking at most once every 5 seconds
     */
    public synchronized static void playClockTicking() {
        // Synchronized so two threads cannot both pass the 5-second check and start the tick
        // twice.
        if (canPlay()) {
            long now = System.currentTimeMillis();
            // playedAt starts at 0, so the first call always plays. After a play at time t, a call
            // at t+3000 is ignored and a call at t+5001 plays again.
            if (now - playedAt > 5000) {
                // A rate of 1.7 plays the clip faster and at a higher pitch than the other
                // effects.
                sSounds.play(sClockTicking, sVolume, sVolume, 0, 0, 1.7f);
                playedAt = System.currentTimeMillis();
            }
        }
    }

    public static void playMagicWand() {
        if (canPlay()) {
            sSounds.play(sMagicWand, sVolume, sVolume, 0, 0, 1);
        }
    }

    public static void playCoinPickup() {
        if (canPlay()) {
            sSounds.play(sCoinPickup, sVolume, sVolume, 0, 0, 1);
        }
    }

    public static void playCompleted() {
        if (canPlay()) {
            sSounds.play(sCompleted, sVolume, sVolume, 0, 0, 1);
        }
    }

    public static void playCompleted2() {
        if (canPlay()) {
            sSounds.play(sCompleted2, sVolume, sVolume, 0, 0, 1);
        }
    }

    public static void playWaterButton() {
        if (canPlay()) {
            sSounds.play(sWaterButtonClick, sVolume, sVolume, 0, 0, 1);
        }
    }

    public static void playButton() {
        if (canPlay()) {
            sSounds.play(sButtonClick, sVolume, sVolume, 0, 0, 1);
        }
    }

    public static void playWoop() {
        if (canPlay()) {
            sSounds.play(sWoop, sVolume, sVolume, 0, 0, 1);
        }
    }

    public static void playWhoosh() {
        if (canPlay()) {
            sSounds.play(sWhoosh, sVolume, sVolume, 0, 0, 1);
        }
    }

    public static void playNextLevel() {
        if (canPlay()) {
            sSounds.play(sNextLevel, sVolume, sVolume, 0, 0, 1);
        }
    }

    public static void playWin() {
        if (canPlay()) {
            sSounds.play(sWin, sVolume, sVolume, 0, 0, 1);
        }
    }

    public static void playBoxingBell() {
        if (canPlay()) {
            sSounds.play(sBoxingBell, sVolume, sVolume, 0, 0, 1);
        }
    }

    /**
     * This class should take care of loading all the sounds
     */
    static class SoundLoader extends AsyncTask<Void, Void, Void> {
        /**
         * The Context is used only to resolve the raw sound resources in loadSounds.
         */
        private Context context;

        SoundLoader(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return loadSounds(voids);
        }

        /**
         * Each load call returns the pool's ID for that sound, and the play methods pass that ID
         * back to the same pool. Every sound uses priority 1.
         */
        protected Void loadSounds(Void... params) {
            sTic = sSounds.load(context, R.raw.tic, 1);
            sPop = sSounds.load(context, R.raw.pop, 1);
            sClockTicking = sSounds.load(context, R.raw.clock_ticking, 1);
            sCoinPickup = sSounds.load(context, R.raw.bright_coin_pickup, 1);
            sMagicWand = sSounds.load(context, R.raw.magical_wand, 1);
            sButtonClick = sSounds.load(context, R.raw.button, 1);
            sCompleted = sSounds.load(context, R.raw.completed, 1);
            sCompleted2 = sSounds.load(context, R.raw.completed2, 1);
            sWaterButtonClick = sSounds.load(context, R.raw.water_button, 1);
            sWoop = sSounds.load(context, R.raw.woop, 1);
            sWhoosh = sSounds.load(context, R.raw.whoosh, 1);
            sNextLevel = sSounds.load(context, R.raw.next_level, 1);
            sWin = sSounds.load(context, R.raw.win, 1);
            sBoxingBell = sSounds.load(context, R.raw.boxing_bell, 1);
            return null;
        }

        protected void onPostExecute(Void param) {
            onLoadFinished(param);
        }

        /**
         * Runs on the UI thread after all the IDs are assigned, which makes canPlay true once the
         * other conditions hold.
         */
        protected void onLoadFinished(Void param) {
            super.onPostExecute(param);
            isLoading = false;
        }
    }
}
