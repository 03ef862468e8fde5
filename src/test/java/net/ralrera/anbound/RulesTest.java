/*
 * Checks the app's rules one at a time under Robolectric: HTML-to-text conversion, TopicList
 * ordering and de-duplication, Cache ageing and prefix removal, how the JSON handlers treat
 * partial entries, paging of saved topics, and the loader's ten-minute cache. Each test builds its
 * own input, mostly with the topic helper, and compares topics by id through ids, so a failure
 * shows which order or set changed. Cache ages are set by back-dating the entry's file in the
 * application's cache directory.
 */
package net.ralrera.anbound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.ralrera.anbound.auxiliary.Cache;
import net.ralrera.anbound.auxiliary.WebFormatter;
import net.ralrera.anbound.json.CategoryListHandler;
import net.ralrera.anbound.json.CommentListHandler;
import net.ralrera.anbound.json.TaxonomyListHandler;
import net.ralrera.anbound.json.TopicHandler;
import net.ralrera.anbound.json.TopicListHandler;
import net.ralrera.anbound.loader.TopicListLoader;
import net.ralrera.anbound.model.Taxonomy;
import net.ralrera.anbound.model.Topic;
import net.ralrera.anbound.model.TopicList;
import net.ralrera.anbound.model.database.TopicDbHelper;
import net.ralrera.anbound.model.database.TopicListDbHelper;
import net.ralrera.framework.communication.ExtendedNameValuePair;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RulesTest extends AppTestBase {
    /**
     * Cache keeps each entry as a file named by its key in this context's cache directory, so the
     * tests can back-date that file directly.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private static Topic topic(long id, long added) {
        Topic t = new Topic();
        t.setId(id);
        t.setAdded(added);
        t.setTitle("t" + id);
        t.setPublishDate(new Date());
        return t;
    }

    private static List<Long> ids(TopicList list) {
        List<Long> ids = new ArrayList<>();
        for (Topic t : list) {
            ids.add(t.getId());
        }
        return ids;
    }

    @Test
    public void html2textFoldsTextKeepsPreAndDropsScriptsCommentsAndTags() {
        // The heading becomes its own paragraph, entities are decoded, and the paragraph's line
        // break and indent fold to one space. The pre block keeps its double space and line break,
        // the script and the comment vanish along with the tags inside them, and the break before
        // end survives.
        assertEquals("\nTitle\n\na & b <c>\n\nx  1\n y\n\nend", WebFormatter.html2text(
                "<h2>Title</h2><p class=\"x\">a &amp;\n   b &lt;c&gt;</p><pre>x  1\n y</pre>"
                        + "<script>var s = '<p>';</script><!-- <p>note</p> --><span>"
                        + "<BR/>end</span>"));
    }

    @Test
    public void topicListSortsNewestFirstAndKeepsOneOfEachTopic() {
        TopicList byId = new TopicList();
        // All added values are 0, so the order is by id, largest first, and the second 9 is
        // dropped.
        byId.addAll(Arrays.asList(topic(5, 0), topic(9, 0), topic(7, 0), topic(9, 0)));
        assertEquals(Arrays.asList(9L, 7L, 5L), ids(byId));

        TopicList byAdded = new TopicList();
        // With distinct added values the order follows added, largest first (300, 200, 100 gives
        // 5, 7, 9), whatever the ids.
        byAdded.addAll(Arrays.asList(topic(5, 300), topic(9, 100), topic(7, 200)));
        assertEquals(Arrays.asList(5L, 7L, 9L), ids(byAdded));
    }

    @Test
    public void cacheForgetsEntriesOlderThanTheirAge() {
        Cache cache = new Cache(app);
        cache.writeSerializable("hot_tags", new ArrayList<>(Arrays.asList("a")));
        assertNotNull(cache.readSerializable("hot_tags", 60000));
        // Back-dating the file by two minutes makes the entry older than the one-minute age (60000
        // ms) but not the 30 days (2592000000 ms); the next read shows that an expired read leaves
        // the entry in place.
        assertTrue(new File(app.getCacheDir(), "hot_tags").setLastModified(System.currentTimeMillis() - 120000));
        assertNull(cache.readSerializable("hot_tags", 60000));
        assertNotNull(cache.readSerializable("hot_tags", 2592000000L));
        assertNull(cache.readSerializable("absent", 60000));
        assertNull(cache.read("absent"));

        cache.write("image_1", "one");
        cache.write("other", "two");
        // Removal is by key prefix: image_1 goes and other stays.
        cache.removeAll("image_");
        assertFalse(cache.exist("image_1"));
        assertEquals("two", cache.read("other"));
    }

    @Test
    public void handlersKeepWhatParsedBeforeAnErrorAndFillOptionalFields() {
        // One entry is wrapped in Term and one is bare, and both are kept. The one with count 5 is
        // expected first, and the one without author_description reads it as empty.
        List<Taxonomy> terms = new TaxonomyListHandler().parse("[{\"Term\": {\"term_taxonomy_id\": \"1\", "
                + "\"name\": \"a\", \"count\": 2}}, {\"term_taxonomy_id\": \"2\", \"name\": \"b\", \"count\": 5, "
                + "\"author_description\": \"d\"}]");
        assertEquals("b", terms.get(0).getTitle());
        assertEquals("", terms.get(1).getAuthorDescription());
        // Of three entries, the first has no count and the last has neither id nor count; two are
        // expected back, so what parsed before the failing entry is kept.
        assertEquals(2, new TaxonomyListHandler().parse("[{\"term_taxonomy_id\": \"1\", \"name\": \"a\"}, "
                + "{\"term_taxonomy_id\": \"2\", \"name\": \"b\", \"count\": 3}, {\"name\": \"c\"}]").size());

        assertEquals(1, new CategoryListHandler().parse("[{\"id\": \"1\", \"name\": \"a\", \"parent\": \"0\", "
                + "\"term_taxonomy_id\": \"11\"}, {\"id\": \"2\"}]").size());
        assertEquals(1, new CommentListHandler(4).parse("[{\"Comment\": {\"comment_ID\": \"1\", "
                + "\"comment_post_ID\": \"4\", \"comment_author\": \"a\", \"comment_content\": \"c\", "
                + "\"comment_date\": \"d\"}}, {\"Comment\": {}}]").size());

        TopicList topics = new TopicListHandler().parse("[{\"Post\": {\"ID\": \"3\", \"post_title\": \"x\", "
                + "\"post_date\": \"2026-11-02 08:15:00\", \"thumbnail\": \"data:image/png;base64,AB\\r\\nCD\"}}, "
                + "{\"Post\": {\"ID\": \"2\", \"post_title\": \"y\", \"post_date\": \"2026-11-01 08:15:00\"}}]");
        // first is ID 3, whose thumbnail loses its CR LF; the topic without a thumbnail gets an
        // empty string.
        assertEquals("ABCD", topics.first().getThumbnailBase64());
        assertEquals("", topics.last().getThumbnailBase64());
        // An empty reply yields a topic object marked invalid, not null and not an exception.
        assertFalse(new TopicHandler().parse("").isValid());
    }

    @Test
    public void savedTopicPagesRunNewestFirst() {
        TopicDbHelper db = new TopicDbHelper(app);
        // Topics are created in the order 3, 1, 2 with a pause between each, so every one is newer
        // than the last. Pages of two are expected as 2, 1 and then 3: by creation order, not by
        // id.
        for (long id : new long[] {3, 1, 2}) {
            db.create(topic(id, 0));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        db.close();
        TopicListDbHelper first = new TopicListDbHelper(app, 1, 2);
        assertEquals(Arrays.asList(2L, 1L), ids(first.fetch()));
        first.close();
        TopicListDbHelper second = new TopicListDbHelper(app, 2, 2);
        assertEquals(Arrays.asList(3L), ids(second.fetch()));
        second.close();
    }

    @Test
    public void topicListPagesAreCachedTenMinutesEachUnderItsOwnRequest() {
        TopicListLoader first = new TopicListLoader(app, false);
        TopicList cached = new TopicList();
        cached.add(topic(1, 0));
        // The cache name is tll_ plus the hash of the loader's address and parameters, so writing
        // under it makes getResult return the planted list.
        String name = "tll_" + first.builder.getRequestHash();
        new Cache(app).writeSerializable(name, cached);
        assertEquals(Arrays.asList(1L), ids(first.getResult()));

        // 660000 ms is eleven minutes, past the ten-minute limit, so a new loader with the same
        // request loads afresh.
        assertTrue(new File(app.getCacheDir(), name).setLastModified(System.currentTimeMillis() - 660000));
        assertEquals(Arrays.asList(108L, 107L, 106L, 105L, 104L), ids(new TopicListLoader(app, false).getResult()));
        TopicListLoader later = new TopicListLoader(app, false);
        // The extra parameter changes the request hash and so the cache name; the expected ids
        // continue below 104.
        later.builder.addParam(new ExtendedNameValuePair("high_id", "104"));
        assertEquals(Arrays.asList(103L, 102L, 101L), ids(later.getResult()));
    }
}
