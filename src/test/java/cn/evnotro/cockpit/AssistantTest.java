/*
 * Drives the assistant dialog through its own views under Robolectric and checks what the user
 * would see or hear: the state line, the transcript, the spoken text and the stored
 * ai_device_token preference. Pairing goes through AiClient with the first non-comment line of
 * stubs/codes.txt, and the token it returns is committed before the dialog opens, so tests that
 * call paired() start already connected. open() returns the dialog's decor view, and ask,
 * transcript and waitForState all search inside that root. Spoken turns are driven through the
 * shadow SpeechRecognizer and TextToSpeech, with results injected by hand.
 */
package cn.evnotro.cockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The voice assistant, opened from the home page, against the stand-in service stubs/run starts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class AssistantTest {
    /** Opens the assistant with the home page's voice button and returns its window. */
    private View open() {
        MainActivity activity = Ui.launch(null).get();
        // The voice button is matched by its content description 语音对话, not by visible text, and
        // clicked.
        Ui.first(activity.getWindow().getDecorView(), View.class,
                view -> "语音对话".contentEquals(String.valueOf(view.getContentDescription()))).performClick();
        Ui.idle();
        // The dialog is looked up by the fragment tag voice_assistant; if no fragment has that
        // tag, getDialog fails here with a NullPointerException rather than in a later assertion.
        DialogFragment assistant = (DialogFragment) activity.getFragmentManager().findFragmentByTag("voice_assistant");
        return assistant.getDialog().getWindow().getDecorView();
    }

    /**
     * The predicate accepts every view, so the result depends only on the type and the search
     * order.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        return Ui.first(view, type, found -> true);
    }

    /**
     * Lines starting with # are skipped and the first other line is returned trimmed. The path is
     * relative to the working directory of the test run. A file with only comment lines fails the
     * test with an AssertionError.
     */
    private static String code() throws Exception {
        for (String line : Files.readAllLines(Paths.get("stubs/codes.txt"))) {
            if (!line.startsWith("#")) return line.trim();
        }
        throw new AssertionError("no connection code");
    }

    /** Pairs through AiClient as the connection dialog does, and stores the token. */
    private static void paired() throws Exception {
        // A fresh random UUID serves as the device id on each call; commit is synchronous, so the
        // token is stored before open() builds the dialog.
        Ui.prefs().edit().putString("ai_device_token",
                new AiClient().pair(code(), UUID.randomUUID().toString())).commit();
    }

    private static String transcript(View window) {
        // The transcript is the first child of the third child of the page inside the dialog's
        // ScrollView, so reordering that layout breaks every transcript assertion.
        ViewGroup page = (ViewGroup) first(window, android.widget.ScrollView.class).getChildAt(0);
        return ((TextView) ((ViewGroup) page.getChildAt(2)).getChildAt(0)).getText().toString();
    }

    private static void ask(View window, String question) {
        first(window, EditText.class).setText(question);
        Ui.click(window, "发送");
    }

    private static void waitForState(View window, String state) {
        Ui.waitFor(() -> Ui.find(window, state) != null);
    }

    @Test
    public void connectsWithATwelveDigitCodeAndDisconnects() throws Exception {
        View window = open();
        assertNotNull(Ui.find(window, "首次使用，请先输入连接码"));
        Ui.click(window, "连接助手");
        AlertDialog connect = Ui.waitForDialog("连接语音助手");
        EditText field = first(connect.getWindow().getDecorView(), EditText.class);
        // A five-digit code is refused at the field itself, which gets an error instead of
        // connecting.
        field.setText("12345");
        connect.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("请输入 12 位连接码", String.valueOf(field.getError()));

        // Twelve digits pass the length check, but this code is refused, so the
        // invalid-authorisation state shows and no token is kept.
        field.setText("999999999999");
        connect.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForState(window, "连接码或设备授权无效，请重新连接");
        assertFalse(Ui.prefs().contains("ai_device_token"));

        Ui.click(window, "连接助手");
        connect = Ui.waitForDialog("连接语音助手");
        // The code from stubs/codes.txt pairs, and the stored token must be exactly 64 lowercase
        // hex characters.
        first(connect.getWindow().getDecorView(), EditText.class).setText(code());
        connect.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForState(window, "已连接，点按说话即可开始");
        assertTrue(Ui.prefs().getString("ai_device_token", "").matches("[a-f0-9]{64}"));
        assertNotNull(Ui.find(window, "管理连接"));

        Ui.click(window, "管理连接");
        // In the management dialog the neutral button disconnects, which removes the token and
        // brings the 连接助手 button back.
        Ui.waitForDialog("连接语音助手").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Ui.idle();
        assertFalse(Ui.prefs().contains("ai_device_token"));
        assertNotNull(Ui.find(window, "连接助手"));
    }

    @Test
    public void typedQuestionIsAnsweredAndARefusedTokenIsDropped() throws Exception {
        paired();
        View window = open();
        // With an empty input, sending only shows the prompt to speak or type first.
        Ui.click(window, "发送");
        assertNotNull(Ui.find(window, "请先说话或输入问题"));

        ask(window, "附近哪里能充电？");
        // The reply is awaited by its 助手 heading. The first question reports round 1 with 0
        // earlier rounds, so no history is sent yet.
        Ui.waitFor(() -> transcript(window).contains("助手\n"));
        assertEquals("你\n附近哪里能充电？\n\n助手\n关于「附近哪里能充电？」：这是第 1 轮，随问题附带了之前的 0 轮对话。",
                transcript(window));

        // A token of 64 'a' characters has the right shape but is refused. The stored token must
        // then be dropped, and the unsent question left in the input so it can be sent again.
        Ui.prefs().edit().putString("ai_device_token", new String(new char[64]).replace('\0', 'a')).commit();
        ask(window, "还有吗？");
        waitForState(window, "连接码或设备授权无效，请重新连接");
        assertFalse(Ui.prefs().contains("ai_device_token"));
        assertEquals("还有吗？", first(window, EditText.class).getText().toString());
    }

    @Test
    public void spokenQuestionsAreAnsweredAloudAndListeningResumes() throws Exception {
        paired();
        // A recognition service is registered and RECORD_AUDIO is granted, so speech recognition
        // is available to the dialog. Simplified Chinese is made available for TextToSpeech.
        ComponentName recognition = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
        shadowOf(Ui.app().getPackageManager()).addServiceIfNotPresent(recognition);
        shadowOf(Ui.app().getPackageManager()).addIntentFilterForService(recognition,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        shadowOf(Ui.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        View window = open();
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // TextToSpeech setup is completed by calling the captured init listener with SUCCESS
        // before any result arrives.
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Ui.idle();

        // Listening starts on its own once connected; a stop phrase ends the turn.
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull(first);
        shadowOf(first).triggerOnResults(heard("停止对话。"));
        assertNotNull(Ui.find(window, "对话已停止，点按说话可继续"));

        // The wake phrase alone is answered, then listening resumes.
        Ui.click(window, "连续对话");
        // Continuous conversation is switched on here so that listening restarts after each reply.
        assertTrue(first(window, CheckBox.class).isChecked());
        Ui.click(window, "点按说话");
        SpeechRecognizer tapped = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(tapped).triggerOnResults(heard("小爱同学"));
        assertEquals("我在，请说。", shadowOf(speech).getLastSpokenText());
        // After the spoken wake-phrase reply, a new recognizer must appear.
        SpeechRecognizer resumed = listenAgain(tapped);

        // A question after the wake phrase is sent, its answer read aloud, then listening resumes.
        shadowOf(resumed).triggerOnResults(heard("小爱同学，今天限行吗"));
        // The answer quotes only 今天限行吗, so the wake phrase and the comma after it are stripped
        // before the question is sent.
        Ui.waitFor(() -> shadowOf(speech).getLastSpokenText().startsWith("关于"));
        assertEquals("关于「今天限行吗」：这是第 1 轮，随问题附带了之前的 0 轮对话。", shadowOf(speech).getLastSpokenText());
        listenAgain(resumed);
        assertNotNull(Ui.find(window, "正在听…"));
    }

    /**
     * Pending work runs, then the main looper advances 400 ms so that a delayed restart can fire.
     * The newest recognizer must differ from the previous one, so each resume creates a new
     * SpeechRecognizer.
     */
    private static SpeechRecognizer listenAgain(SpeechRecognizer previous) {
        Ui.idle();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        SpeechRecognizer next = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotEquals(previous, next);
        return next;
    }

    /**
     * Builds a results Bundle holding a single candidate under RESULTS_RECOGNITION, in the form
     * onResults receives.
     */
    private static Bundle heard(String text) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return results;
    }

    @Test
    public void optionsToggleAndClearAndStopReturnsTheQuestion() throws Exception {
        paired();
        View window = open();
        ask(window, "讲个笑话");
        Ui.waitFor(() -> transcript(window).contains("助手\n"));

        Ui.click(window, "选项");
        // Options are chosen by list position: item 1 turns on continuous conversation, item 2
        // turns reading aloud off, and item 3 clears the transcript back to the greeting.
        // Reordering the menu breaks these steps.
        shadowOf(Ui.waitForDialog("对话选项")).clickOnItem(1);
        assertTrue(first(window, CheckBox.class).isChecked());
        assertNotNull(Ui.find(window, "连续对话已开启；静音、错误或五轮后暂停"));
        Ui.click(window, "选项");
        shadowOf(Ui.waitForDialog("对话选项")).clickOnItem(2);
        assertFalse(Ui.prefs().getBoolean("ai_read_aloud", true));
        Ui.click(window, "选项");
        shadowOf(Ui.waitForDialog("对话选项")).clickOnItem(3);
        assertEquals("你好，有什么想聊的？", transcript(window));

        first(window, EditText.class).setText("再讲一个");
        // 停止 is pressed right after sending. The question returns to the input, and after 300 ms
        // of real time plus idling only the question stands in the transcript, with no reply.
        Ui.find(window, "发送").performClick();
        Ui.click(window, "停止");
        assertEquals("再讲一个", first(window, EditText.class).getText().toString());
        assertNotNull(Ui.find(window, "已停止，点按说话可继续"));
        Thread.sleep(300);
        Ui.idle();
        assertEquals("你\n再讲一个", transcript(window));
    }

    @Test
    public void clientChecksItsInputsBeforeAnyCall() {
        // Each case is a code, a device id and the expected message: a short code, then a
        // valid-length code with the device id 'device'. Both fail with status 0.
        String[][] cases = {{"12345", UUID.randomUUID().toString(), "请输入 12 位连接码"},
                {"123456789012", "device", "连接信息未准备好"}};
        for (String[] item : cases) {
            try {
                new AiClient().pair(item[0], item[1]);
                fail();
            } catch (AiClient.Failure failure) {
                assertEquals(0, failure.status);
                assertEquals(item[2], failure.getMessage());
            }
        }
        try {
            // A chat with the token 'token' fails with status 401.
            new AiClient().chat("token", new JSONArray());
            fail();
        } catch (AiClient.Failure failure) {
            assertEquals(401, failure.status);
        }
    }

    @Test
    public void historyIsTrimmedToTheBudgetInWholeExchanges() throws Exception {
        paired();
        View window = open();
        for (char c : "甲乙丙".toCharArray()) {
            // Each question is 2000 copies of one character, and each reply is awaited before the
            // next question is sent.
            String question = new String(new char[2000]).replace('\0', c);
            ask(window, question);
            Ui.waitFor(() -> transcript(window).endsWith("轮对话。"));
        }
        // Three exchanges of 2000 + 2000 characters went before; the last one fits the budget alone.
        assertTrue(transcript(window).endsWith("这是第 2 轮，随问题附带了之前的 1 轮对话。"));
        // The short question carries two earlier exchanges where the long third question had room
        // for only one, so the budget counts the current question too. The round number counts the
        // exchanges actually sent plus one, not every turn asked so far.
        ask(window, "短问题");
        Ui.waitFor(() -> transcript(window).endsWith("轮对话。") && transcript(window).contains("短问题」"));
        assertTrue(transcript(window).endsWith("这是第 3 轮，随问题附带了之前的 2 轮对话。"));
    }
}
