package com.quavovia.Roshan;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Pages fetched through the gateway, uploads and media, for liz; the stand-in's HTTP port serves the pages. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebTest extends GatewayStandIn
{
    static final String BASE = "http://127.0.0.1:9180/";

    @BeforeClass
    public static void start() throws Exception
    {
        start("stubs/gateway.jad", "9119");
        registerAndLogIn("liz", "pw");
    }

    private static String page()
    {
        return new String(main.ui.browser.page);
    }

    @Test
    public void step1PhotoUploadOpensTheUsersPhotosPage() throws Exception
    {
        byte[] png = Files.readAllBytes(Paths.get("src/main/resources/129.png"));
        // A type of -1 with flag 0 marks the upload as a photo; the browser then opens liz's
        // photos page with "?v=midlet" added, on screen 7.
        main.thread.sendBinary((short) 1, png, (short) -1, (byte) 0);
        awaitScreen(7);
        awaitText("Photos of liz");
        assertEquals(BASE + "photos/liz/?v=midlet", main.ui.browser.url);
    }

    @Test
    public void step2OtherUploadsOpenTheUrlTheReplyNames() throws Exception
    {
        // Any other upload opens the URL that the reply names, here BASE plus "uploads/liz".
        main.thread.sendBinary((short) 1, "<p>my notes</p>".getBytes(), (short) 2, (byte) 3);
        awaitText("my notes");
        assertEquals(BASE + "uploads/liz", main.ui.browser.url);
    }

    @Test
    public void step3PushedUrlIsFetchedAndShown() throws Exception
    {
        // Packet 918 pushes a URL in field 1, which the browser fetches and shows without a query
        // string added.
        gatewayInput.println("liz 918 1=S:" + BASE + "photos/liz/|2=b:0");
        await("photos page", () -> main.ui.browser.page != null && page().indexOf("Photos of liz") != -1
                                   && (BASE + "photos/liz/").equals(main.ui.browser.url));
    }

    @Test
    public void step4ErrorStatusBuildsTheTryAgainPage() throws Exception
    {
        // A 404 builds a page with the status, the URL and a "Try again." link back to the same
        // URL.
        main.ui.openUrl(BASE + "missing", null, false, true);
        awaitText("Response code:404 hitting url:" + BASE + "missing");
        assertTrue(page().indexOf("<a href=\"" + BASE + "missing\">Try again.</a>") != -1);
        // With post data, the retry page is a POST form that has one hidden input per pair:
        // "a=1&b=two" gives a=1 and b=two.
        main.ui.openUrl(BASE + "gone", "a=1&b=two", false, true);
        await("form page", () -> page().indexOf("<form method=\"POST\" action=\"" + BASE + "gone\">"
                                                + "<input type=\"hidden\" name=\"a\" value=\"1\">"
                                                + "<input type=\"hidden\" name=\"b\" value=\"two\">") != -1);
    }

    @Test
    public void step5ResourcesAreCachedAndFilesSaved() throws Exception
    {
        main.thread.sendText(BASE + "uploads/liz");
        await("cached", () -> AppState.cache.get(BASE + "uploads/liz") != null);
        // The cached body is what step2 uploaded, keyed by its full URL.
        assertEquals("<p>my notes</p>", new String((byte[]) AppState.cache.get(BASE + "uploads/liz")));
        main.thread.sendAccount("uploads/liz");
        // The save is reported in a popup titled with resource string 287, naming the path it was
        // given.
        awaitText("[" + Resources.getString(287) + "] uploads/liz saved.");
        ok();
    }

    @Test
    public void step6MediaIsShownOrTheAvatarPlaceholderSet() throws Exception
    {
        byte[] png = Files.readAllBytes(Paths.get("src/main/resources/129.png"));
        // Flag 1 sends the same PNG as media instead of as a photo.
        main.thread.sendBinary((short) 1, png, (short) -1, (byte) 1);
        awaitText(BASE + "uploads/liz");
        main.thread.sendValue("liz", 1);
        // The media line names the user twice, then the URL; the image itself is kept out of the
        // text, and its width is 144.
        awaitText("liz from liz " + BASE + "uploads/liz");
        assertFalse(screenText().contains("PNG"));
        assertEquals(144, main.ui.mediaImage.getWidth());
        // A user with no media gets a 12-pixel-wide placeholder stored as their avatar.
        main.thread.sendValue("nobody", 1);
        await("placeholder", () -> main.ui.avatars.get("nobody") != null);
        assertEquals(12, ((Image) main.ui.avatars.get("nobody")).getWidth());
        // Opening another page replaces the media line on screen.
        main.ui.openUrl(BASE + "photos/liz/", null, false, true);
        awaitText("Photos of liz");
        assertFalse(screenText().contains("liz from liz"));
    }
}
