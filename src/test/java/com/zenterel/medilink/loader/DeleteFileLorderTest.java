/*
 * Tests DeleteFileLorder against a real Realm file and temporary directories. Each title is stored
 * as a folder holding one page, plus a shelf row and tag, search and table-of-contents rows keyed
 * by its id. Running the loader synchronously on a list of ids must delete the folder, reset the
 * shelf status to 0 and drop the dependent rows for titles whose folder exists. Other titles,
 * titles without a folder and ids with no rows must be left alone.
 */
package com.zenterel.medilink.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.InformationItem;
import com.zenterel.medilink.models.ReadItem;
import com.zenterel.medilink.models.ReadItemContents;
import com.zenterel.medilink.models.ReadItemFirstFilesList;
import com.zenterel.medilink.models.ReadItemTabItem;
import com.zenterel.medilink.models.SearchIItem;
import com.zenterel.medilink.models.TagItem;
import com.zenterel.medilink.models.TocFirstItem;
import com.zenterel.medilink.models.TocSecondItem;
import com.zenterel.medilink.models.TocThirdItem;
import com.zenterel.medilink.util.RealmMigrations;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import io.realm.Realm;
import io.realm.RealmConfiguration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeleteFileLorderTest {
    private Realm realm;

    @Before
    public void setUp() {
        // Realm must be initialised with a context before any configuration is built.
        Realm.init(RuntimeEnvironment.getApplication());
        // Builds the config for library.realm at schema version 1 with the listed model modules;
        // it is made the default, so every Realm.getDefaultInstance call reads the same file.
        RealmConfiguration config = new RealmConfiguration.Builder().name("library.realm").schemaVersion(1L)
                .migration(new RealmMigrations()).modules(new BookShelfItem(), new InformationItem(), new SearchIItem(), new TagItem(), new ReadItem(), new ReadItemContents(),
                        new ReadItemFirstFilesList(), new ReadItemTabItem(), new TocThirdItem(), new TocSecondItem(), new TocFirstItem())
                .build();
        Realm.setDefaultConfiguration(config);
        realm = Realm.getDefaultInstance();
    }

    private File storeTitle(String id) throws Exception {
        // Each title gets its own fresh temporary directory with one page file, so the folder to
        // delete is never empty.
        File dir = Files.createTempDirectory("title").toFile();
        Files.writeString(new File(dir, "index.html").toPath(), "<p>page</p>");
        BookShelfItem item = new BookShelfItem();
        item.setId(id);
        item.setDir_path(dir.getPath());
        // Status 8 is the stored value the delete test expects to drop to 0 and the kept titles to
        // keep.
        item.setStatus(8);
        // All four rows carry the title's id as contents_id, which is the field the assertions
        // query by.
        realm.executeTransaction(r -> {
            r.copyToRealmOrUpdate(item);
            r.copyToRealmOrUpdate(new TagItem(id + "-t", "a.html", 0, id));
            r.copyToRealmOrUpdate(new SearchIItem(id + "-s", "kw", "entry", 1, "r", "title", "body", 0, id, "t", ""));
            r.copyToRealmOrUpdate(new TocFirstItem(id + "-c", "i", "chapter", id));
        });
        return dir;
    }

    @Test
    public void deletesTheTitlesFilesAndRowsAndKeepsOthers() throws Exception {
        File deleted = storeTitle("DEL1");
        File kept = storeTitle("KEEP1");

        // loadInBackground is called directly, so the deletion runs on the test thread and is
        // finished when the call returns.
        new DeleteFileLorder(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList("DEL1"))).loadInBackground();

        assertFalse(deleted.exists());
        // The shelf row itself stays, with its status reset to 0, while the dependent rows are
        // gone.
        assertEquals(0, realm.where(BookShelfItem.class).equalTo("id", "DEL1").findFirst().getStatus());
        assertNull(realm.where(TagItem.class).equalTo("contents_id", "DEL1").findFirst());
        assertNull(realm.where(SearchIItem.class).equalTo("contents_id", "DEL1").findFirst());
        assertNull(realm.where(TocFirstItem.class).equalTo("contents_id", "DEL1").findFirst());

        // The other title keeps its status, its single tag row and its folder.
        assertEquals(8, realm.where(BookShelfItem.class).equalTo("id", "KEEP1").findFirst().getStatus());
        assertEquals(1, realm.where(TagItem.class).equalTo("contents_id", "KEEP1").findAll().size());
        assertEquals(true, kept.exists());
    }

    @Test
    public void aTitleWhoseFolderIsGoneKeepsItsRows() throws Exception {
        File dir = storeTitle("GONE1");
        // The folder has to be emptied first, because File.delete removes only an empty directory.
        new File(dir, "index.html").delete();
        dir.delete();

        // MISSING has no rows at all; the test passes only if the call still completes.
        new DeleteFileLorder(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList("GONE1", "MISSING"))).loadInBackground();

        // With its folder already gone, the title keeps status 8 and its tag row.
        assertEquals(8, realm.where(BookShelfItem.class).equalTo("id", "GONE1").findFirst().getStatus());
        assertEquals(1, realm.where(TagItem.class).equalTo("contents_id", "GONE1").findAll().size());
    }
}
