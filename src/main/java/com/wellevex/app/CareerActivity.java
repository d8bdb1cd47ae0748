package com.wellevex.app;

/** करियर मार्गदर्शन — sector_career.json पर SectorListActivity। */
public class CareerActivity extends SectorListActivity {
    @Override protected String asset() { return "sector_career.json"; }
}
