/*
 * Shows a voice-chat dialog that takes a question from system speech recognition or from typed
 * text, sends it with recent history through an AiClient on a background thread, and shows the
 * reply in a transcript, optionally reading it aloud with TextToSpeech. Control runs
 * beginListening → recognizer callback → submit → worker → main-thread callback → say → spoken,
 * and spoken can loop back to beginListening in continuous mode. Callbacks post to the main
 * thread, and two generation counters let late callbacks see that they were superseded and return.
 * A stored device token gates listening and sending, and showConnection obtains it by pairing with
 * a 12-digit code. release tears everything down once, from whichever of onDismiss or onDestroy
 * runs first.
 */
package cn.evnotro.cockpit;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AiAssistant extends DialogFragment {
    /**
     * Request code passed to requestPermissions and checked in onRequestPermissionsResult to pick
     * out the microphone reply.
     */
    private static final int MIC_PERMISSION = 4721;

    /**
     * Recognizer, TTS, audio-focus and worker callbacks all post here, so views and fields are
     * only changed on the main thread; release empties its queue.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread, so pairing and chat requests run one at a time in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Each entry is {role, content} with role "user" or "assistant". Entries are added and removed
     * in pairs, so the size stays even and at most 12.
     */
    private final ArrayList<String[]> history = new ArrayList<String[]>();
    private SharedPreferences preferences;
    private SpeechRecognizer recognizer;
    private TextToSpeech speech;
    private AudioManager audio;
    private AudioManager.OnAudioFocusChangeListener focus;
    /**
     * stopAll closes this instance and replaces it; each request captures the instance current
     * when it started.
     */
    private AiClient client = new AiClient();
    private TextView state;
    private TextView transcript;
    private ScrollView transcriptScroll;
    private EditText entry;
    private Button microphone;
    private Button send;
    private Button connect;
    private CheckBox continuous;
    private CheckBox readAloud;
    private AlertDialog connectDialog;
    private AlertDialog optionsDialog;
    private boolean visible;
    private boolean listening;
    private boolean busy;
    private boolean speaking;
    private boolean ttsReady;
    /**
     * True only until the first onResume, and cleared at creation when restoring from saved state,
     * so a recreated dialog does not open the microphone by itself.
     */
    private boolean autoStart = true;
    private boolean closed;
    /**
     * Set when the permission is granted while the fragment is hidden, so onResume starts
     * listening instead.
     */
    private boolean permissionPending;
    private boolean resumeAfterSpeech;
    /**
     * Counts automatic restarts of listening after a spoken answer. A microphone tap or toggling
     * continuous mode resets it, and spoken resumes only while it is below 4.
     */
    private int autoTurns;
    /**
     * Bumped by every cancelRecognition and every say. Recognizer listeners, the 15 s timeout and
     * the resume delay capture a value and act only if it still matches.
     */
    private int speechGeneration;
    /**
     * Bumped per request and by stopAll and release; a worker result whose captured value no
     * longer matches is dropped.
     */
    private int requestGeneration;
    private int background, panel, foreground, muted, accent;
    /**
     * Question currently in flight; stopAll puts it back into the entry field so it is not lost.
     */
    private String pendingPrompt = "";
    /**
     * Id of the current TTS utterance; spoken ignores progress for any other id, and stopSpeech
     * empties it.
     */
    private String utterance = "";

    /**
     * Returns quietly if the activity is gone or a dialog with the same tag is already added, so
     * repeated calls open at most one. A runtime exception from showing is swallowed so the caller
     * is unaffected.
     */
    public static void show(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        if (activity.getFragmentManager().findFragmentByTag("voice_assistant") != null) return;
        try {
            new AiAssistant().show(activity.getFragmentManager(), "voice_assistant");
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle saved) {
        // A non-null bundle means the dialog is being recreated, so auto-listening is suppressed.
        if (saved != null) autoStart = false;
        Activity owner = getActivity();
        preferences = owner.getSharedPreferences("cockpit_preferences", Context.MODE_PRIVATE);
        String theme = preferences.getString("theme_id", "ocean");
        // Only the two theme ids "mist" and "sand" select the light palette; any other value,
        // including the "ocean" default, gets the dark one.
        boolean light = "mist".equals(theme) || "sand".equals(theme);
        background = Color.parseColor(light ? "#EDF0F2" : "#101B29");
        panel = Color.parseColor(light ? "#FAFBFC" : "#213146");
        foreground = Color.parseColor(light ? "#22343E" : "#EDF5FC");
        muted = Color.parseColor(light ? "#4E6572" : "#ACC2D4");
        accent = Color.parseColor(light ? "#365F73" : "#A6CBEB");

        LinearLayout root = column();
        root.setPadding(dp(18), dp(14), dp(18), dp(12));
        root.setBackgroundColor(background);
        LinearLayout top = row();
        top.addView(label("语音对话", 23, foreground), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        top.addView(button("选项", v -> showOptions()), new LinearLayout.LayoutParams(dp(64), dp(48)));
        top.addView(button("关闭", v -> dismiss()), new LinearLayout.LayoutParams(dp(64), dp(48)));
        root.addView(top, layout(MATCH_PARENT, WRAP_CONTENT));

        state = label("点按说话，或输入问题", 14, muted);
        state.setPadding(0, dp(10), 0, dp(10));
        root.addView(state, layout(MATCH_PARENT, WRAP_CONTENT));

        transcriptScroll = new ScrollView(owner);
        transcriptScroll.setFillViewport(true);
        transcript = label("你好，有什么想聊的？", 19, foreground);
        transcript.setTextIsSelectable(true);
        transcript.setPadding(dp(14), dp(12), dp(14), dp(12));
        transcript.setBackground(shape(panel));
        transcriptScroll.addView(transcript, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The transcript height is the screen height in dp minus a fixed 306, with a floor of 80.
        // Example: a 720 dp tall screen gives 414 dp, and a 350 dp tall screen gives 80 dp.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int availableDp = Math.round(metrics.heightPixels / metrics.density);
        root.addView(transcriptScroll, layout(MATCH_PARENT, dp(Math.max(80, availableDp - 306))));

        entry = new EditText(owner);
        entry.setTextColor(foreground);
        entry.setHintTextColor(muted);
        entry.setTextSize(17);
        entry.setHint("也可以输入问题");
        entry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        entry.setMaxLines(2);
        // Typed text is capped at 2000 characters, which matches the length check in submit.
        entry.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2000) });
        root.addView(entry, layout(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout actions = row();
        // A manual tap resets autoTurns, so continuous mode gets a fresh run of automatic
        // restarts.
        microphone = button("点按说话", v -> {
            autoTurns = 0;
            beginListening();
        });
        send = button("发送", v -> submit(entry.getText().toString()));
        Button stop = button("停止", v -> stopAll("已停止，点按说话可继续"));
        addEqual(actions, microphone);
        addEqual(actions, send);
        addEqual(actions, stop);
        root.addView(actions, layout(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout options = row();
        continuous = new CheckBox(owner);
        continuous.setText("连续对话");
        continuous.setTextColor(foreground);
        continuous.setMinHeight(dp(48));
        readAloud = new CheckBox(owner);
        readAloud.setText("朗读");
        readAloud.setTextColor(foreground);
        readAloud.setMinHeight(dp(48));
        readAloud.setChecked(preferences.getBoolean("ai_read_aloud", true));
        // The choice is saved at once, and unchecking it stops any answer being read.
        readAloud.setOnCheckedChangeListener((button, checked) -> {
            preferences.edit().putBoolean("ai_read_aloud", checked).apply();
            if (!checked) stopSpeech();
        });
        addEqual(options, continuous);
        addEqual(options, readAloud);
        LinearLayout tools = row();
        // The label reflects whether a valid token is stored when the dialog is built; pairing and
        // disconnecting update it later.
        connect = button(hasToken() ? "管理连接" : "连接助手", v -> showConnection());
        Button clear = button("新对话", v -> {
            // stopAll runs before the clear, bumping requestGeneration so an in-flight answer
            // cannot be appended to the new conversation.
            stopAll("新对话已开始");
            history.clear();
            transcript.setText("你好，有什么想聊的？");
        });
        addEqual(tools, connect);
        addEqual(tools, clear);
        root.addView(options, layout(MATCH_PARENT, WRAP_CONTENT));
        root.addView(tools, layout(MATCH_PARENT, WRAP_CONTENT));
        TextView warning = label("仅在本页说话时开麦。识别可能联网；暂不支持全局唤醒。", 12, muted);
        warning.setPadding(0, dp(8), 0, 0);
        root.addView(warning, layout(MATCH_PARENT, WRAP_CONTENT));

        Dialog dialog = new Dialog(owner);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The whole page sits in a ScrollView so every control stays reachable on short screens,
        // while the transcript scrolls on its own.
        ScrollView pageScroll = new ScrollView(owner);
        pageScroll.setFillViewport(true);
        pageScroll.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        dialog.setContentView(pageScroll);
        dialog.setCanceledOnTouchOutside(false);
        // TTS initialises asynchronously; ttsReady becomes true only later, in the init callback.
        initializeSpeech();
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // Width is at most 720 dp and 16 dp narrower than the screen; height is the screen
            // minus 24 dp. Example: 1080 px wide at density 2 gives min(1440, 1048) = 1048 px.
            window.setLayout(Math.min(dp(720), getResources().getDisplayMetrics().widthPixels - dp(16)),
                    getResources().getDisplayMetrics().heightPixels - dp(24));
            // The keyboard stays hidden at first so voice is the default input, and the window
            // resizes when the keyboard does appear.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
        // When a permission grant was deferred, it takes priority and the auto-start checks are
        // skipped on this resume.
        if (permissionPending) {
            permissionPending = false;
            if (hasMicrophonePermission()) ui.post(this::beginListening);
            return;
        }
        // Runs on the first resume only. Without a token or recognition it just shows a hint.
        // Without permission nothing happens, and a tap on the microphone will ask for it.
        if (autoStart) {
            autoStart = false;
            if (!hasToken()) {
                setState("首次使用，请先输入连接码");
            } else if (!recognitionAvailable()) {
                setState("车机未提供系统语音识别，可输入文字对话");
            } else if (hasMicrophonePermission()) {
                ui.post(this::beginListening);
            }
        }
    }

    @Override
    public void onPause() {
        // visible is cleared first so pending callbacks that check it stop, then stopAll cancels
        // listening, speech and any request, putting an unfinished question back in the entry
        // field.
        visible = false;
        stopAll("已暂停，点按说话可继续");
        super.onPause();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // release is idempotent, so it does not matter which of onDismiss and onDestroy comes
        // first.
        release();
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    private void initializeSpeech() {
        audio = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Negative focus changes are the loss kinds, including transient and duckable ones; any of
        // them stops the answer being read.
        focus = change -> {
            if (change < 0) ui.post(() -> {
                if (speaking) stopSpeech();
            });
        };
        try {
            // The application context keeps the engine from holding the activity. The init
            // callback can arrive after release, hence the check on closed and speech.
            speech = new TextToSpeech(getActivity().getApplicationContext(), status -> ui.post(() -> {
                if (closed || speech == null) return;
                try {
                    // Reading is enabled only when the engine started and setLanguage returned a
                    // non-negative result; negative results mean the language is missing or
                    // unsupported.
                    ttsReady = status == TextToSpeech.SUCCESS
                            && speech.setLanguage(Locale.SIMPLIFIED_CHINESE) >= 0;
                    speech.setSpeechRate(1f);
                    speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        public void onStart(String id) {}

                        public void onDone(String id) {
                            // Utterance progress arrives off the main thread, so it is posted
                            // before touching state.
                            ui.post(() -> spoken(id, true));
                        }

                        public void onError(String id) {
                            ui.post(() -> spoken(id, false));
                        }
                    });
                    if (!ttsReady) setState("中文朗读不可用，回答将显示为文字");
                } catch (RuntimeException ignored) {
                    ttsReady = false;
                }
            }));
        } catch (RuntimeException ignored) {
            ttsReady = false;
        }
    }

    /**
     * Any runtime exception from the platform check is treated as recognition being unavailable.
     */
    private boolean recognitionAvailable() {
        try {
            return getActivity() != null && SpeechRecognizer.isRecognitionAvailable(getActivity());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private boolean hasMicrophonePermission() {
        Activity owner = getActivity();
        if (owner == null) return false;
        // Before API 23 the permission is decided at install, so a plain check suffices; newer
        // versions go through Api23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return owner.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return Api23.granted(owner);
    }

    /**
     * Preconditions are checked in a fixed order: no token opens pairing, missing recognition
     * shows a hint, and missing permission asks for it on API 23+, with the answer coming back
     * through onRequestPermissionsResult.
     */
    private void beginListening() {
        if (closed || !visible || busy) return;
        if (!hasToken()) {
            showConnection();
            return;
        }
        if (!recognitionAvailable()) {
            setState("车机未提供系统语音识别，可输入文字对话");
            return;
        }
        if (!hasMicrophonePermission()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) Api23.request(this);
            else setState("麦克风权限未开启，可输入文字对话");
            return;
        }
        // Any previous session and speech are torn down first. cancelRecognition bumps
        // speechGeneration, so the value captured next belongs only to this session.
        cancelRecognition();
        stopSpeech();
        final int generation = ++speechGeneration;
        try {
            recognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());
            recognizer.setRecognitionListener(new RecognitionListener() {
                // Callbacks from an older recognizer, from after a pause, or from after this
                // session ended all fail this test. Each terminal callback cancels, which bumps
                // the generation, so later callbacks of the same session are ignored too.
                private boolean current() {
                    return !closed && visible && listening && generation == speechGeneration;
                }

                public void onReadyForSpeech(Bundle params) {
                    if (current()) setState("我在听，请说…");
                }

                public void onBeginningOfSpeech() {}

                public void onRmsChanged(float value) {}

                public void onBufferReceived(byte[] buffer) {}

                public void onEndOfSpeech() {
                    if (current()) setState("正在识别…");
                }

                public void onError(int error) {
                    if (!current()) return;
                    cancelRecognition();
                    // No-match and speech-timeout count as not heard, while every other error code
                    // is reported as recognition being unavailable.
                    setState(error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                            ? "没有听清，点按说话再试"
                            : "系统语音暂不可用，可输入文字对话");
                }

                public void onResults(Bundle results) {
                    if (!current()) return;
                    ArrayList<String> values = results == null ? null
                            : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    // Cancelling before acting ends the session, so the microphone is free and
                    // submit will not find listening still set.
                    cancelRecognition();
                    if (values == null || values.isEmpty() || values.get(0) == null
                            || values.get(0).trim().isEmpty()) {
                        setState("没有听清，点按说话再试");
                        return;
                    }
                    String text = values.get(0).trim();
                    // A bare stop phrase, optionally followed by punctuation or spaces, ends the
                    // conversation instead of being sent as a question.
                    if (text.matches("(停止|停止对话|结束对话|退出对话|再见)[，。！？,.!? ]*")) {
                        stopAll("对话已停止，点按说话可继续");
                        return;
                    }
                    // The wake phrase on its own gets a short spoken reply with continueAfter
                    // true, so listening restarts after it finishes, within the autoTurns limit.
                    if (text.matches("[小晓]爱同学[，。！？,.!? ]*")) {
                        setState("我在，请说你的问题");
                        say("我在，请说。", true);
                        return;
                    }
                    // A wake phrase at the start of a longer utterance is stripped, so only the
                    // question that follows is sent.
                    text = text.replaceFirst("^[小晓]爱同学[，。！？,.!? ]*", "");
                    // The recognised text is shown in the entry field; submit clears it once the
                    // request starts.
                    entry.setText(text);
                    submit(text);
                }

                public void onPartialResults(Bundle partialResults) {}

                public void onEvent(int eventType, Bundle params) {}
            });
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            // The offline-preference extra is passed by its raw key and only on API 23 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) intent.putExtra("android.speech.extra.PREFER_OFFLINE", true);
            // listening must be true before startListening, or current() would reject the first
            // callbacks.
            listening = true;
            microphone.setText("正在听…");
            setState("正在打开麦克风…");
            recognizer.startListening(intent);
            // Each session is capped at 15 s. The generation check keeps this timeout from
            // cancelling a later session.
            ui.postDelayed(() -> {
                if (listening && speechGeneration == generation) {
                    cancelRecognition();
                    setState("本轮已结束，点按说话可继续");
                }
            }, 15000);
        } catch (RuntimeException ignored) {
            cancelRecognition();
            setState("麦克风暂不可用，可输入文字对话");
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) super.onRequestPermissionsResult(code, permissions, grants);
        if (code != MIC_PERMISSION || closed) return;
        // A grant that arrives while hidden is remembered and handled in onResume, since the
        // system permission dialog can pause this one.
        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
            if (visible) beginListening();
            else permissionPending = true;
        } else setState("未开启麦克风权限，可继续使用文字对话");
    }

    /**
     * Serves both recognised and typed questions, and is ignored while a request is running or the
     * dialog is hidden or closed.
     */
    private void submit(String value) {
        if (closed || !visible || busy) return;
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) {
            setState("请先说话或输入问题");
            return;
        }
        // Recognised text is not bound by the entry filter, so the 2000-character limit is
        // enforced here as well.
        if (text.length() > 2000) {
            setState("问题较长，请缩短后发送");
            return;
        }
        if (!hasToken()) {
            showConnection();
            return;
        }
        cancelRecognition();
        stopSpeech();
        JSONArray messages = new JSONArray();
        // The window starts at the last 10 entries and moves forward by whole pairs. Example: 10
        // entries of 1500 characters each and a 100-character question: start 0 sums 15000, 2
        // gives 12000, 4 gives 9000 + 100, still over 9000, and 6 gives 6000 + 100, so 4 entries
        // are sent.
        try {
            // Skip the oldest exchanges until the request fits the character budget.
            int start = Math.max(0, history.size() - 10);
            while (start < history.size() && historyChars(start) + text.length() > 9000) start += 2;
            for (int i = start; i < history.size(); i++) {
                String[] item = history.get(i);
                // Each earlier message is truncated to 2000 characters, the same cap historyChars
                // counts with.
                String content = item[1].length() > 2000 ? item[1].substring(0, 2000) : item[1];
                messages.put(new JSONObject().put("role", item[0]).put("content", content));
            }
            messages.put(new JSONObject().put("role", "user").put("content", text));
        } catch (Exception ignored) {
            setState("对话暂未准备好，请重试");
            return;
        }
        // The token is read here so the worker gets a fixed value instead of touching preferences.
        final String token = preferences.getString("ai_device_token", "");
        final int generation = ++requestGeneration;
        // The client is captured so stopAll can close and replace the field without changing what
        // this request uses.
        final AiClient requestClient = client;
        busy = true;
        updateButtons();
        entry.setText("");
        pendingPrompt = text;
        // While waiting, the transcript shows the existing history plus the new question.
        showTranscript(text, null);
        setState("正在思考…");
        // The worker only makes the network call; every result is posted back to the main thread.
        worker.execute(() -> {
            AiClient.Failure error = null;
            String answer = null;
            try {
                answer = requestClient.chat(token, messages);
            } catch (AiClient.Failure failure) {
                error = failure;
            }
            final AiClient.Failure result = error;
            final String finalAnswer = answer;
            ui.post(() -> {
                // The result is dropped if the dialog closed or hid, or if stopAll or another
                // request bumped requestGeneration.
                if (closed || !visible || generation != requestGeneration) return;
                busy = false;
                updateButtons();
                pendingPrompt = "";
                if (result != null) {
                    // An HTTP 401 removes the stored token, so hasToken turns false and the next
                    // attempt opens pairing.
                    if (result.status == HttpURLConnection.HTTP_UNAUTHORIZED)
                        preferences.edit().remove("ai_device_token").apply();
                    // On failure the question goes back into the entry field for a retry, and the
                    // failure message is shown.
                    entry.setText(text);
                    setState(result.getMessage());
                    return;
                }
                // History changes only on success, one user/assistant pair at a time, trimmed from
                // the front two entries at a time down to 12.
                history.add(new String[] { "user", text });
                history.add(new String[] { "assistant", finalAnswer });
                while (history.size() > 12) {
                    history.remove(0);
                    history.remove(0);
                }
                // The question is now in history, so it is not passed again as the latest user
                // text.
                showTranscript(null, null);
                setState(ttsReady && readAloud.isChecked() ? "正在回答…" : "回答已显示，点按说话可继续");
                // The continuous checkbox decides whether listening resumes after the answer has
                // been read.
                say(finalAnswer, continuous.isChecked());
            });
        });
    }

    /**
     * Sums each entry's length, capped at 2000, from start to the end of history.
     */
    private int historyChars(int start) {
        int value = 0;
        for (int i = start; i < history.size(); i++) {
            value += Math.min(2000, history.get(i)[1].length());
        }
        return value;
    }

    /**
     * Rebuilds the whole transcript from history each time. The trim drops the trailing blank
     * lines, and the scroll is posted so it runs after the new text is laid out.
     */
    private void showTranscript(String latestUser, String pending) {
        StringBuilder text = new StringBuilder();
        for (String[] item : history) {
            text.append("user".equals(item[0]) ? "你\n" : "助手\n").append(item[1]).append("\n\n");
        }
        if (latestUser != null) text.append("你\n").append(latestUser).append("\n\n");
        transcript.setText(text.toString().trim());
        transcriptScroll.post(() -> {
            if (!closed) transcriptScroll.fullScroll(View.FOCUS_DOWN);
        });
    }

    private void say(String value, boolean continueAfter) {
        // Without reading, the answer stays as text only, and continuous mode does not resume
        // listening.
        if (closed || !visible || !ttsReady || !readAloud.isChecked()) {
            setState("回答已显示，点按说话可继续");
            return;
        }
        cancelRecognition();
        stopSpeech();
        try {
            // Transient duckable focus is requested; if it is refused, nothing is read and the
            // answer stays on screen.
            if (audio != null && audio.requestAudioFocus(focus, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                setState("当前音频被占用，回答已显示");
                return;
            }
            // The id comes from the incremented speechGeneration, for example "answer_7", which
            // also invalidates any pending resume delay or recognizer session.
            utterance = "answer_" + (++speechGeneration);
            resumeAfterSpeech = continueAfter;
            speaking = true;
            // Text longer than 3000 characters is cut to its first 3000 before speaking.
            String spoken = value.length() > 3000 ? value.substring(0, 3000) : value;
            // QUEUE_FLUSH drops anything still queued, and an ERROR return means the request was
            // rejected at once.
            if (speech.speak(spoken, TextToSpeech.QUEUE_FLUSH, null, utterance)
                    == TextToSpeech.ERROR) {
                stopSpeech();
                setState("朗读不可用，回答已显示");
            }
        } catch (RuntimeException ignored) {
            stopSpeech();
            setState("朗读不可用，回答已显示");
        }
    }

    /**
     * Handles only the current utterance. It clears the speaking state and releases focus before
     * deciding whether to listen again.
     */
    private void spoken(String id, boolean complete) {
        if (closed || !visible || !speaking || !utterance.equals(id)) return;
        boolean continueAfter = resumeAfterSpeech;
        speaking = false;
        resumeAfterSpeech = false;
        abandonFocus();
        setState(complete ? "点按说话可继续" : "朗读未完成，回答已显示");
        // Restarts happen only after a complete reading with continueAfter set and autoTurns below
        // 4. Starting from 0, four answers resume listening and the fifth pauses. The 350 ms delay
        // is skipped if speechGeneration changed meanwhile.
        if (complete && continueAfter && autoTurns < 4) {
            autoTurns++;
            int generation = speechGeneration;
            ui.postDelayed(() -> {
                if (!closed && visible && generation == speechGeneration && !busy) beginListening();
            }, 350);
        } else if (complete && continueAfter) {
            setState("连续对话已暂停，点按说话可继续");
        }
    }

    /**
     * stopAll runs first so no listening, speech or request runs while pairing, and any earlier
     * connection dialog is closed.
     */
    private void showConnection() {
        if (closed || !visible || busy) return;
        stopAll("输入连接码后可开始对话");
        if (connectDialog != null) connectDialog.dismiss();
        final EditText field = new EditText(getActivity());
        // Numeric password input hides the digits, and the filter limits entry to 12 characters.
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
        field.setHint("12 位连接码");
        connectDialog = new AlertDialog.Builder(getActivity())
                .setTitle("连接语音助手")
                .setMessage("输入你的专属连接码。问题与最近几轮对话将通过加密连接发送至配置的模型；语音识别由车机系统提供，可能联网。密钥不会保存到安装包。")
                .setView(field)
                .setPositiveButton("连接", null)
                .setNegativeButton("取消", null)
                .setNeutralButton("断开", (dialog, which) -> {
                    // Disconnecting removes the token and clears history; stopAll has already
                    // cancelled any request.
                    preferences.edit().remove("ai_device_token").apply();
                    history.clear();
                    transcript.setText("已断开连接");
                    connect.setText("连接助手");
                    setState("已清除本机连接信息");
                })
                .create();
        // The positive button gets its click listener after the dialog is shown, replacing the
        // default that would dismiss it, so an invalid code keeps the dialog open with an error.
        connectDialog.setOnShowListener(shown -> connectDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    final String code = field.getText().toString().trim();
                    // Exactly 12 ASCII digits are required.
                    if (!code.matches("[0-9]{12}")) {
                        field.setError("请输入 12 位连接码");
                        return;
                    }
                    // The client id is created once and reused for later pairings. A stored value
                    // that does not have the 36-character lowercase hex-and-dash shape is
                    // replaced.
                    String id = preferences.getString("ai_client_id", "");
                    if (!id.matches("[a-f0-9-]{36}")) {
                        id = UUID.randomUUID().toString();
                        // commit writes synchronously and returns false on failure, in which case
                        // pairing is not attempted.
                        if (!preferences.edit().putString("ai_client_id", id).commit()) {
                            field.setError("连接信息保存失败，请重试");
                            return;
                        }
                    }
                    final String deviceId = id;
                    connectDialog.dismiss();
                    // Pairing uses the same busy flag and request generation as chat, so stopAll
                    // or close discards its result.
                    busy = true;
                    updateButtons();
                    setState("正在连接…");
                    final int generation = ++requestGeneration;
                    final AiClient requestClient = client;
                    worker.execute(() -> {
                        String token = null;
                        String error = null;
                        try {
                            token = requestClient.pair(code, deviceId);
                        } catch (AiClient.Failure failure) {
                            error = failure.getMessage();
                        }
                        final String paired = token;
                        final String failed = error;
                        ui.post(() -> {
                            // Unlike chat, this does not check visible, but a pause runs stopAll,
                            // which bumps requestGeneration and drops the result anyway.
                            if (closed || generation != requestGeneration) return;
                            busy = false;
                            updateButtons();
                            if (paired != null) {
                                // The token is stored as returned. hasToken accepts only 64
                                // lowercase hex characters, so any other shape still counts as not
                                // connected.
                                preferences.edit().putString("ai_device_token", paired).apply();
                                connect.setText("管理连接");
                                setState("已连接，点按说话即可开始");
                            } else setState(failed);
                        });
                    });
                }));
        connectDialog.show();
    }

    /**
     * The labels reflect the state when the menu opens, and the click handler depends on their
     * order.
     */
    private void showOptions() {
        if (closed || !visible) return;
        stopAll("对话已暂停，可调整选项");
        if (optionsDialog != null) optionsDialog.dismiss();
        String[] items = new String[] {
                hasToken() ? "管理连接" : "连接助手",
                "连续对话 · " + (continuous.isChecked() ? "已开启" : "已关闭"),
                "朗读回答 · " + (readAloud.isChecked() ? "已开启" : "已关闭"),
                "开始新对话"
        };
        optionsDialog = new AlertDialog.Builder(getActivity())
                .setTitle("对话选项")
                .setItems(items, (dialog, which) -> {
                    // Indexes follow the items array: 0 connection, 1 continuous mode, 2 reading
                    // aloud, anything else a new conversation.
                    if (which == 0) showConnection();
                    else if (which == 1) {
                        continuous.setChecked(!continuous.isChecked());
                        // Toggling either way resets autoTurns.
                        autoTurns = 0;
                        setState(continuous.isChecked()
                                ? "连续对话已开启；静音、错误或五轮后暂停"
                                : "连续对话已关闭");
                    } else if (which == 2) {
                        readAloud.setChecked(!readAloud.isChecked());
                        setState(readAloud.isChecked() ? "朗读已开启" : "朗读已关闭");
                    } else {
                        stopAll("新对话已开始");
                        history.clear();
                        transcript.setText("你好，有什么想聊的？");
                    }
                })
                .setNegativeButton("关闭", null)
                .create();
        optionsDialog.show();
    }

    /**
     * False before onCreateDialog sets preferences, and also for a missing, empty or malformed
     * token; only 64 lowercase hex characters pass.
     */
    private boolean hasToken() {
        return preferences != null && preferences.getString("ai_device_token", "")
                .matches("[a-f0-9]{64}");
    }

    private void cancelRecognition() {
        // Bumping the generation first makes any callback still queued for the old session fail
        // its check.
        ++speechGeneration;
        listening = false;
        // The field is cleared before cancel and destroy, so nothing else can reach the recognizer
        // being torn down; failures there are ignored.
        SpeechRecognizer old = recognizer;
        recognizer = null;
        if (old != null) {
            try { old.cancel(); } catch (RuntimeException ignored) {}
            try { old.destroy(); } catch (RuntimeException ignored) {}
        }
        if (microphone != null) microphone.setText("点按说话");
    }

    private void abandonFocus() {
        try {
            if (audio != null && focus != null) audio.abandonAudioFocus(focus);
        } catch (RuntimeException ignored) {}
    }

    /**
     * The flags and utterance id are cleared before stopping, so an onDone or onError for the
     * stopped utterance fails the id match in spoken.
     */
    private void stopSpeech() {
        speaking = false;
        resumeAfterSpeech = false;
        utterance = "";
        try { if (speech != null) speech.stop(); } catch (RuntimeException ignored) {}
        abandonFocus();
    }

    /**
     * Cancels everything in flight. The current client is closed and replaced, and the
     * requestGeneration bump makes the pending result's callback return early.
     */
    private void stopAll(String message) {
        cancelRecognition();
        stopSpeech();
        if (!pendingPrompt.isEmpty() && entry != null) entry.setText(pendingPrompt);
        pendingPrompt = "";
        ++requestGeneration;
        busy = false;
        client.close();
        client = new AiClient();
        updateButtons();
        setState(message);
    }

    /**
     * While busy, sending, listening and pairing are all disabled.
     */
    private void updateButtons() {
        if (send != null) send.setEnabled(!busy);
        if (microphone != null) microphone.setEnabled(!busy);
        if (connect != null) connect.setEnabled(!busy);
    }

    /**
     * Ignored before the views exist, after close, and for a null message such as a failure
     * without one.
     */
    private void setState(String value) {
        if (state != null && !closed && value != null) state.setText(value);
    }

    /**
     * closed is set first so every later callback returns early. The worker is interrupted, queued
     * posts including the listen timeout are removed, open dialogs are closed and the TTS engine
     * is shut down.
     */
    private void release() {
        if (closed) return;
        closed = true;
        visible = false;
        ++requestGeneration;
        cancelRecognition();
        stopSpeech();
        client.close();
        worker.shutdownNow();
        ui.removeCallbacksAndMessages(null);
        if (connectDialog != null) connectDialog.dismiss();
        connectDialog = null;
        if (optionsDialog != null) optionsDialog.dismiss();
        optionsDialog = null;
        try { if (speech != null) speech.shutdown(); } catch (RuntimeException ignored) {}
        speech = null;
        history.clear();
    }

    private Button button(String value, View.OnClickListener listener) {
        Button button = new Button(getActivity());
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTextColor(foreground);
        button.setMinHeight(dp(48));
        button.setPadding(dp(4), dp(7), dp(4), dp(7));
        button.setBackground(shape(panel));
        button.setOnClickListener(listener);
        return button;
    }

    private TextView label(String value, int size, int color) {
        TextView view = new TextView(getActivity());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        return view;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private LinearLayout.LayoutParams layout(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    /**
     * Siblings share the row width equally, with a 6 dp gap before every child except the first.
     */
    private void addEqual(LinearLayout parent, View view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        if (parent.getChildCount() > 0) params.leftMargin = dp(6);
        params.topMargin = dp(6);
        parent.addView(view, params);
    }

    private GradientDrawable shape(int fill) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(fill);
        value.setCornerRadius(dp(12));
        return value;
    }

    /**
     * Converts dp to pixels with rounding; for example 48 dp at density 2 gives 96 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Keeps the API 23 permission calls in their own class so older versions never reach them;
     * every caller checks the SDK level first.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static final class Api23 {
        static boolean granted(Activity activity) {
            return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
        }

        static void request(AiAssistant dialog) {
            dialog.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, MIC_PERMISSION);
        }
    }
}
