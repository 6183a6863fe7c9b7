package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalvovan.base.PlatformDetails;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.contents.Notice;
import com.zalvovan.uiview.contents.NoticeGlobal;
import com.zalvovan.uiview.contents.SelfCertification;
import com.zalvovan.uiview.internal.util.WebViewPreference;
import com.zalvovan.uiview.internal.webkit.NMWebViewClient.URLType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the kit's screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class WebViewRulesTest {

    @Test
    public void configsMergeInOrderWithTheConstantsOverTheGameAndTheForcedConfigLast() {
        Notice notice = new Notice.InGame();
        // Configs merge as (default, game configs, forced). The game's useDim false holds, and the
        // InGame notice keeps no title bar.
        WebViewConfig.Value plain = WebViewConfig.Companion.merge$nanatsunotaizai(notice.getDefaultConfig(),
                new WebViewConfig[] {new WebViewConfig().useDim(false).useFloatingBackButton(false)}, notice.getForcedConfig());
        assertFalse(plain.getUseDim());
        assertFalse(plain.getUseTitleBar());

        // Platform constants win over the game config: useDim "true" overrides the game's false.
        // These values are global and stay set for later merges.
        PlatformDetails.INSTANCE.set("useDim", "true");
        PlatformDetails.INSTANCE.set("strokeColor", "#112233");
        WebViewConfig.Value byConstants = WebViewConfig.Companion.merge$nanatsunotaizai(notice.getDefaultConfig(),
                new WebViewConfig[] {new WebViewConfig().useDim(false)}, notice.getForcedConfig());
        assertTrue(byConstants.getUseDim());
        assertEquals("#112233", byConstants.getStrokeColor());

        SelfCertification certification = new SelfCertification();
        // The forced config comes last: the title bar stays on, and dim and the controller bar
        // stay off, whatever the game asked.
        WebViewConfig.Value forced = WebViewConfig.Companion.merge$nanatsunotaizai(certification.getDefaultConfig(),
                new WebViewConfig[] {new WebViewConfig().useTitleBar(false).useDim(true).useControllerBar(true)}, certification.getForcedConfig());
        assertTrue(forced.getUseTitleBar());
        assertFalse(forced.getUseDim());
        assertFalse(forced.getUseControllerBar());
    }

    @Test
    public void resultsCarryTheirContentsAndCode() {
        WebViewResult.Factory factory = new WebViewResult.Factory(10, "notice");
        // Code 0 gives RESULT_OK itself rather than a new result.
        assertEquals(WebViewResult.RESULT_OK, factory.create(0, null, null));
        WebViewResult empty = factory.create(WebViewResult.RESULT_CODE_NOTICE_EMPTY, "now", null);
        // Other codes become -(contents number * 100000 + code): 10 and 5 give -1000005. The
        // message is "[name] <text> : <detail>".
        assertEquals(-1000005, empty.getResultCode());
        assertEquals("[notice] no notice : now", empty.getMessage());
        // The kit's factory follows the same rule: 8 gives -6500008.
        assertEquals(-6500008, WebViewResult.Companion.getKitFactory$nanatsunotaizai().create(8, null, null).getResultCode());
    }

    @Test
    public void theIntroNoticeHonoursTheSkipCountAndDoNotShowToday() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With a skip count of 2, the intro shows on the first call, is skipped on the next two,
        // and shows again on the fourth.
        PlatformDetails.INSTANCE.set("noticeSkipCount", "2");
        Notice intro = new Notice.Intro();
        assertNull(intro.checkSkipCount(activity));
        assertNotNull(intro.checkSkipCount(activity));
        Contents.URLResult skipped = intro.checkSkipCount(activity);
        assertEquals(-(10 * 100000 + WebViewResult.RESULT_CODE_SKIPPED), skipped.getResult().getResultCode());
        assertNull(intro.checkSkipCount(activity));

        // "Do not show today" is kept per URL in the NoticeGlobal preferences. Before it is set,
        // the check lets the notice through.
        assertNull(intro.checkDoNotShowToday(activity, "https://notice.example", ""));
        new WebViewPreference(activity, NoticeGlobal.INSTANCE).setNotShowToday("https://notice.example");
        assertEquals(-(10 * 100000 + WebViewResult.RESULT_CODE_NOT_SHOW_TODAY),
                intro.checkDoNotShowToday(activity, "https://notice.example", "").getResult().getResultCode());
    }

    @Test
    public void linksAreToldApartByTheirKind() {
        // Kit links are sorted by their nmwebview path, app.event.manager links by host, and
        // market and nmreward links by scheme. Anything else is DEFAULT.
        assertEquals(URLType.SHOW, URLType.get("zalvovan://nmwebview/show?url=x", "notice"));
        assertEquals(URLType.RUN, URLType.get("zalvovan://nmwebview/run?gamecode=g", "notice"));
        assertEquals(URLType.OTHER_KIT, URLType.get("zalvovan://nmwebview/coppa?status=4", "notice"));
        assertEquals(URLType.APP_EVENT, URLType.get("game://app.event.manager/purchase?resultCode=0", "notice"));
        assertEquals(URLType.MARKET, URLType.get("market://details?id=x", "notice"));
        assertEquals(URLType.OLD_REWARD, URLType.get("nmreward://x", "notice"));
        assertEquals(URLType.DEFAULT, URLType.get("https://example.com", "notice"));
    }
}
