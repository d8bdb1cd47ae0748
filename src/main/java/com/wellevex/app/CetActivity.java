package com.wellevex.app;

/** CET (समान पात्रता परीक्षा) — sector_cet.json पर SectorListActivity। */
public class CetActivity extends SectorListActivity {
    @Override protected String asset() { return "sector_cet.json"; }
}
