// Stand-in for the Evernote Android SDK's EvernoteNoteStoreClient, written from this app's calls
// (EvernoteSyncService: listNotebooks, findNotesMetadata, getNote). Answers from the local note
// store by the filter, offset and page size passed; returns copies, so callers can't change it. Each
// call counts against the store's hourly budget (EDAMSystemException RATE_LIMIT_REACHED past it).
package com.evernote.client.android.asyncclient;

import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteSortOrder;
import com.evernote.edam.type.Notebook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EvernoteNoteStoreClient {

    private final LocalNoteStore mStore;

    EvernoteNoteStoreClient(LocalNoteStore store) {
        mStore = store;
    }

    public List<Notebook> listNotebooks() throws EDAMSystemException {
        mStore.call();
        List<Notebook> result = new ArrayList<>();
        for (Notebook notebook : mStore.notebooks) {
            result.add(new Notebook(notebook));
        }
        return result;
    }

    /**
     * Notes of the filter's notebook (all notes when none is set), sorted by the filter's order
     * (store order when none is set; descending unless ascending is set), then maxNotes of them
     * from offset. Metadata holds the guid plus the fields the result spec asks for.
     */
    public NotesMetadataList findNotesMetadata(NoteFilter filter, int offset, int maxNotes,
                                               NotesMetadataResultSpec resultSpec) throws EDAMSystemException {
        mStore.call();
        List<Note> matches = new ArrayList<>();
        for (Note note : mStore.notes) {
            if (!filter.isSetNotebookGuid() || filter.getNotebookGuid().equals(note.getNotebookGuid())) {
                matches.add(note);
            }
        }
        Comparator<Note> order = filter.isSetOrder() ? comparator(NoteSortOrder.findByValue(filter.getOrder())) : null;
        if (order != null) {
            Collections.sort(matches, filter.isAscending() ? order : Collections.reverseOrder(order));
        }

        int from = Math.max(0, Math.min(offset, matches.size()));
        int to = Math.min(matches.size(), from + Math.max(0, maxNotes));
        NotesMetadataList list = new NotesMetadataList(Math.max(0, offset), matches.size(), new ArrayList<>());
        for (Note note : matches.subList(from, to)) {
            NoteMetadata meta = new NoteMetadata();
            meta.setGuid(note.getGuid());
            if (resultSpec.isIncludeTitle()) meta.setTitle(note.getTitle());
            if (resultSpec.isIncludeContentLength()) meta.setContentLength(note.getContentLength());
            if (resultSpec.isIncludeCreated()) meta.setCreated(note.getCreated());
            if (resultSpec.isIncludeUpdated()) meta.setUpdated(note.getUpdated());
            if (resultSpec.isIncludeUpdateSequenceNum()) meta.setUpdateSequenceNum(note.getUpdateSequenceNum());
            if (resultSpec.isIncludeNotebookGuid()) meta.setNotebookGuid(note.getNotebookGuid());
            list.addToNotes(meta);
        }
        list.setUpdateCount(mStore.updateCount);
        return list;
    }

    /** Resources are not kept by the local store, so only withContent matters. */
    public Note getNote(String guid, boolean withContent, boolean withResourcesData,
                        boolean withResourcesRecognition, boolean withResourcesAlternateData)
            throws EDAMNotFoundException, EDAMSystemException {
        mStore.call();
        for (Note stored : mStore.notes) {
            if (stored.getGuid().equals(guid)) {
                Note note = new Note(stored);
                if (!withContent) {
                    note.unsetContent();
                }
                return note;
            }
        }
        EDAMNotFoundException notFound = new EDAMNotFoundException();
        notFound.setIdentifier("Note.guid");
        notFound.setKey(guid);
        throw notFound;
    }

    private static Comparator<Note> comparator(NoteSortOrder sortOrder) {
        if (sortOrder == null) {
            return null;
        }
        switch (sortOrder) {
            case CREATED:
                return (a, b) -> Long.compare(a.getCreated(), b.getCreated());
            case UPDATED:
                return (a, b) -> Long.compare(a.getUpdated(), b.getUpdated());
            case UPDATE_SEQUENCE_NUMBER:
                return (a, b) -> Integer.compare(a.getUpdateSequenceNum(), b.getUpdateSequenceNum());
            case TITLE:
                return (a, b) -> a.getTitle().compareTo(b.getTitle());
            default:
                // RELEVANCE has no meaning without search words: store order.
                return null;
        }
    }
}
