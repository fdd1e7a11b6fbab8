/*
 * A view-less notification that shows only an LED command for the given page index, for 1.2
 * seconds.
 */
package com.ralrevio.bolt.service.notif;

class BNotif_PageIndex extends BNotif {

    final BLedManager.BLedCmd ledCmd;
    final int pageIndex;

    BNotif_PageIndex(int pageIndex) {
        ledCmd = BLedPatternFactory.CHANGE_PAGE(pageIndex);
        this.pageIndex = pageIndex;
    }
    
    @Override
    public String toString() {
        return "BNotif_PageChanged [pageIndex=" + pageIndex + "]";
    }
    
    /**
     * Unlike the navigation notifications, no config flag is checked here.
     */
    @Override
    BLedManager.BLedCmd getLedCmd() {
        return ledCmd;
    }

    @Override
    long getLifeTimeMs() {
        return 1200;
    }
    
}
