package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceStream extends InputStream {

    private InputStream stream;
    private int position;
    private int startOffset;
    /**
     * Bytes belonging to this entry; position counts the bytes consumed from startOffset onward.
     */
    public int limit;
    private String path;
    private int fileIndex;
    private int fileVersion;

    public ResourceStream(int index) throws IOException {
        this.position = 0;
        if (!GameEngine.indexLoaded) {
            GameEngine.loadIndex();
        }

        int[] info = GameEngine.getResourceInfo(index);
        this.fileIndex = info[0];
        this.startOffset = info[1];
        this.limit = info[2];
        this.fileVersion = info[3];
        this.path = new StringBuffer().append("/df").append(this.fileIndex).append("_").append(this.fileVersion).toString();
        // The cached stream is reused only when it need not move backwards: after an entry at
        // offset 100 was read for 50 bytes, the cache sits at 150, so an entry at 400 skips 250
        // bytes. Emptying the cache gives the stream a single owner.
        if (GameEngine.cachedStream != null && this.fileIndex == GameEngine.cachedFile && GameEngine.cachedVersion == this.fileVersion && GameEngine.cachedPosition <= this.startOffset) {
            this.stream = GameEngine.cachedStream;
            GameEngine.cachedStream = null;
            GameEngine.skipBytes(this.stream, this.startOffset - GameEngine.cachedPosition);
        } else {
            this.stream = GameEngine.midlet.getClass().getResourceAsStream(this.path);
            if (this.startOffset > 0) {
                GameEngine.skipBytes(this.stream, this.startOffset);
            }
        }

        this.position = 0;
    }

    @Override
    public final void close() throws IOException {
        // Any other cached stream is closed first; this stream stays open for reuse.
        if (GameEngine.cachedStream != null && GameEngine.cachedStream != this.stream) {
            GameEngine.cachedStream.close();
        }

        GameEngine.cachedStream = this.stream;
        GameEngine.cachedFile = this.fileIndex;
        GameEngine.cachedPosition = this.startOffset + this.position;
        GameEngine.cachedVersion = this.fileVersion;
    }

    @Override
    public final int read() throws IOException {
        if (this.position >= this.limit) {
            return -1;
        } else {
            ++this.position;
            return this.stream.read();
        }
    }

    @Override
    public final int read(byte[] buffer) throws IOException {
        return this.read(buffer, 0, buffer.length);
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        if (this.position >= this.limit) {
            return -1;
        } else {
            int requested = length;
            // Requests are cut to the bytes left, so reads stop at the end of the entry.
            if (this.position + length > this.limit) {
                requested = this.limit - this.position;
            }

            int read;
            if ((read = GameEngine.readBytes(this.stream, buffer, offset, requested)) != -1) {
                this.position += read;
            }

            return read;
        }
    }

    @Override
    public final int available() {
        // Reports the bytes left in the entry, not what the underlying stream holds.
        return this.limit - this.position;
    }

    @Override
    public final long skip(long n) throws IOException {
        long skipped;
        if ((skipped = GameEngine.skipBytes(this.stream, n)) > 0L) {
            this.position = (int) (this.position + skipped);
        }

        return skipped;
    }

    @Override
    public final void reset() throws IOException {
        // Reopens the file and skips to the entry start, so reading begins at the entry's first
        // byte.
        this.stream = GameEngine.midlet.getClass().getResourceAsStream(this.path);
        GameEngine.skipBytes(this.stream, this.startOffset);
        this.position = 0;
    }
}
