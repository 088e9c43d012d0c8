package com.zenterel.medilink;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenterel.medilink.fragment.MLVideoChapterFragment;
import com.zenterel.medilink.models.BookShelfItem;
import com.zenterel.medilink.models.MovieChapterItem;
import com.zenterel.medilink.models.MovieTopItem;

import io.realm.Realm;

/**
 * Chapter screen: the videos of one chapter (MLVideoChapterFragment, which lists them through
 * MovieTitleArrayAdapter) for the router's contents 2G00000 with a chapter_id and course_id.
 * The toolbar shows the contents title over "course > chapter".
 */
public class MLVideoChapterActivity extends MLVideoBaseActivity {
    /**
     * Fragment tag of the chapter list.
     */
    private static final String STACK_NAME = "VideoChapterBackStack";

    private String chapter_id;
    private String course_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);
        initVideoFrame();
        controllNavigationMenu(false);

        chapter_id = getIntent().getStringExtra("chapter_id");
        course_id = getIntent().getStringExtra("course_id");

        Realm realm = Realm.getDefaultInstance();
        MovieTopItem course = realm.where(MovieTopItem.class).equalTo("course_id", course_id).sort("display_order").findFirst();
        MovieChapterItem chapter = realm.where(MovieChapterItem.class).equalTo("chapter_id", chapter_id).findFirst();
        BookShelfItem contents = realm.where(BookShelfItem.class).equalTo("id", contents_id).findFirst();
        String course_title = course != null ? course.getCourse_title() : "";
        if (chapter != null) {
            subtitle_text.setText(course_title + " > " + chapter.getChapter_title());
        } else {
            subtitle_text.setText(course_title);
        }
        // The contents title and thumbnail go into the search rows the fragment writes for each
        // video.
        String contents_title = contents != null ? contents.getTitle() : "";
        String thumb = getIntent().getStringExtra("contents_thumbnail");
        if (thumb == null && contents != null) {
            thumb = contents.getThumbnail_url();
        }
        realm.close();

        // After recreation the FragmentManager restores the list itself.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(STACK_NAME) == null) {
            fragmentManager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.main_contents, MLVideoChapterFragment.newInstance(chapter_id, "", contents_title, course_title, course_id, thumb), STACK_NAME)
                    .commit();
        }
    }

    @Override
    public void onConnect() {
        super.onConnect();
        refreshList();
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
        refreshList();
    }

    private void refreshList() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(STACK_NAME);
        if (fragment instanceof MLVideoChapterFragment) {
            ((MLVideoChapterFragment) fragment).disprefresh();
        }
    }
}
