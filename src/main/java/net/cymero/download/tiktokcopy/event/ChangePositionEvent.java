package net.cymero.download.tiktokcopy.event;

/**
 * 修改viewpager位置到1
 */
public class ChangePositionEvent {
}
