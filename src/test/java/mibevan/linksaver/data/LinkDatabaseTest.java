/*
 * Runs one LinkDatabase through insert, lookup, listing, retitle and delete on Robolectric's
 * application context.
 */
package mibevan.linksaver.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinkDatabaseTest {

    @Test
    public void storesFindsRetitlesAndDeletesLinks() throws Exception {
        LinkDatabase database = new LinkDatabase(RuntimeEnvironment.getApplication());
        // Sets the lower bound for the saved time: parsed back from its text, the time must fall
        // between this moment and the check.
        long before = System.currentTimeMillis();
        database.insertLink("https://a.example");
        database.insertLinkWithTitle("https://b.example", "B");
        assertTrue(database.containsLink("https://a.example"));
        // A longer link that shares the prefix does not count, because the match is exact.
        assertFalse(database.containsLink("https://a.example/other"));

        // A second helper on the same file sees both rows, newest first.
        List<LinkItem> links = new LinkDatabase(RuntimeEnvironment.getApplication()).getAllLinks();
        assertEquals("https://b.example", links.get(0).getLink());
        assertEquals("B", links.get(0).getTitle());
        // insertLink stores an empty title, not null.
        assertEquals("", links.get(1).getTitle());
        // kept on a 24-hour clock, to the millisecond
        long saved = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(links.get(1).getTime()).getTime();
        assertTrue(saved >= before && saved <= System.currentTimeMillis());

        database.updateTitle("A", "https://a.example");
        // After retitling a.example and deleting b.example, exactly one row remains, and it
        // carries the new title.
        database.deleteLink("https://b.example");
        links = database.getAllLinks();
        assertEquals(1, links.size());
        assertEquals("A", links.get(0).getTitle());
    }
}
