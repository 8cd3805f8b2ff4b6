/*
 * Drives may_share and may_single_share through MRNHostExample and reads back the text that the
 * share service it reaches printed. shared turns each printed channel line into a ShareModel,
 * keyed by the channel number before it. It also counts a summary line, expecting it once when any
 * model was printed and never otherwise. The tests cover merging per-channel extra overrides over
 * the base share object, the 'all' channel list, single sharing that keeps one channel, and the
 * cases where nothing is shared.
 */
package com.drarevel.android.mrn.bridge;

import com.drarevel.android.service.share.ShareModel;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** may_share / may_single_share from the builder's module to the share service the loader finds. */
@RunWith(RobolectricTestRunner.class)
public class MRNMovieShareModuleTest {

    /**
     * Matches lines of the form "share channel <number>: <json>": group 1 is the channel key and
     * group 2 is the model as JSON.
     */
    private static final Pattern CHANNEL = Pattern.compile("share channel (\\d+): (.*)");
    private final MRNHostExample host = new MRNHostExample();

    @Before
    public void setUp() throws Exception {
        host.startHost();
    }

    @After
    public void tearDown() {
        host.stopHost();
    }

    /** The models the share service got, by type; checks it was asked once. */
    private Map<Integer, ShareModel> shared(String method, String args, String call) throws Exception {
        // shareOutput runs the given bridge method with args and returns what was printed.
        String printed = host.shareOutput(method, args);
        // A TreeMap keeps keys sorted, so keySet().toString() gives a stable order such as "[1, 5,
        // 6]".
        Map<Integer, ShareModel> models = new TreeMap<>();
        Matcher matcher = CHANNEL.matcher(printed);
        while (matcher.find()) {
            // Gson rebuilds each model from its printed JSON, so the fields compared below are
            // exactly those the service received.
            models.put(Integer.valueOf(matcher.group(1)), new Gson().fromJson(matcher.group(2), ShareModel.class));
        }
        // Pattern.quote makes call literal. Split with limit -1 keeps trailing empty pieces, so
        // the piece count minus one counts every occurrence, even one at the very end; "x share:
        // y" split on "share:" gives two pieces, which is one occurrence.
        assertEquals(models.isEmpty() ? 0 : 1, printed.split(Pattern.quote(call), -1).length - 1);
        return models;
    }

    @Test
    public void shareMergesChannelOverridesImageMiniProgramAndGrowthShare() throws Exception {
        Map<Integer, ShareModel> models = shared("may_share", "{shareObject: {title: 'T', content: 'C',"
                + " image: 'https://img/p.png', url: 'https://u/', cid: 'c1', showAsDialog: true,"
                + " channel: ['sms', 'wx', 'qq'], miniProgramPagePath: '/pages/a',"
                + " growthShare: '{\"source\":\"mrn\"}',"
                + " extra: {wx: {title: 'WX title', image: 'https://img/wx.png'}, wb: {title: 'unused'}}}}",
                "share: 3 channels, showAsDialog=true");
        // Three channel names give three models, keyed 1, 5 and 6. The wb entry in extra adds no
        // channel because wb is not in the channel list.
        assertEquals("[1, 5, 6]", models.keySet().toString());
        ShareModel wx = models.get(5);
        // Title and image come from extra.wx, while content falls back to the base object's 'C'.
        assertEquals("WX title", wx.title);
        assertEquals("C", wx.content);
        assertEquals("https://img/wx.png", wx.imgUrl);
        assertEquals(1, wx.mode);
        ShareModel qq = models.get(1);
        assertEquals("T", qq.title);
        assertEquals("https://img/p.png", qq.imgUrl);
        assertEquals("https://u/", qq.shareUrl);
        assertEquals("c1", qq.cid);
        assertEquals("/pages/a", qq.miniProgramPath);
        assertEquals("stand-in-mini-program", qq.miniProgramId);
        // growthShare arrives as a JSON string and comes out parsed into a map.
        assertEquals(Collections.singletonMap("source", "mrn"), qq.growthShare);
    }

    @Test
    public void shareAllOffersEveryChannelWithTheUrlImage() throws Exception {
        Map<Integer, ShareModel> models = shared("may_share",
                "{shareObject: {title: 'T', imageUrl: 'https://img/u.png', channel: ['all']}}",
                "share: 9 channels, showAsDialog=false");
        // 'all' expands to nine channels, keyed 1 through 9.
        assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9]", models.keySet().toString());
        assertEquals(0, models.get(9).mode);
        // With no image key, imageUrl supplies imgUrl.
        assertEquals("https://img/u.png", models.get(9).imgUrl);
        // Without miniProgramPagePath and growthShare in the args, the model leaves miniProgramId
        // and growthShare null.
        assertNull(models.get(9).miniProgramId);
        assertNull(models.get(9).growthShare);
    }

    @Test
    public void singleShareTakesTheFirstChannelInTheCodesOrder() throws Exception {
        Map<Integer, ShareModel> models = shared("may_single_share",
                "{shareObject: {title: 'T', channel: ['sms', 'copyLink', 'qq'], extra: {qq: {content: 'QQ'}}}}",
                "share: single");
        // Of sms, copyLink and qq, only qq's key, 1, is shared, and it takes its content from
        // extra.qq.
        assertEquals("[1]", models.keySet().toString());
        assertEquals("QQ", models.get(1).content);
        // An unknown channel name shares nothing, so even the bare "share:" prefix must not be
        // printed.
        assertEquals(0, shared("may_single_share", "{shareObject: {title: 'T', channel: ['nope']}}", "share:").size());
    }

    @Test
    public void nothingIsSharedWithoutChannelsOrActivity() throws Exception {
        // Without a channel key nothing is shared.
        assertEquals(0, shared("may_share", "{shareObject: {title: 'T'}}", "share:").size());
        // After onHostDestroy both methods share nothing, even with a valid channel; the test name
        // ties this to the activity being gone.
        host.context.onHostDestroy();
        assertEquals(0, shared("may_share", "{shareObject: {title: 'T', channel: ['wx']}}", "share:").size());
        assertEquals(0, shared("may_single_share", "{shareObject: {title: 'T', channel: ['wx']}}", "share:").size());
    }
}
