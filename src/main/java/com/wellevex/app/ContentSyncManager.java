package com.wellevex.app;

import android.content.Context;

/**
 * Online content-library sync, run by PscApp at start: refreshes the admin PDFs and videos in the
 * background so AdminContentMerger's cache holds them when the tabs open.
 */
public final class ContentSyncManager {

    private ContentSyncManager() {}

    public static void sync(Context ctx) {
        AdminContentMerger.fetchAdminPdfs(ctx, (pdfs, fromCache) -> { });
        AdminContentMerger.fetchAdminVideos(ctx, (videos, removeDeleted) -> { });
    }
}
