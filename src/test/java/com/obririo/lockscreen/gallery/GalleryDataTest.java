/*
 * Checks the gallery in four parts. First, the built-in items loaded on first start, and walking
 * them through GalleryManager. Then the JSON database round trip, and how a downloaded item joins
 * only once its image files are stored. Last, the parsers for search results, stories and XML.
 * GalleryManager is a static instance set up at application start, and tests call release,
 * initialize and reload to rebuild it. Helpers build search-result JSON and write solid JPEGs
 * through GalleryUtils, so the manager finds them by name.
 */
package com.obririo.lockscreen.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.obririo.lockscreen.AppStatics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class GalleryDataTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppStatics.reset();
    }

    @Test
    public void firstStartLoadsDefaultGalleryShowsNewestAndStoresIt() throws Exception {
        // LockScreenApplication.onCreate initialised the gallery on an empty database.
        GalleryData gd = GalleryManager.getInstance().getCurrent();
        // The newest of the three built-in items is current at start.
        assertEquals("20160103", gd.getKey());
        assertEquals(192, gd.getWallpaper().getWidth());
        // The blurred copy is a different bitmap from the wallpaper, keeps the wallpaper's height,
        // and the next call returns the same instance.
        Bitmap blured = gd.getBlured();
        assertNotSame(gd.getWallpaper(), blured);
        assertSame(blured, gd.getBlured());
        assertEquals(gd.getWallpaper().getHeight(), blured.getHeight());
        assertEquals("漓江山水", gd.getTitle());
        assertEquals("中国，桂林", gd.getSubTitle());
        assertEquals("Obririo 图片", gd.getAuthor());
        assertEquals(2, gd.getText().split("\n").length);
        assertTrue(gd.getCopyright().startsWith("漓江"));
        assertEquals(3, gd.getThumbnails().size());
        assertEquals(3, gd.getThumbnailInfo().size());
        // The first thumbnail's file name is the keyword, with a plus for the space and _1 for its
        // index.
        assertEquals("Li+River_1.jpg", gd.getThumbnailInfo().get(0).getFilename());
        assertEquals("http://www.obririo.com/images/view?q=Li+River&n=1",
                gd.getThumbnailInfo().get(0).getPageUrl());
        assertEquals("[20160101, 20160102, 20160103]",
                new TreeSet<String>(new GalleryDatabase(mContext).readDatabase().keySet()).toString());
    }

    @Test
    public void walkStaysAtBothEndsAndKeyOrFreshMovesIt() throws Exception {
        // A released manager is made anew by the next initialize.
        GalleryManager.release();
        GalleryManager.initialize(mContext);
        GalleryManager gm = GalleryManager.getInstance();
        // A fresh manager sits on the newest item, so there is no next item and getNext stays at
        // 20160103.
        assertFalse(gm.hasNext());
        assertEquals("20160103", gm.getNext().getKey());
        assertEquals("20160102", gm.getPrev().getKey());
        assertTrue(gm.hasNext());
        assertEquals("20160101", gm.getPrev().getKey());
        // At the oldest item, getPrev returns that item again instead of moving.
        assertFalse(gm.hasPrev());
        assertEquals("20160101", gm.getPrev().getKey());
        assertEquals("20160101", gm.getCurrent().getKey());
        assertEquals("20160102", gm.getByKey("20160102").getKey());
        // An unknown key leaves the position alone and returns the current item, still 20160102.
        assertEquals("20160102", gm.getByKey("19991231").getKey());
        // getFresh jumps back to the newest item and makes it current.
        GalleryData fresh = gm.getFresh();
        assertEquals("20160103", fresh.getKey());
        assertSame(fresh, gm.getCurrent());
    }

    @Test
    public void databaseRoundTripAndDownloadedItemShownOnlyWithItsFiles() throws Exception {
        GalleryItem fetched = new GalleryItem(false, "20240102", "Blue Lake", "蓝湖 (© Obririo)",
                "http://www.obririo.com/az/hprichbg/rb/BlueLake_ZH-CN_1920x1080.jpg");
        // One search result with a limit of 5 gives one thumbnail.
        fetched.setThumbnail(Thumbnail.parseBingSearchResult("v3", results(1), "Blue Lake", 5));
        fetched.setStory(GalleryStory.create("{\"title\":\"蓝湖\",\"attribute\":\"a\",\"provider\":\"p\","
                + "\"date\":\"d\",\"keyword\":\"k\",\"imageUrl\":\"u\",\"para0\":\"one\",\"para1\":\"two\"}"));
        Map<String, GalleryItem> stored = new HashMap<String, GalleryItem>();
        stored.put(fetched.getDate(), fetched);
        GalleryDatabase db = new GalleryDatabase(mContext);
        db.writeDatabase(stored);
        // The item is compared through its toJson strings, so every serialised field must survive
        // the write and the read.
        assertEquals(GalleryItem.toJson(fetched).toString(),
                GalleryItem.toJson(db.readDatabase().get("20240102")).toString());

        // Its files are not downloaded yet: it is left out and the built-in gallery is shown.
        GalleryManager gm = GalleryManager.getInstance();
        gm.reload();
        assertEquals("20160103", gm.getFresh().getKey());

        // The wallpaper file is named after the title with a plus for the space, and the thumbnail
        // adds _1. With both files present, the next reload includes the item.
        saveJpeg("Blue+Lake.jpg", 64, 36);
        saveJpeg("Blue+Lake_1.jpg", 16, 9);
        gm.reload();
        GalleryData gd = gm.getCurrent();
        assertEquals("20240102", gd.getKey());
        // The downloaded item is now current and nothing lies before it.
        assertFalse(gm.hasPrev());
        assertEquals(64, gd.getWallpaper().getWidth());
        assertEquals(16, gd.getThumbnails().get(0).getWidth());
        // The story's paragraphs are joined with a newline.
        assertEquals("one\ntwo", gd.getText());

        // gallery.json is cut off mid-object, so reading it must throw GalleryDatabaseException.
        FileOutputStream out = new FileOutputStream(new File(mContext.getFilesDir(), "gallery.json"));
        out.write("[{\"date\":".getBytes("UTF-8"));
        out.close();
        try {
            db.readDatabase();
            fail();
        } catch (GalleryDatabaseException expected) {
        }
    }

    @Test
    public void parsersRejectBadInput() throws Exception {
        // Six results with a limit of 5 give five thumbnails. In the file name the keyword
        // Blue_Lake x becomes BlueLake+x: the underscore is dropped and the space becomes a plus.
        // The fifth thumbnail keeps the fifth result's two URLs.
        List<Thumbnail> ts = Thumbnail.parseBingSearchResult("v3", results(6), "Blue_Lake x", 5);
        assertEquals(5, ts.size());
        assertEquals("BlueLake+x_5.jpg", ts.get(4).getFilename());
        assertEquals("http://i/5", ts.get(4).getUrl());
        assertEquals("http://p/5", ts.get(4).getPageUrl());
        // Each pair is a version and a body the parser must refuse: the version v2, a null body,
        // HTML, JSON without value, and a result that lacks thumbnailUrl.
        String[][] bad = {{"v2", results(1)}, {"v3", null}, {"v3", "<html/>"}, {"v3", "{}"},
                {"v3", "{\"value\":[{\"hostPageUrl\":\"http://p/1\"}]}"}};
        for (String[] b : bad) {
            try {
                Thumbnail.parseBingSearchResult(b[0], b[1], "k", 5);
                fail(b[1]);
            } catch (GalleryException expected) {
            }
        }
        // A body that is not JSON, and JSON holding only title and para0, must both be refused.
        for (String story : new String[] {"not json", "{\"title\":\"t\",\"para0\":\"p\"}"}) {
            try {
                GalleryStory.create(story);
                fail(story);
            } catch (GalleryException expected) {
            }
        }

        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(
                new StringReader("<images><image><enddate> 20240102 </enddate></image><tail/></images>")))
                .getDocumentElement();
        final List<String> names = new ArrayList<String>();
        try {
            // The visitor sees nodes in the order the traversal reaches them. Throwing at the
            // image node without urlBase stops the walk, so tail is never visited.
            XmlUtils.traversalNodes(root, new XmlUtils.ITraversalVisitor() {
                @Override
                public void visit(String name, Node node) throws XmlUtils.XMLParseException {
                    names.add(name);
                    if (name.equals("image") && XmlUtils.getFirstChild(node, "urlBase") == null) {
                        // The spaces around the enddate text are trimmed away.
                        assertEquals("20240102",
                                XmlUtils.getNodeText(XmlUtils.getFirstChild(node, "enddate")));
                        throw new XmlUtils.XMLParseException("Invalid image node.");
                    }
                }
            });
            fail();
        } catch (XmlUtils.XMLParseException expected) {
        }
        assertEquals("[images, image]", names.toString());
    }

    private static String results(int count) {
        // For count 2 this gives a value array of two objects, whose thumbnail and host-page URLs
        // are numbered 1 and 2.
        StringBuilder json = new StringBuilder("{\"value\":[");
        for (int i = 1; i <= count; i++) {
            json.append(i > 1 ? "," : "").append("{\"thumbnailUrl\":\"http://i/").append(i)
                    .append("\",\"hostPageUrl\":\"http://p/").append(i).append("\"}");
        }
        return json.append("]}").toString();
    }

    private void saveJpeg(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A solid blue bitmap is compressed to JPEG at quality 90 and stored under the name the
        // gallery looks up.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        GalleryUtils.saveImageToStorage(mContext, name, new ByteArrayInputStream(bytes.toByteArray()));
    }
}
