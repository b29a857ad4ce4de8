package com.android.quasatro.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DocumentsBucketTest {
    static final String AUTHORITY = "test.documents";
    static final List<Object[]> CHILDREN = new ArrayList<>();

    public static class TreeProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : CHILDREN)
                cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    Context context;
    Uri tree;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        try {
            WorkManager.initialize(context, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyInitialized) {
            // one WorkManager serves every test of the run
        }
        Robolectric.setupContentProvider(TreeProvider.class, AUTHORITY);
        tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:Docs");
        CHILDREN.clear();
    }

    static Object[] row(String name) {
        return new Object[]{"primary:Docs/" + name, "application/zip", name, 1000L, 0, 42L};
    }

    List<String> indexedNames(DocumentsBucket bucket) {
        return bucket.queryCursor((cursor, data) -> cursor.getString(0), true,
                new String[]{"_display_name"}, null, null);
    }

    @Test
    public void indexesAcceptedDocumentsOfATreeAndDropsStaleOnesOnRescan() {
        DocumentsBucket bucket = DocumentsBucket.getInstance(context, "TEST");
        CHILDREN.add(row("a.qcm"));
        CHILDREN.add(row("b.txt"));

        List ids = bucket.indexUris(state -> state.first.getString(2).endsWith(".qcm"), false, tree);

        assertEquals(1, ids.size());
        assertEquals(List.of("a.qcm"), indexedNames(bucket));
        List<Uri> data = bucket.queryCursor((cursor, uri) -> uri, true, new String[]{"document_id"}, null, null);
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Docs/a.qcm"), data.get(0));

        CHILDREN.clear();
        CHILDREN.add(row("c.qcm"));
        bucket.indexUris(null, false, tree);

        assertEquals(List.of("c.qcm"), indexedNames(bucket));
    }

    @Test
    public void aRescanOfAFolderNamedWithParenthesesDropsStaleOnes() {
        DocumentsBucket bucket = DocumentsBucket.getInstance(context, "PARENTHESES");
        Uri folder = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:Quiz (1)");
        CHILDREN.add(new Object[]{"primary:Quiz (1)/a.qcm", "application/zip", "a.qcm", 1000L, 0, 42L});
        bucket.indexUris(null, false, folder);

        CHILDREN.clear();
        CHILDREN.add(new Object[]{"primary:Quiz (1)/c.qcm", "application/zip", "c.qcm", 1000L, 0, 42L});
        bucket.indexUris(null, false, folder);

        assertEquals(List.of("c.qcm"), indexedNames(bucket));
    }

    @Test
    public void removesRowsByDataAndAll() {
        DocumentsBucket bucket = DocumentsBucket.getInstance(context, "REMOVE");
        CHILDREN.add(row("a.qcm"));
        CHILDREN.add(row("b.qcm"));
        bucket.indexUris(null, false, tree);

        assertTrue(bucket.removeByData(DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Docs/a.qcm")));
        assertEquals(List.of("b.qcm"), indexedNames(bucket));
        assertEquals(1, bucket.deleteAll());
        assertTrue(indexedNames(bucket).isEmpty());
    }
}
