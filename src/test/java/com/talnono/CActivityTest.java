/*
 * Runs CActivity end to end under Robolectric against one MockWebServer that answers both the
 * config request and the statistics reports. setUp aims the app at that server in two ways: the
 * talnono.server property for the config address and the JVM proxy properties for the statistics
 * host. Each test launches with a chosen config and waits for a known number of requests. It then
 * idles the main looper and checks views, dialogs, toasts, the recorded POST bodies and the next
 * started activity. Helpers read the request count before acting, so settle knows when the answers
 * are in.
 */
package com.talnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.iapp.app.logoActivity;
import com.iapp.qwertyuiopasdfghjklz.R;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// com.talnono is instrumented so that CActivity's clock is Robolectric's.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talnono")
public class CActivityTest {

    /**
     * Single quotes parse because Gson reads leniently. String values are bare words, so config()
     * can swap them with a regex.
     */
    private static final String CONFIG = "{'data':{'close':0,'open':1,'sharecount':2,'isalert':'0','isalertcancel':'0',"
            + "'alertcontent':'hello','groupQQ':'111','csQQ':'222','sharecontent':'share me','homeurl':'h',"
            + "'notice':'n','adimages':'i','adurl':'a'}}";
    /**
     * The request line of a statistics POST sent through the proxy, which names the full URL
     * rather than a bare path.
     */
    private static final String STATISTICS = "POST http://stats.example/index.php/appapi/statistics/action HTTP/1.1";
    private static final String NO_QQ = "没有安装QQ，请先去安装QQ!";

    private final MockWebServer server = new MockWebServer();
    /**
     * Copy-on-write because the dispatcher adds from server threads while the test thread reads.
     * Each entry is a request body, prefixed "config " for /appconfig and "? " for a request that
     * is neither kind.
     */
    private final List<String> posts = new CopyOnWriteArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by launch just before the activity starts, and returned by the dispatcher for every
     * /appconfig request.
     */
    private MockResponse configAnswer;
    /**
     * A test may replace this before launching, for example with a 500 to show that a failed
     * report changes nothing.
     */
    private MockResponse statisticsAnswer = new MockResponse().setBody("ok");

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Config is recognised by path. Statistics are recognised by the whole request
                // line, which also fixes the method and host.
                boolean config = request.getPath().equals("/appconfig");
                // The body is read here, on the server thread, because the dispatcher is the only
                // place that sees it.
                posts.add((config ? "config " : request.getRequestLine().equals(STATISTICS) ? "" : "? ")
                        + request.getBody().readUtf8());
                return config ? configAnswer : statisticsAnswer;
            }
        });
        server.start();
        // AuthCode.Decode returns this property, so the activity's config address becomes this
        // server.
        System.setProperty("talnono.server", "http://127.0.0.1:" + server.getPort());
        // Statistics go to another host; OkHttp's default proxy selector honours these properties
        // and routes those requests here.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // "dev1" is the device= value that report() expects.
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    // CONFIG with the given fields set to the given values.
    private static String config(String... fieldsAndValues) {
        String config = CONFIG;
        // Arguments are key/value pairs; an odd count runs past the end of the array. For example,
        // config("close", "1") turns 'close':0 into 'close':'1'. An empty value still matches
        // because quotes and word characters are optional, and only the first occurrence of the
        // key is replaced.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            config = config.replaceFirst("'" + fieldsAndValues[i] + "':'?\\w*'?", "'" + fieldsAndValues[i] + "':'" + fieldsAndValues[i + 1] + "'");
        }
        return config;
    }

    private static String report(String action) {
        // The body of one statistics POST, using the device id set in setUp.
        return "action=" + action + "&device=dev1&bundle=com.iapp.qwertyuiopasdfghjklz&subbundle=qqshare";
    }

    private ActivityController<CActivity> launch(MockResponse answer) throws InterruptedException {
        configAnswer = answer;
        // Plus 2 for the config request and the app_open report that every launch sends.
        int until = server.getRequestCount() + 2;
        ActivityController<CActivity> controller = Robolectric.buildActivity(CActivity.class).setup();
        settle(until);
        return controller;
    }

    private CActivity start(String config) throws InterruptedException {
        return launch(new MockResponse().setBody(config)).get();
    }

    // Waits until the servers have had that many requests, then lets the main thread handle the answers.
    private void settle(int until) throws InterruptedException {
        // Waits up to 250 × 20 ms = 5 s for the requests to arrive. Then ten rounds of a 30 ms
        // sleep plus idle let the main thread handle the answers posted back to it.
        for (int i = 0; i < 250 && server.getRequestCount() < until; i++) {
            Thread.sleep(20);
        }
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void click(CActivity activity, int id, int requests) throws InterruptedException {
        // requests is how many reports the click should send; it is 0 when the click only opens a
        // dialog.
        int until = server.getRequestCount() + requests;
        activity.findViewById(id).performClick();
        settle(until);
    }

    private void installQQ() {
        PackageInfo qq = new PackageInfo();
        // With this package present, the activity finds QQ installed and opens cards or shares
        // instead of showing NO_QQ.
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(app.getPackageManager()).installPackage(qq);
    }

    private Intent nextActivity() {
        // Takes the intent off the queue, so a second call returns the next one or null.
        return shadowOf(app).getNextStartedActivity();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void clickDialog(int which) {
        dialog().getButton(which).performClick();
        // Idling after the click handles the dismissal and any activity start before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String card(String uin, String type) {
        // The expected data URI of a card intent; uin is groupQQ or csQQ from the config.
        return "mqqapi://card/show_pslcard?src_type=internal&version=1&uin=" + uin + "&card_type=" + type + "&source=qrcode";
    }

    private Intent assertOpensLogo() {
        Intent next = nextActivity();
        assertEquals(logoActivity.class.getName(), next.getComponent().getClassName());
        // NEW_TASK with CLEAR_TASK makes logoActivity replace the whole task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        return next;
    }

    private static CharSequence count(CActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_cshare_share_count)).getText();
    }

    @Test
    public void launchPostsConfigRequestAndReportsAppOpen() throws Exception {
        start(CONFIG);
        // Sorted because the two requests can arrive in either order; "action=" sorts before
        // "config".
        assertEquals(List.of(report("app_open"), "config sbundle=qqshare&bundle=com.iapp.qwertyuiopasdfghjklz"),
                posts.stream().sorted().toList());
    }

    @Test
    public void failedOrNonConfigAnswerGoesOnToLogo() throws Exception {
        // A 404 is an unsuccessful answer and the HTML body fails to parse as JSON; both take the
        // failure path to logoActivity.
        launch(new MockResponse().setResponseCode(404));
        assertOpensLogo();
        start("<html>down</html>");
        assertOpensLogo();
    }

    @Test
    public void closedAppStaysEmpty() throws Exception {
        // close 1 wins over isalert 1: the main layout is hidden, no dialog shows and nothing else
        // starts.
        CActivity activity = start(config("close", "1", "isalert", "1"));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_cshare_main_base).getVisibility());
        assertNull(nextActivity());
        assertNull(dialog());
    }

    @Test
    public void gateOffGoesOnToLogo() throws Exception {
        start(config("open", "0"));
        assertOpensLogo();
    }

    // Also: no notice unless isalert is "1", and a failed statistics answer changes nothing.
    @Test
    public void gateScreenShowsButtonsAndColouredCount() throws Exception {
        statisticsAnswer = new MockResponse().setResponseCode(500);
        // isalert "2" is neither "0" nor "1", which shows that only "1" brings up the notice.
        CActivity activity = start(config("isalert", "2"));
        for (int id : new int[] {R.id.bt_cshare_contact, R.id.bt_cshare_join, R.id.bt_cshare_share, R.id.tx_cshare_share_note}) {
            assertTrue(activity.findViewById(id).isShown());
            assertTrue(((TextView) activity.findViewById(id)).getText().length() > 0);
        }
        Spanned count = (Spanned) count(activity);
        // The count is the stored shares, 0, out of sharecount, 2. The coloured span covers "
        // 0/2", including its leading space.
        assertEquals("您已经分享 0/2次", count.toString());
        ForegroundColorSpan span = count.getSpans(0, count.length(), ForegroundColorSpan.class)[0];
        assertEquals(Color.parseColor("#FFB265"), span.getForegroundColor());
        assertEquals(" 0/2", count.subSequence(count.getSpanStart(span), count.getSpanEnd(span)).toString());
        assertNull(dialog());
        assertNull(nextActivity());
    }

    @Test
    public void noticeOpensQQCardsAndCancelsWhenAllowed() throws Exception {
        installQQ();
        // isalertcancel "1" adds the neutral button, yet the dialog still cannot be cancelled with
        // Back or by touching outside it.
        start(config("isalert", "1", "isalertcancel", "1"));
        assertEquals("温馨提示", shadowOf(dialog()).getTitle());
        assertEquals("hello", shadowOf(dialog()).getMessage());
        assertFalse(shadowOf(dialog()).isCancelable());
        assertEquals("添加QQ群", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertEquals("联系作者", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("取消", dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        clickDialog(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(dialog().isShowing());
        assertNull(nextActivity());
        start(config("isalert", "1"));
        // Without isalertcancel "1", the neutral button exists but is GONE.
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(card("111", "group"), nextActivity().getDataString());
        start(config("isalert", "1"));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(card("222", "person"), nextActivity().getDataString());
    }

    // Also: QQ missing, and an empty group number.
    @Test
    public void joinGroupReportsAndOpensGroupCard() throws Exception {
        CActivity activity = start(CONFIG);
        // One request per click, the app_contact_group report, which is sent even with QQ missing.
        // It lands at index 2 because the launch's two requests fill 0 and 1.
        click(activity, R.id.bt_cshare_join, 1);
        assertEquals(NO_QQ, ShadowToast.getTextOfLatestToast());
        assertEquals(report("app_contact_group"), posts.get(2));
        installQQ();
        click(activity, R.id.bt_cshare_join, 1);
        assertEquals(card("111", "group"), nextActivity().getDataString());
        // An empty groupQQ still sends the report, but a "feature not open" toast shows instead of
        // the card.
        click(start(config("groupQQ", "")), R.id.bt_cshare_join, 1);
        assertEquals("功能未开放", ShadowToast.getTextOfLatestToast());
        assertNull(nextActivity());
    }

    @Test
    public void contactAuthorReportsAndOpensProfileCard() throws Exception {
        installQQ();
        click(start(CONFIG), R.id.bt_cshare_contact, 1);
        assertEquals(report("app_contact_author"), posts.get(2));
        assertEquals(card("222", "person"), nextActivity().getDataString());
    }

    // Also: QQ missing.
    @Test
    public void shareBeforeEnoughOpensChooserForQQ() throws Exception {
        CActivity activity = start(CONFIG);
        // With 0 of 2 shares done the click sends nothing and shows a dialog whose positive button
        // goes on to share.
        click(activity, R.id.bt_cshare_share, 0);
        assertEquals("在使用之前请通过QQ分享到2个200人以上的QQ群。\n你现在已经分享了：0个QQ群，赶快去分享吧！",
                shadowOf(dialog()).getMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(NO_QQ, ShadowToast.getTextOfLatestToast());
        assertNull(nextActivity());
        installQQ();
        click(activity, R.id.bt_cshare_share, 0);
        assertEquals("去分享", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Intent chooser = nextActivity();
        assertEquals("选择分享途径", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps a plain-text SEND intent aimed at QQ's package and carrying
        // sharecontent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " text/plain share me com.tencent.mobileqq", share.getAction() + " "
                + share.getType() + " " + share.getStringExtra(Intent.EXTRA_TEXT) + " " + share.getComponent().getPackageName());
    }

    /**
     * idleFor moves Robolectric's clock while the activity is paused. On resume, CActivity judges
     * the share by that time away and sends one app_share report if the share counts.
     */
    private void shareAndComeBack(ActivityController<CActivity> controller, int seconds, int requests) throws InterruptedException {
        click(controller.get(), R.id.bt_cshare_share, 0);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        int until = server.getRequestCount() + requests;
        controller.resume();
        settle(until);
    }

    // Back after 4 s counts, kept after a restart; back sooner, or a plain resume, counts nothing.
    @Test
    public void shareCountedOnlyAfterFourSeconds() throws Exception {
        installQQ();
        ActivityController<CActivity> controller = launch(new MockResponse().setBody(CONFIG));
        // 3 s away is too short: a toast and no report, so the count stays 0/2.
        shareAndComeBack(controller, 3, 0);
        assertEquals("分享无效！请分享到200人以上QQ群!", ShadowToast.getTextOfLatestToast());
        assertEquals("您已经分享 0/2次", count(controller.get()).toString());
        // 4 s away counts, and the app_share report follows the launch's two requests.
        shareAndComeBack(controller, 4, 1);
        assertEquals(report("app_share"), posts.get(2));
        // A resume with no share click first leaves the count where it was.
        controller.pause().resume();
        assertEquals("您已经分享 1/2次", count(controller.get()).toString());
        // The count is kept in the activity's own preferences under ShareCount, so a freshly
        // launched instance still shows 1/2.
        assertEquals(1, controller.get().getPreferences(Context.MODE_PRIVATE).getInt("ShareCount", 0));
        controller.pause().stop().destroy();
        assertEquals("您已经分享 1/2次", count(start(CONFIG)).toString());
    }

    @Test
    public void enoughSharesEnterWithConfigExtras() throws Exception {
        // sharecount 0 means 0 of 0 is already enough, so the share click goes straight to
        // logoActivity.
        click(start(config("sharecount", "0")), R.id.bt_cshare_share, 0);
        Intent next = assertOpensLogo();
        // Extra names and expected values in pairs. GroupQQ and group both carry groupQQ; author
        // carries csQQ; the rest map homeurl, notice, adimages and adurl.
        String[] extras = {"GroupQQ", "111", "WebURL", "h", "Notice", "n", "imageURL", "i", "clickURL", "a", "group", "111", "author", "222"};
        for (int i = 0; i < extras.length; i += 2) {
            assertEquals(extras[i + 1], next.getStringExtra(extras[i]));
        }
    }
}
