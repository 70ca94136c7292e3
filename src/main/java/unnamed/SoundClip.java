/*
 * Wraps encoded audio bytes in a small chain of linked nodes and picks a MIME type from the first
 * byte of the data. The public constructor stores the data in one node, then builds a head node
 * whose parent carries the content type and links through next to that data node. A first byte
 * that matches no case leaves the type as "Undefined".
 */
package unnamed;

import javax.microedition.media.Player;

public final class SoundClip {

    public byte[] data;
    public SoundClip parent;
    public SoundClip next;
    public Player player;
    public String contentType;
    public SoundClip head;
    public int size;

    private SoundClip(int mode) {
        // Mode 1 gives the node a mode 2 parent; mode 2 starts with an empty content type and a
        // bare node as next; other modes leave every field unset.
        switch (mode) {
            case 1:
                this.parent = new SoundClip(2);
                break;
            case 2:
                this.contentType = "";
                this.next = new SoundClip(0);
            default:
        }
    }

    private SoundClip(SoundClip parent, String contentType) {
        this.parent = new SoundClip(2);
        this.parent.contentType = contentType;
        this.parent.next = parent;
    }

    public SoundClip(byte[] data, int size) {
        this.size = size;
        SoundClip node = new SoundClip(0);
        node.data = data;
        String type = "Undefined";
        // data must hold at least one byte; its first byte chooses the MIME type stored on the
        // head's parent node.
        switch (data[0]) {
            case 35:
                type = "audio/amr";
                break;
            case 73:
            case -1:
                type = "audio/mpeg";
                break;
            case 77:
                type = "audio/midi";
                break;
            case 82:
                type = "audio/x-wav";
                break;
            default:
                break;
        }

        this.head = new SoundClip(node, type);
    }
}
