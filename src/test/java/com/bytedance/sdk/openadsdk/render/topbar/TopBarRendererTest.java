/*
 * Robolectric tests for TopBarRenderer that attach bars to a FrameLayout in a real activity and
 * drive the main looper by hand, so posted renders run only when a test idles or runs a task. Each
 * test records attach callbacks, result codes and forwarded taps in lists and compares them with
 * an expected sequence. They cover attaching the rendered template, how state and calls set each
 * component's text and visibility, reuse of prerender sessions, and the timeout rules with and
 * without playable mode.
 */
package com.bytedance.sdk.openadsdk.render.topbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.core.dynamic.listener.RenderListener;
import com.bytedance.sdk.openadsdk.core.dynamic.render.DynamicTopBarRenderer;
import com.bytedance.sdk.openadsdk.core.model.AdInteractionInfo;
import com.bytedance.sdk.openadsdk.core.model.AdSlotModel;
import com.bytedance.sdk.openadsdk.render.state.TopBarState;
import com.bytedance.sdk.openadsdk.render.topbar.prerender.TopBarPrerenderSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopBarRendererTest {

    /**
     * Six components, four of them tappable; data names only Skip, so every other component shows
     * its type as its text until an update changes it.
     */
    private static final String AD = "{\"topbar_tpl_info\":{\"template\":{\"components\":["
            + "{\"type\":\"CountdownText\"},{\"type\":\"Skip\",\"event\":\"skip\"},"
            + "{\"type\":\"Close\",\"event\":\"close\"},{\"type\":\"SoundView\",\"event\":\"mute\"},"
            + "{\"type\":\"NextAd\",\"event\":\"next_ad\"},{\"type\":\"IndicatorView\"}]},"
            + "\"data\":{\"Skip\":\"Skip\"}}}";

    private Activity activity;

    private FrameLayout container;

    private final List<String> attachEvents = new ArrayList<String>();

    private final List<Integer> results = new ArrayList<Integer>();

    private final List<String> events = new ArrayList<String>();

    private final RenderListener attachListener = new RenderListener() {
        @Override
        public void onRenderSuccess(View view) {
            // Records "success" only if the reported view is already the container's first child,
            // which checks that the bar is attached before the callback fires.
            attachEvents.add(view == container.getChildAt(0) ? "success" : "success elsewhere");
        }

        @Override
        public void onRenderFail(int code, String msg) {
            attachEvents.add("fail " + code);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        // Drains tasks queued by activity setup, so the next task a test runs is one it queued
        // itself.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void runOneTaskLate() {
        // Moves the fake clock 2000 ms ahead, more than the 1000 ms given as timeout to every
        // renderer and session here, then runs one queued main-thread task so that a posted build
        // sees itself late.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 2000);
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    private static AdSlotModel ad(String json) throws Exception {
        return AdSlotModel.fromJson(new JSONObject(json));
    }

    private TopBarRenderer renderer(String adJson, TopBarPrerenderSession session) throws Exception {
        // 1000 matches the timeout the sessions below are given.
        TopBarRenderer renderer = new TopBarRenderer(activity, container, ad(adJson), session, true, 1000);
        renderer.setAttachListener(attachListener);
        renderer.setResultCallback(new TopBarRenderer.TopBarCallback() {
            @Override
            public void onResult(RenderError error) {
                // Only the code is kept, so tests compare sequences of failure codes.
                results.add(error.getCode());
            }
        });
        renderer.setListener(new TopBarEventListener() {
            @Override
            public void forwardEvent(View view, String adKeyEvent, AdInteractionInfo interactionInfo,
                    Map<String, Object> clientExtraInfo) {
                events.add(adKeyEvent + " " + interactionInfo.getComponentType());
            }
        });
        return renderer;
    }

    private static void bind(TopBarRenderer renderer, String config, String state) throws Exception {
        renderer.bindModel(TopBarConfig.fromJson(new JSONObject(config)),
                TopBarState.fromJson(new JSONObject(state)));
    }

    private TopBarRenderer rendered(String config, String state) throws Exception {
        TopBarRenderer renderer = renderer(AD, null);
        bind(renderer, config, state);
        idle();
        return renderer;
    }

    private TextView part(String type) {
        // Works by type because DynamicTopBarRenderer tags each view with its component type.
        return (TextView) container.findViewWithTag(type);
    }

    private String shown(String type) {
        TextView view = part(type);
        // Any state other than VISIBLE, whether GONE or INVISIBLE, reads as "hidden".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "hidden";
    }

    @Test
    public void rendersTheTemplateAndAttachesTheBarAtTheTop() throws Exception {
        TopBarRenderer renderer = rendered("{}", "{}");

        assertEquals(1, container.getChildCount());
        assertEquals(Gravity.TOP,
                ((FrameLayout.LayoutParams) container.getChildAt(0).getLayoutParams()).gravity);
        assertEquals(Arrays.asList("success"), attachEvents);
        assertTrue(renderer.isAttached());
        // "Skip" comes from the template's data object, not from the type name.
        assertEquals("Skip", part("Skip").getText().toString());
    }

    @Test
    public void missingTemplateFailsOnceWith3000() throws Exception {
        TopBarRenderer renderer = renderer("{}", null);
        bind(renderer, "{}", "{}");
        idle();
        // A second bind after the failure must not report again: each list holds a single entry.
        bind(renderer, "{}", "{}");
        idle();

        assertEquals(Arrays.asList("fail 3000"), attachEvents);
        assertEquals(Arrays.asList(3000), results);
        assertTrue(renderer.isFailed());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void countdownSkipAndCloseFollowThePlayback() throws Exception {
        // Progress 5 of 15 shows "5" in the countdown, and neither skip nor close shows yet.
        TopBarRenderer renderer = rendered("{}", "{\"progress\":5,\"duration\":15}");
        assertEquals("5", shown("CountdownText"));
        assertEquals("hidden", shown("Skip"));
        assertEquals("hidden", shown("Close"));

        // A progress of 0 hides the countdown.
        renderer.updateProgress(0, 15, 0);
        assertEquals("hidden", shown("CountdownText"));

        renderer.updateProgress(5, 15, 0);
        // A close request hides the countdown even with 5 seconds left, and shows Close.
        renderer.setCloseRequested(true);
        assertEquals("hidden", shown("CountdownText"));
        assertEquals("Close", shown("Close"));

        // Skip takes Close's place: showing one hides the other.
        renderer.setSkipShown(true);
        assertEquals("Skip", shown("Skip"));
        assertEquals("hidden", shown("Close"));
    }

    @Test
    public void nextAdTextFallsBackFromTipsToTheString() throws Exception {
        TopBarRenderer renderer = rendered("{\"has_next_ad\":true}", "{}");
        // "Next ad" shows with no tips and no end-card text set.
        assertEquals("Next ad", shown("NextAd"));

        renderer.setNextAdTips("Up next");
        assertEquals("Up next", shown("NextAd"));

        renderer.setHasNextAd(false);
        assertEquals("hidden", shown("NextAd"));
        // Pending shows NextAd again even after setHasNextAd(false), keeping the tips set earlier.
        renderer.updateNextAdPending(true, 0);
        assertEquals("Up next", shown("NextAd"));
    }

    @Test
    public void indicatorShowsIndexOrWaitTips() throws Exception {
        TopBarRenderer renderer = rendered("{}", "{}");
        assertEquals("hidden", shown("IndicatorView"));

        renderer.updateIndex(2, 3);
        // Index 2 of 3 shows as "Ad 2 of 3".
        assertEquals("Ad 2 of 3", shown("IndicatorView"));

        // A fixed wait of 5 seconds replaces the index text.
        renderer.updateFixedSize(true, 5, 0);
        assertEquals("Next ad in 5s", shown("IndicatorView"));
    }

    @Test
    public void configEndcardAndSceneShapeTheBar() throws Exception {
        TopBarRenderer renderer = rendered("{\"next_ad_pending\":true,\"next_ad_tips\":\"Up next\","
                + "\"endcard_info\":{\"endcard_next_ad_text\":\"More\"},\"playable_wait_tips\":\"Wait %1$ds\"}",
                "{\"scene\":\"agg_endcard\"}");
        // The end-card text "More" wins over next_ad_tips "Up next".
        assertEquals("More", shown("NextAd"));
        // The agg_endcard scene hides the sound toggle.
        assertEquals("hidden", shown("SoundView"));

        renderer.updateFixedSize(true, 5, 0);
        assertEquals("Wait 5s", shown("IndicatorView"));
    }

    @Test
    public void hiddenTakesTheWholeBarAway() throws Exception {
        TopBarRenderer renderer = rendered("{}", "{}");
        View bar = container.getChildAt(0);
        // The sound toggle shows by default, which the next steps rely on.
        assertEquals("SoundView", shown("SoundView"));

        renderer.setHidden(true);
        // setHidden acts on the whole bar, not on its components.
        assertEquals(View.GONE, bar.getVisibility());
        renderer.setHidden(false);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void tapsReachTheListenerUntilDestroyed() throws Exception {
        TopBarRenderer renderer = rendered("{}", "{}");
        renderer.setSkipShown(true);
        TextView skip = part("Skip");

        skip.performClick();
        renderer.destroy();
        // A tap after destroy records nothing, so events holds the first tap only.
        skip.performClick();

        assertEquals(Arrays.asList("skip Skip"), events);
        // destroy also takes the bar out of the container.
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void attachesTheViewThatTheSessionRenderedAhead() throws Exception {
        TopBarPrerenderSession session = new TopBarPrerenderSession(activity, ad(AD), 1000);
        idle();
        TopBarRenderer renderer = renderer(AD, session);
        // No idle follows: the session's finished view attaches during bind itself.
        bind(renderer, "{}", "{}");

        assertSame(session.getView(), container.getChildAt(0));
        assertEquals(Arrays.asList("success"), attachEvents);

        DynamicTopBarRenderer sessionRenderer = session.getRenderer();
        renderer.destroy();
        // Destroying the renderer releases the session it took, clearing the session's view.
        assertFalse(session.isRendered());
        assertEquals(0, container.getChildCount());
        // The session's renderer was destroyed, so this posted build returns before calling back
        // and attachEvents is unchanged.
        sessionRenderer.render(attachListener, 1000);
        idle();
        assertEquals(Arrays.asList("success"), attachEvents);
    }

    @Test
    public void attachesAPendingSessionsViewWhenItsRenderEnds() throws Exception {
        TopBarPrerenderSession session = new TopBarPrerenderSession(activity, ad(AD), 1000);
        // The session's build is still queued, so bind can only wait for it.
        bind(renderer(AD, session), "{}", "{}");
        assertTrue(session.isPending());
        assertEquals(0, container.getChildCount());

        idle();
        assertSame(session.getView(), container.getChildAt(0));
        assertEquals(Arrays.asList("success"), attachEvents);
    }

    @Test
    public void failedOrReleasedSessionFailsTheRenderer() throws Exception {
        TopBarPrerenderSession failed = new TopBarPrerenderSession(activity, ad(AD), 1000);
        // Runs the session's queued build late, so the session records a 3006 failure.
        runOneTaskLate();
        bind(renderer(AD, failed), "{}", "{}");

        TopBarPrerenderSession released = new TopBarPrerenderSession(activity, ad(AD), 1000);
        idle();
        // Release clears the view but not the error, leaving the session neither rendered nor
        // failed; the test expects 3003 for it.
        released.release("test");
        bind(renderer(AD, released), "{}", "{}");

        assertEquals(Arrays.asList("fail 3006", "fail 3003"), attachEvents);
        assertEquals(Arrays.asList(3006, 3003), results);
    }

    @Test
    public void playableModeRetriesOneLateRender() throws Exception {
        TopBarRenderer renderer = renderer(AD, null);
        renderer.setPlayableMode(true);
        bind(renderer, "{}", "{}");
        // The first build runs late; in playable mode it is expected to be retried rather than
        // failed.
        runOneTaskLate();
        // The retry runs without any clock jump, so it is on time and attaches, and no result is
        // recorded.
        idle();

        assertEquals(Arrays.asList("success"), attachEvents);
        assertEquals(Collections.emptyList(), results);
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void playableModeFailsWhenTheRetryIsLateToo() throws Exception {
        TopBarRenderer renderer = renderer(AD, null);
        renderer.setPlayableMode(true);
        bind(renderer, "{}", "{}");
        runOneTaskLate();
        // Runs one more queued task at normal time between the two late runs.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The second late run is expected to end the retries with a single 3006 failure.
        runOneTaskLate();
        idle();

        assertEquals(Arrays.asList("fail 3006"), attachEvents);
        assertEquals(Arrays.asList(3006), results);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void lateRenderFailsAtOnceOutsidePlayableMode() throws Exception {
        bind(renderer(AD, null), "{}", "{}");
        // Outside playable mode one late build fails at once with 3006, and nothing is attached.
        runOneTaskLate();
        idle();

        assertEquals(Arrays.asList("fail 3006"), attachEvents);
        assertEquals(Arrays.asList(3006), results);
        assertEquals(0, container.getChildCount());
    }
}
