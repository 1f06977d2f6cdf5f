/*
 * Empty marker event; the main activity only logs its arrival.
 */
package net.cymero.download.tiktokcopy.event;

public class RefreshEvent {
}
