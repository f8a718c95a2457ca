/*
 * Each test starts the GameServers endpoints and a MainActivity, sends an engine message through
 * NotificationCenter.receiveMessageFromNative, then polls until the matching reply id shows up in
 * Engine's record. Requests 22 and 44 are answered with 23 and 45. getHighscores and requestNews
 * spot that reply by comparing counts taken before and after the send. Message 24 has no reply the
 * test counts, so its test watches the server log instead. The parse test calls the private parser
 * by reflection, with no network.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import engine.Engine;
import servers.GameServers;

/**
 * The engine's requests 22, 24 and 44 go through UtilityMessageHandler as
 * MainApplication registers it, over HTTP to the stand-in servers, and the replies reach the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestsTest
{
    /**
     * JUnit makes a new instance per test, so each test gets servers that setUp starts and
     * tearDown stops.
     */
    private final GameServers servers = new GameServers();

    @Before
    public void setUp() throws Exception
    {
        servers.start();
        // As in the app, the engine gets replies through the game view's GL queue.
        Host.setAndroidId();
        // setup() takes the activity through create, start, resume and visible, so its game view
        // exists before replies arrive.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown()
    {
        servers.stop();
    }

    @Test
    public void leaderboardRequestGetsNamesAndScoresHighestFirst() throws Exception
    {
        // Plain GETs seed the board without message 24; inserting 90 before 120 makes the
        // highest-first order a real check.
        new URL("http://scores.example/webservices/phone/insertscore.cfm?n=ann&s=90").openStream().close();
        new URL("http://scores.example/webservices/phone/insertscore.cfm?n=bob&s=120").openStream().close();

        Messages.MsgHighscoresData result = getHighscores(7, GetHighscoresTask.LeaderboardId_AllTime);
        assertEquals(7, result.requestId);
        assertEquals(1, result.status);
        assertArrayEquals(new String[] {"bob", "ann"}, result.names);
        assertArrayEquals(new int[] {120, 90}, result.scores);

        // Leaderboard id 4 comes back with status 0 instead of the 1 of a good read, but the
        // request id is still echoed.
        result = getHighscores(8, 4);
        assertEquals(8, result.requestId);
        assertEquals(0, result.status);
    }

    @Test
    public void submittedScoreShowsOnTheLeaderboard() throws Exception
    {
        Messages.MsgSubmitHighscoreData data = new Messages.MsgSubmitHighscoreData();
        // The ampersand and space must survive the query string, so this name tests the submit
        // request's encoding end to end.
        data.player_name = "Ann & Bo";
        data.score = 4321;
        data.dev_id = "dev1";
        data.fault_code_hash = "f00";
        NotificationCenter.receiveMessageFromNative(24, data, 0, 0);
        waitFor(() -> servers.log().contains("/webservices/phone/insertscore.cfm 200"));

        Messages.MsgHighscoresData result = getHighscores(1, GetHighscoresTask.LeaderboardId_Daily);
        assertEquals(1, result.status);
        assertArrayEquals(new String[] {"Ann & Bo"}, result.names);
        assertArrayEquals(new int[] {4321}, result.scores);
    }

    @Test
    public void newsRequestGetsIdLinkAndImage() throws Exception
    {
        byte[] png = png();
        // The link's & must come back unaltered in news_link.
        servers.setNews(Locale.getDefault().getCountry(), 7, "http://news.example/item?a=1&b=2", png);

        Messages.MsgNewsPanelResultData result = requestNews(false);
        assertEquals(1, result.status);
        assertEquals(7, result.news_id);
        assertEquals("http://news.example/item?a=1&b=2", result.news_link);
        assertArrayEquals(png, bytes(result));
    }

    @Test
    public void parseRules() throws Exception
    {
        Method parse = GetHighscoresTask.class.getDeclaredMethod("parse", String.class, Messages.MsgHighscoresData.class);
        parse.setAccessible(true);
        Messages.MsgHighscoresData data = new Messages.MsgHighscoresData();

        // A bad score blanks its entry; a record without a score leaves a null name and 0.
        assertTrue((Boolean) parse.invoke(new GetHighscoresTask(), "h|datastart|ann`12x|bob`5|cid|dataend|", data));
        // The three fields between the markers (ann`12x, bob`5, cid) give three entries in input
        // order.
        assertArrayEquals(new String[] {"", "bob", null}, data.names);
        assertArrayEquals(new int[] {0, 5, 0}, data.scores);

        // Too few fields (no entries) or a missing marker is a failure.
        assertFalse((Boolean) parse.invoke(new GetHighscoresTask(), "h|datastart|dataend|", data));
        assertFalse((Boolean) parse.invoke(new GetHighscoresTask(), "h|ann`12|dataend|", data));
    }

    @Test
    public void cachedImageIsKeptOn304AndMetadataOnlyHasNoImage() throws Exception
    {
        byte[] png = png();
        servers.setNews(Locale.getDefault().getCountry(), 7, "http://news.example/item", png);
        // Each log line ends with the path and status code, so the last line shows how this image
        // fetch was answered.
        String image = "/img/" + Locale.getDefault().getCountry() + "-7.png";
        requestNews(false);
        assertTrue(servers.log().get(servers.log().size() - 1).endsWith(image + " 200"));

        // The second request sends the ETag back; the 304 carries no body, so the bytes are the cache's.
        Messages.MsgNewsPanelResultData result = requestNews(false);
        assertTrue(servers.log().get(servers.log().size() - 1).endsWith(image + " 304"));
        assertEquals(1, result.status);
        assertArrayEquals(png, bytes(result));

        // With metadata_only set, the id and link still arrive but no image does.
        result = requestNews(true);
        assertEquals(1, result.status);
        assertEquals(7, result.news_id);
        assertEquals("http://news.example/item", result.news_link);
        assertNull(result.image);
        assertEquals(0, result.image_length);
    }

    private static Messages.MsgHighscoresData getHighscores(int requestId, int leaderboardId)
    {
        Messages.MsgGetHighscoresData data = new Messages.MsgGetHighscoresData();
        data.request_id = requestId;
        data.leaderboard_id = leaderboardId;
        // Earlier 23 replies stay recorded (request 7 before request 8), so only a rise in the
        // count marks the new reply.
        int before = count(23);
        NotificationCenter.receiveMessageFromNative(22, data, 0, 0);
        waitFor(() -> count(23) > before);
        return (Messages.MsgHighscoresData) Engine.last(23);
    }

    private static Messages.MsgNewsPanelResultData requestNews(boolean metadataOnly)
    {
        Messages.MsgNewsPanelRequestData data = new Messages.MsgNewsPanelRequestData();
        data.metadata_only = metadataOnly;
        int before = count(45);
        NotificationCenter.receiveMessageFromNative(44, data, 0, 0);
        waitFor(() -> count(45) > before);
        return (Messages.MsgNewsPanelResultData) Engine.last(45);
    }

    private static int count(int msgId)
    {
        int n = 0;
        for (int id : Engine.ids())
        {
            n += id == msgId ? 1 : 0;
        }
        return n;
    }

    /** Tasks run on a real background executor; their results are posted to the main looper. */
    private static void waitFor(BooleanSupplier done)
    {
        // Polls every 10 ms for up to 15 s, idling the main looper before each check so posted
        // results are delivered first.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; )
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
            {
                return;
            }
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    private static byte[] bytes(Messages.MsgNewsPanelResultData result)
    {
        // duplicate leaves the reply buffer's own position and limit alone; clear then sets
        // position 0 and limit to capacity. The capacity must be at least image_length, or get
        // throws BufferUnderflowException.
        ByteBuffer image = ((ByteBuffer) result.image).duplicate();
        image.clear();
        byte[] bytes = new byte[result.image_length];
        image.get(bytes);
        return bytes;
    }

    private static byte[] png() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 2x2 ARGB image yields small valid PNG bytes to compare byte for byte.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }
}
