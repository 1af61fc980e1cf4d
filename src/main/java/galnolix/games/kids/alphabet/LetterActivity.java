/*
 * Shows one letter card at a time (big letter, word with one highlighted character, picture) and
 * plays the letter's and the word's sounds, with manual stepping, a speak button, card clicks and
 * an optional slideshow. Every trigger goes through playPronunciation with a mode number (1 start,
 * 2 speak button, 3 card click, 4 slideshow), which picks a preference key and its values; the
 * shared PlayTask then starts the sound after a delay. Sounds chain through completion listeners:
 * the letter sound schedules the word sound, and while the slideshow is on, the word sound
 * schedules the next slide. The slideshow runs only while the activity is resumed, the slideshow
 * is shown and the screen is unlocked, and these flags are updated from lifecycle callbacks and a
 * screen broadcast receiver. At most one MediaPlayer is held, in the player field, and the calls
 * that start a sound release the previous one first.
 */
package galnolix.games.kids.alphabet;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.ViewGroupCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.firebase.perf.metrics.Trace;

import hints.HintToaster;
import perf.Traces;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

public class LetterActivity extends AppCompatActivity {

    /**
     * Private preferences file whose boolean flag, under the key below, unlocks the slideshow;
     * hasExtraBundle reads it with default false.
     */
    private static final String EXTRA_BUNDLE_SHARED_PREFERENCES_NAME = "PREFS_KIDS_ALPHABET";

    private static final String EXTRA_BUNDLE_SHARED_PREFERENCES_KEY_IS_EXTRA_BUNDLE = "IS_EXTRA_BUNDLE";

    /**
     * Letters are numbered 1 to 33; nextLetter and previousLetter wrap at these bounds, and
     * loadLetters builds resource names from each number.
     */
    private final int letterCount = 33;

    /**
     * Set in onCreate from the exercise tag, before loadLetters, which uses it to choose "sound_"
     * raw resources instead of "letter_" ones.
     */
    private boolean useSounds;

    private HintToaster hintToaster;

    private int vowelColor, consonantColor, otherColor;

    /**
     * Keyed by letter number 1..33 rather than a 0-based index, so get(currentLetter) works
     * directly.
     */
    private final SparseArray<LetterCard> letterInfos = new SparseArray<>(letterCount);

    private AppCompatTextView letterText, wordText;

    private SimpleDraweeView wordPhoto;

    private View slideshowPlayButton, slideshowStopButton, homeButton, previousButton, nextButton, speakButton, letterCard;

    private int currentLetter;

    /**
     * uiHandler carries PlayTask and the delayed word sound; slideshowHandler carries only
     * slideshowRunnable, so slides can be cancelled without touching pending sounds.
     */
    private final Handler uiHandler = new Handler(), slideshowHandler = new Handler();

    /**
     * The single live MediaPlayer, null when nothing is loaded, after a release, or when
     * MediaPlayer.create failed.
     */
    private MediaPlayer player = null;

    /**
     * The user's slideshow choice, saved in instance state; slideshowShown copies it once the UI
     * is updated, and slideshowRunning says whether the slide chain is active.
     */
    private boolean slideshowEnabled = false;

    /**
     * One Runnable reused for every pronunciation; each playPronunciation overwrites its mode
     * before posting it, so it plays whichever mode was set last when it runs.
     */
    private final PlayTask playTask = new PlayTask();

    private String exerciseTag;

    private View.OnLongClickListener slideshowLongClick;

    private Runnable slideshowRunnable, wordLoopRunnable;

    private boolean slideshowRunning = false, slideshowShown = false, resumed = false;

    private MediaPlayer.OnCompletionListener wordCompletion, letterCompletion;

    /**
     * Milliseconds between the end of a slide's last sound and the next slide, parsed from a
     * string preference in onCreate.
     */
    private int slideshowInterval;

    private String slideshowOrder;

    /**
     * lettersInOrder holds 1..33 and is created only when the order is random at startup;
     * shuffledLetters is the pool of letters not yet drawn in the current random cycle.
     */
    private ArrayList<Integer> lettersInOrder, shuffledLetters;

    private BroadcastReceiver screenReceiver;

    /**
     * Becomes false on SCREEN_OFF and true again only on USER_PRESENT (unlock), so a screen that
     * is on but still locked keeps the slideshow paused.
     */
    private boolean screenOn = true;

    private View decorView;

    private SharedPreferences prefs;

    private final Random random = new Random();

    /**
     * Selects which of a letter's two raw resources startPlayback loads.
     */
    enum PlayTarget {LETTER, WORD}

    /**
     * PLAY_ALL plays the letter sound and then the word sound; the other two play one sound.
     */
    enum PlayMode {PLAY_ALL, PLAY_LETTER, PLAY_WORD}

    /**
     * Maps a mode number (1 start, 2 speak, 3 card click, 4 slideshow) to the preference value
     * meaning "letter and word", which playPronunciation compares with the stored preference.
     */
    private String letterAndWordValue(int mode) {
        int id = 0;
        switch (mode) {
            case 1: {
                id = R.string.tag_pronunciation_start_letter_and_word;
                break;
            }
            case 2: {
                id = R.string.tag_pronunciation_play_letter_and_word;
                break;
            }
            case 3: {
                id = R.string.tag_card_click_pronunciation_letter_and_word;
                break;
            }
            case 4: {
                id = R.string.tag_pronunciation_slideshow_letter_and_word;
                break;
            }
        }
        return getString(id);
    }

    /**
     * Same mode numbering, returning the preference value meaning "word only".
     */
    private String wordValue(int mode) {
        int id = 0;
        switch (mode) {
            case 1: {
                id = R.string.tag_pronunciation_start_word;
                break;
            }
            case 2: {
                id = R.string.tag_pronunciation_play_word;
                break;
            }
            case 3: {
                id = R.string.tag_card_click_pronunciation_word;
                break;
            }
            case 4: {
                id = R.string.tag_pronunciation_slideshow_word;
                break;
            }
        }
        return getString(id);
    }

    /**
     * Builds one LetterCard per number 1..33 from resources looked up by name. For example, with i
     * = 5 and useSounds false, the sounds are raw "letter_5_1" and "letter_5_2", and the strings
     * are "letter_5", "letter_5_type" and "letter_5_word". The picture is drawable "letter_5_big".
     */
    private void loadLetters() {
        Trace t = Traces.start("initializeLettersInfo");
        Resources res = getResources();
        String packageName = getPackageName();
        Locale locale = Locale.getDefault();
        String vowel = getString(R.string.letter_type_vowel);
        String consonant = getString(R.string.letter_type_consonant);
        for (int i = 1; i <= letterCount; i++) {
            String letter = "letter_" + i;
            String sound = "sound_" + i;
            int playLetterRes = res.getIdentifier(((useSounds ? sound : letter) + "_1"), "raw", packageName);
            int playWordRes = res.getIdentifier(((useSounds ? sound : letter) + "_2"), "raw", packageName);
            // The type string is compared with the localized vowel and consonant labels; any other
            // value gets the third color.
            String letterType = getString(res.getIdentifier((letter + "_type"), "string", packageName));
            int letterTypeColor;
            if (letterType.equals(vowel)) {
                letterTypeColor = vowelColor;
            }
            else if (letterType.equals(consonant)) {
                letterTypeColor = consonantColor;
            }
            else {
                letterTypeColor = otherColor;
            }
            String letterText = getString(res.getIdentifier(letter, "string", packageName));
            // The letter followed by its lowercase form in the default locale, e.g. "B" gives
            // "Bb".
            String letterTitle = letterText + letterText.toLowerCase(locale);
            String word = getString(res.getIdentifier(letter + "_word", "string", packageName));
            // The word is shown upper-cased, and the span colors one character of it in the
            // letter's type color.
            SpannableString spannable = new SpannableString(word.toUpperCase(Locale.getDefault()));
            // Most words get their first character colored; letter numbers 28 and 30 color index 3
            // and number 29 colors index 1, so those words need at least that many characters plus
            // one.
            int highlightStart = 0;
            // highlight letter in the word
            switch (i) {
                case 28:
                case 30: {
                    highlightStart = 3;
                    break;
                }
                case 29: {
                    highlightStart = 1;
                    break;
                }
            }
            spannable.setSpan(new ForegroundColorSpan(letterTypeColor), highlightStart, (highlightStart + 1), 0);
            // The Fresco request is built only to get a URI for the drawable, which
            // updateLetterViews passes to the SimpleDraweeView.
            Uri picture = ImageRequestBuilder.newBuilderWithResourceId(res.getIdentifier((letter + "_big"), "drawable", packageName)).build().getSourceUri();
            LetterCard letterInfo = new LetterCard();
            letterInfo.title = letterTitle;
            letterInfo.letterColor = letterTypeColor;
            letterInfo.imageUri = picture;
            letterInfo.word = word;
            letterInfo.styledLabel = spannable;
            letterInfo.letterSoundRes = playLetterRes;
            letterInfo.wordSoundRes = playWordRes;
            letterInfos.put(i, letterInfo);
        }
        t.stop();
    }

    /**
     * On a fresh start, a slideshow exercise shows the stop button and hides the play button, and
     * the slideshow counts as enabled when the play button is not visible; for other exercises
     * that depends on the layout's initial visibility. After recreation, the saved flag decides
     * instead.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (isSlideshowExercise()) {
            slideshowPlayButton.setVisibility(View.GONE);
            slideshowStopButton.setVisibility(View.VISIBLE);
        }
        boolean isEnabled;
        if (savedInstanceState == null) {
            isEnabled = !(slideshowPlayButton.getVisibility() == View.VISIBLE);
        }
        else {
            isEnabled = savedInstanceState.getBoolean("is_slide_show_enabled");
        }
        slideshowEnabled = isEnabled;
        updateSlideshowUi();
    }

    /**
     * True when the home-slideshow preference holds anything but its "off" value, with an unset
     * preference counting as off; this keeps the home button and back key usable during a
     * slideshow.
     */
    private boolean isHomeSlideshowEnabled() {
        String off = getString(R.string.tag_slideshow_display_home_value_off);
        return !prefs.getString(getString(R.string.pref_slideshow_display_home_key), off).equals(off);
    }

    private boolean hasExtraBundle() {
        boolean result = false;
        SharedPreferences prefs = getSharedPreferences(EXTRA_BUNDLE_SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            result = prefs.getBoolean(EXTRA_BUNDLE_SHARED_PREFERENCES_KEY_IS_EXTRA_BUNDLE, false);
        }
        return result;
    }

    /**
     * Exercises that open directly into a running slideshow.
     */
    private boolean isSlideshowExercise() {
        return (exerciseTag.equals(getString(R.string.tag_exercise_slideshow_letters)) || exerciseTag.equals(getString(R.string.tag_exercise_slideshow_sounds)));
    }

    /**
     * Start (1) and slideshow (4) pronunciations wait 300 ms; the speak button and card click use
     * 0 ms but are still posted, not run inline.
     */
    private int playDelay(int mode) {
        int delay = 0;
        switch (mode) {
            case 1:
            case 4: {
                delay = 300;
                break;
            }
        }
        return delay;
    }

    /**
     * Воспроизводит слово текущей буквы, если предыдущий звук уже закончился.
     */
    private void playWordLoop() {
        // Runs 500 ms after PLAY_ALL's letter sound ends. The checks skip the word if the activity
        // is closing, if the player was released meanwhile (pause, stop or a newer pronunciation),
        // or if a sound is playing. It then attaches wordCompletion so the slideshow can advance.
        if (!isFinishing() && (player != null) && (!player.isPlaying())) {
            player = startPlayback(PlayTarget.WORD);
            attachCompletionListener();
        }
    }

    /**
     * Заказывает воспроизведение слова через 0,5 секунды.
     *
     * @param finished текущий {@link MediaPlayer}
     */
    private void scheduleWordLoop(MediaPlayer finished) {
        // The finished player is not used; when the delay ends, playWordLoop checks the player
        // field itself.
        uiHandler.postDelayed(wordLoopRunnable, 500);
    }

    /**
     * The close value, which is also the default, finishes the activity with its shared
     * transition; any other value goes to mode 3, where close is the "nothing" value.
     */
    private void onCardClick(View view) {
        String cardClickBehaviour = prefs.getString(getString(R.string.pref_card_click_behaviour_key), getString(R.string.tag_card_click_close));
        if (cardClickBehaviour.equals(getString(R.string.tag_card_click_close))) {
            supportFinishAfterTransition();
        }
        else {
            playPronunciation(3);
        }
    }

    /**
     * Only stops; the instance stays in player until releaseMedia, which is why stopAndRelease
     * calls both.
     */
    private void stopPlayback() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
        }
    }

    /**
     * Clears the current sound, reads the preference for the mode and returns early on its
     * "nothing" value. Otherwise it sets PlayTask's mode, marks it pending and posts it after
     * playDelay. Example: the speak button (mode 2) with the word-only value gives PLAY_WORD,
     * posted with 0 ms. The pending flag lets onPause remember a sound that had not started yet.
     */
    private void playPronunciation(int mode) {
        if (!isFinishing()) {
            stopAndRelease();
            String toPlay = prefs.getString(prefKeyFor(mode), defaultValue(mode));
            if (!toPlay.equals(nothingValue(mode))) {
                if (toPlay.equals(letterAndWordValue(mode))) {
                    playTask.mode = PlayMode.PLAY_ALL;
                }
                else if (toPlay.equals(letterValue(mode))) {
                    playTask.mode = PlayMode.PLAY_LETTER;
                }
                else if (toPlay.equals(wordValue(mode))) {
                    playTask.mode = PlayMode.PLAY_WORD;
                }
                playTask.pending = true;
                uiHandler.postDelayed(playTask, playDelay(mode));
            }
        }
    }

    /**
     * wordCompletion only acts while the slideshow is enabled; otherwise the sound just ends.
     */
    private void attachCompletionListener() {
        if (player != null) {
            player.setOnCompletionListener(wordCompletion);
        }
    }

    /**
     * One slideshow step: show the current letter and pronounce it with the slideshow preference
     * (mode 4). The completion chain of that sound schedules the next step.
     */
    private void refreshAndSpeakAll() {
        updateLetterViews();
        playPronunciation(4);
    }

    /**
     * Releases any previous player, then loads and starts the letter or word resource of
     * currentLetter, storing it in the player field as well as returning it.
     */
    private MediaPlayer startPlayback(PlayTarget target) {
        releaseMedia();
        LetterCard letterInfo = letterInfos.get(currentLetter);
        // MediaPlayer.create returns null when the resource cannot be played, so callers must
        // tolerate a null player.
        player = MediaPlayer.create(this, (target == PlayTarget.LETTER ? letterInfo.letterSoundRes : letterInfo.wordSoundRes));
        if (player != null) player.start();
        return player;
    }

    private void releaseMedia() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Wraps from 33 back to 1.
     */
    private void nextLetter() {
        if (currentLetter < letterCount) {
            currentLetter++;
        }
        else {
            currentLetter = 1;
        }
    }

    /**
     * Wraps from 1 back to 33.
     */
    private void previousLetter() {
        if (currentLetter > 1) {
            currentLetter--;
        }
        else {
            currentLetter = letterCount;
        }
    }

    /**
     * Draws without replacement from shuffledLetters and refills the pool from a new shuffle of
     * 1..33 when it is empty, so random slides show each letter once per 33 draws. It depends on
     * lettersInOrder, which exists only when the order was random in onCreate.
     */
    private void pickRandomLetter() {
        if ((shuffledLetters == null) || (shuffledLetters.size() < 1)) shuffleOrder();
        int randomPosition = random.nextInt(shuffledLetters.size());
        currentLetter = shuffledLetters.get(randomPosition);
        shuffledLetters.remove(randomPosition);
    }

    private void showPreviousLetter() {
        previousLetter();
        playCurrentLetter();
    }

    private void playCurrentLetter() {
        updateLetterViews();
        playPronunciation(1);
    }

    private void showNextLetter() {
        nextLetter();
        playCurrentLetter();
    }

    /**
     * Shuffles the master list in place and copies it, so removing drawn letters from the pool
     * leaves lettersInOrder complete.
     */
    private void shuffleOrder() {
        Collections.shuffle(lettersInOrder);
        shuffledLetters = new ArrayList<>(lettersInOrder);
    }

    private void stopAndRelease() {
        stopPlayback();
        releaseMedia();
    }

    /**
     * Copies the cached LetterCard for currentLetter into the views; the word also becomes the
     * picture's content description.
     */
    private void updateLetterViews() {
        LetterCard letter = letterInfos.get(currentLetter);
        letterText.setTextColor(letter.letterColor);
        letterText.setText(letter.title);
        wordPhoto.setImageURI(letter.imageUri);
        wordPhoto.setContentDescription(letter.word);
        wordText.setText(letter.styledLabel);
    }

    /**
     * Определяет, должна ли работать демонстрация (активность на экране,
     * демонстрация включена, экран разблокирован), и запускает или останавливает её.
     */
    private void updateSlideshowState() {
        boolean shouldRun = resumed && slideshowShown && screenOn;
        // Acts only when the combined flag changes. Starting shows and pronounces the current
        // letter without advancing; stopping cancels any queued slide. Example: screen off while
        // running gives shouldRun false, so the queued slide is removed.
        if (shouldRun != slideshowRunning) {
            if (shouldRun) {
                refreshAndSpeakAll();
            }
            else {
                slideshowHandler.removeCallbacks(slideshowRunnable);
            }
            slideshowRunning = shouldRun;
        }
    }

    /**
     * While the slideshow is on, manual navigation, the speak button and card clicks are disabled,
     * and the home button stays only if the home preference allows it. With random order, each
     * switch-on starts a new shuffle. slideshowShown is set last so that updateSlideshowState sees
     * the new value.
     */
    private void updateSlideshowUi() {
        // обязательно нужно остановить воспроизведение.
        stopAndRelease();
        slideshowPlayButton.setVisibility(slideshowEnabled ? View.GONE : View.VISIBLE);
        slideshowStopButton.setVisibility(slideshowEnabled ? View.VISIBLE : View.GONE);
        homeButton.setVisibility(slideshowEnabled && !isHomeSlideshowEnabled() ? View.GONE : View.VISIBLE);
        previousButton.setVisibility(slideshowEnabled ? View.GONE : View.VISIBLE);
        nextButton.setVisibility(slideshowEnabled ? View.GONE : View.VISIBLE);
        letterCard.setClickable(!slideshowEnabled);
        if (slideshowEnabled) {
            speakButton.setVisibility(View.GONE);
            if (slideshowOrder.equals(getString(R.string.tag_slideshow_order_value_random))) {
                shuffleOrder();
            }
        }
        else {
            updateSpeakVisibility();
        }
        slideshowShown = slideshowEnabled;
        updateSlideshowState();
    }

    /**
     * Hides the speak button when the speak preference is its "nothing" value; an unset preference
     * counts as letter and word.
     */
    private void updateSpeakVisibility() {
        String speakBehaviour = prefs.getString(getString(R.string.pref_pronunciation_play_behaviour_key), getString(R.string.tag_pronunciation_play_letter_and_word));
        speakButton.setVisibility(speakBehaviour.equals(getString(R.string.tag_pronunciation_play_nothing)) ? View.GONE : View.VISIBLE);
    }

    /**
     * Maps the same mode numbers to the preference key that holds each trigger's behaviour.
     */
    private String prefKeyFor(int mode) {
        int id = 0;
        switch (mode) {
            case 1: {
                id = R.string.pref_pronunciation_start_behaviour_key;
                break;
            }
            case 2: {
                id = R.string.pref_pronunciation_play_behaviour_key;
                break;
            }
            case 3: {
                id = R.string.pref_card_click_behaviour_key;
                break;
            }
            case 4: {
                id = R.string.pref_pronunciation_slideshow_behaviour_key;
                break;
            }
        }
        return getString(id);
    }

    /**
     * Returns the value meaning "play nothing"; for card click this is the close value, which
     * onCardClick handles before playPronunciation is reached.
     */
    private String nothingValue(int mode) {
        int id = 0;
        switch (mode) {
            case 1: {
                id = R.string.tag_pronunciation_start_nothing;
                break;
            }
            case 2: {
                id = R.string.tag_pronunciation_play_nothing;
                break;
            }
            case 3: {
                id = R.string.tag_card_click_close;
                break;
            }
            case 4: {
                return "";
            }
        }
        return getString(id);
    }

    /**
     * Defaults for an unset preference: letter and word for modes 1, 2 and 4, and close for card
     * click, so a card click closes the activity unless configured otherwise.
     */
    private String defaultValue(int mode) {
        int id = 0;
        switch (mode) {
            case 1: {
                id = R.string.tag_pronunciation_start_letter_and_word;
                break;
            }
            case 2: {
                id = R.string.tag_pronunciation_play_letter_and_word;
                break;
            }
            case 3: {
                id = R.string.tag_card_click_close;
                break;
            }
            case 4: {
                id = R.string.tag_pronunciation_slideshow_letter_and_word;
                break;
            }
        }
        return getString(id);
    }

    /**
     * Same mode numbering, returning the preference value meaning "letter only".
     */
    private String letterValue(int mode) {
        int id = 0;
        switch (mode) {
            case 1: {
                id = R.string.tag_pronunciation_start_letter;
                break;
            }
            case 2: {
                id = R.string.tag_pronunciation_play_letter;
                break;
            }
            case 3: {
                id = R.string.tag_card_click_pronunciation_letter;
                break;
            }
            case 4: {
                id = R.string.tag_pronunciation_slideshow_letter;
                break;
            }
        }
        return getString(id);
    }

    public void homeClick(View v) {
        supportFinishAfterTransition();
    }

    /**
     * Shared click handler for both arrow buttons, dispatched by view id; other ids do nothing.
     */
    public void navigationClick(View view) {
        switch (view.getId()) {
            case R.id.fabLeft: {
                showPreviousLetter();
                break;
            }
            case R.id.fabRight: {
                showNextLetter();
                break;
            }
        }
    }

    /**
     * Back leaves normally unless the slideshow is on and the home preference is off; in that case
     * only a hint is shown.
     */
    @Override
    public void onBackPressed() {
        if (!slideshowEnabled) {
            super.onBackPressed();
        }
        else if (isHomeSlideshowEnabled()) {
            super.onBackPressed();
        }
        else {
            hintToaster.show(R.string.slideshow_back_hint);
        }
    }

    /**
     * Order matters: views are looked up after setContentView, prefs is set before any preference
     * read, and useSounds and the colors are set before loadLetters. letterInfos is filled before
     * restoreState and playCurrentLetter read it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // определяем формат содержимого
        setContentView(R.layout.activity_letter);
        decorView = getWindow().getDecorView();
        ImmersiveMode.setImmersive(decorView);
        ViewGroupCompat.setTransitionGroup(findViewById(android.R.id.content), true);
        hintToaster = new HintToaster(this);
        // Created here but registered only between onResume and onPause.
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    screenOn = false;
                    updateSlideshowState();
                }
                else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    screenOn = true;
                    updateSlideshowState();
                }
            }
        };
        // Kept in a field so that scheduleWordLoop always posts this same instance.
        wordLoopRunnable = () -> {
            playWordLoop();
        };
        letterText = findViewById(R.id.tvLetterBig);
        wordPhoto = findViewById(R.id.ivWordPhoto);
        wordText = findViewById(R.id.tvWord);
        vowelColor = androidx.core.content.ContextCompat.getColor(LetterActivity.this, R.color.letter_vowel);
        consonantColor = androidx.core.content.ContextCompat.getColor(LetterActivity.this, R.color.letter_consonant);
        otherColor = androidx.core.content.ContextCompat.getColor(LetterActivity.this, R.color.letter_other);
        slideshowPlayButton = findViewById(R.id.fabPlaySlideShowPlay);
        slideshowStopButton = findViewById(R.id.fabPlaySlideShowStop);
        speakButton = findViewById(R.id.fabSpeak);
        homeButton = findViewById(R.id.fabHome);
        previousButton = findViewById(R.id.fabLeft);
        nextButton = findViewById(R.id.fabRight);
        letterCard = findViewById(R.id.cvLetter);
        // A long press is the only way to toggle the slideshow, and only when unlocked; a plain
        // click just shows a hint (playSlideShowClick).
        slideshowLongClick = view -> {
            if (hasExtraBundle()) {
                slideshowEnabled = !slideshowEnabled;
                updateSlideshowUi();
            }
            else {
                hintToaster.show(R.string.slideshow_paid_hint);
            }
            return true;
        };
        findViewById(R.id.fabPlaySlideShow).setOnLongClickListener(slideshowLongClick);
        // Installed only on PLAY_ALL's letter sound; it chains to the word sound 500 ms later.
        letterCompletion = player -> scheduleWordLoop(player);
        // Fires when a slide's last sound ends. If the slideshow may run, the next slide is queued
        // after slideshowInterval; otherwise it is cancelled and marked not running, so
        // updateSlideshowState restarts it later. Example: with an interval of 1000, the next
        // letter appears one second after the word ends, and its sound starts 300 ms later.
        wordCompletion = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                if (!isFinishing() && slideshowEnabled) {
                    boolean shouldScheduleLaunch = resumed && slideshowShown && screenOn;
                    if (shouldScheduleLaunch) {
                        slideshowHandler.postDelayed(slideshowRunnable, slideshowInterval);
                    }
                    else {
                        slideshowHandler.removeCallbacks(slideshowRunnable);
                    }
                    slideshowRunning = shouldScheduleLaunch;
                }
            }
        };
        // The slideshowRunning guard makes a callback that ran after stopping do nothing; serial
        // order advances with wrap-around, and any other order draws randomly.
        slideshowRunnable = new Runnable() {
            @Override
            public void run() {
                if (slideshowRunning) {
                    if (slideshowOrder.equals(getString(R.string.tag_slideshow_order_value_serial))) {
                        nextLetter();
                    }
                    else {
                        pickRandomLetter();
                    }
                    refreshAndSpeakAll();
                }
            }
        };
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Stored as a string and parsed, so a non-numeric value throws NumberFormatException here.
        slideshowInterval = Integer.parseInt(prefs.getString(getString(R.string.pref_slideshow_interval_key), getString(R.string.tag_slideshow_interval_value_1000)));
        slideshowOrder = prefs.getString(getString(R.string.pref_slideshow_order_key), getString(R.string.tag_slideshow_order_value_serial));
        // lettersInOrder is built only for random order; shuffleOrder and pickRandomLetter need
        // it.
        if (slideshowOrder.equals(getString(R.string.tag_slideshow_order_value_random))) {
            lettersInOrder = new ArrayList<>(letterCount);
            for (int i = 1; i <= letterCount; i++) {
                lettersInOrder.add(i);
            }
        }
        Intent intent = getIntent();
        updateSpeakVisibility();
        // Decides both sound versus letter resources and whether the activity opens in slideshow
        // mode.
        exerciseTag = intent.getStringExtra("exercise_tag");
        useSounds = (exerciseTag.equals(getString(R.string.tag_exercise_sounds)) || exerciseTag.equals(getString(R.string.tag_exercise_slideshow_sounds)));
        // A letter_tag of -1 on a fresh start means no letter was chosen: letter 1 for serial
        // order, otherwise a random draw that is also removed from the pool.
        int initialLetter = intent.getIntExtra("letter_tag", 1);
        if ((savedInstanceState == null) && (initialLetter == -1)) {
            initialLetter = 1;
            if (!slideshowOrder.equals(getString(R.string.tag_slideshow_order_value_serial))) {
                if ((shuffledLetters == null) || (shuffledLetters.size() < 1)) shuffleOrder();
                int index = random.nextInt(shuffledLetters.size());
                initialLetter = shuffledLetters.get(index);
                shuffledLetters.remove(index);
            }
        }
        // After recreation, the saved letter takes precedence over the intent extras.
        currentLetter = (savedInstanceState != null ? savedInstanceState.getInt("letter_tag") : initialLetter);
        loadLetters();
        // обработчики интерфейса
        letterCard.setOnClickListener(view -> onCardClick(view));
        restoreState(savedInstanceState);
        // In slideshow mode, the first sound comes from updateSlideshowState once the activity
        // resumes.
        if (!slideshowEnabled) {
            playCurrentLetter();
        }
    }

    /**
     * Stops the sound, records whether a posted pronunciation had not run yet and cancels it, then
     * clears resumed and unregisters the receiver so the slideshow stops.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopAndRelease();
        playTask.dueOnResume = playTask.pending;
        uiHandler.removeCallbacks(playTask);
        resumed = false;
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
        updateSlideshowState();
    }

    /**
     * The receiver is registered again, then resumed is set, which may restart the slideshow
     * through updateSlideshowState.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, screenFilter);
        resumed = true;
        updateSlideshowState();
        // A sound that was still due when the screen was left plays now, unless the slideshow
        // has just posted its own.
        if (playTask.dueOnResume && !slideshowRunning) {
            uiHandler.post(playTask);
        }
    }

    /**
     * These keys are read back in onCreate and restoreState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("letter_tag", currentLetter);
        outState.putBoolean("is_slide_show_enabled", slideshowEnabled);
    }

    /**
     * Same stop-and-release as stopAndRelease, so no MediaPlayer is held once the activity is
     * stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // освобождение ресурсов
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }

    /**
     * Immersive mode is reapplied each time the window regains focus, in addition to onCreate.
     */
    @SuppressLint("InlinedApi")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            ImmersiveMode.setImmersive(decorView);
        }
    }

    /**
     * A plain click never toggles the slideshow; it shows the play or stop hint when unlocked,
     * otherwise the paid hint.
     */
    public void playSlideShowClick(View view) {
        if (hasExtraBundle()) {
            hintToaster.show(slideshowEnabled ? R.string.slideshow_stop_hint : R.string.slideshow_play_hint);
        }
        else {
            hintToaster.show(R.string.slideshow_paid_hint);
        }
    }

    /**
     * The speak button uses pronunciation mode 2.
     */
    public void speakClick(View view) {
        playPronunciation(2);
    }

    /**
     * Runs on uiHandler after playDelay and clears pending first, so onPause treats it as done.
     * PLAY_ALL chains through letterCompletion; the single-sound modes attach wordCompletion
     * directly so the slideshow can advance.
     */
    private class PlayTask implements Runnable {
        PlayMode mode;
        boolean pending, dueOnResume;
        @Override
        public void run() {
            pending = false;
            switch (mode) {
                case PLAY_ALL: {
                    player = startPlayback(PlayTarget.LETTER);
                    if (player != null) player.setOnCompletionListener(letterCompletion);
                    break;
                }
                case PLAY_LETTER: {
                    player = startPlayback(PlayTarget.LETTER);
                    attachCompletionListener();
                    break;
                }
                case PLAY_WORD: {
                    player = startPlayback(PlayTarget.WORD);
                    attachCompletionListener();
                    break;
                }
            }
        }
    }
}
