package com.ralleto.liveviewer.event;

/**
 * A frame or a message for a preview: type 0 is a text message, type 1 an image whose ARGB pixels
 * are in decodeBuf (width x height). Built with a null source, so it is not an EventObject.
 */
public class PacketEvent {
	public Object source;
	public int type;
	public String text;
	public int width;
	public int height;
	public int[] decodeBuf;

	public PacketEvent(Object source, int type, String text) {
		this.source = source;
		this.type = type;
		this.text = text;
	}
}
