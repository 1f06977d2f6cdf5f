/*
 * Carries the pager index that the main activity posts whenever a page is selected.
 */
package net.cymero.download.tiktokcopy.event;

/**
 * 切换viewpoint的项目
 */
public class PageSelectedEvent {
    int position=0;
    public PageSelectedEvent(int pos){
        this.position=pos;
    }

    public int getPosition() {
        return position;
    }
}
