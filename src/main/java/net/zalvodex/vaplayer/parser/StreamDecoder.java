package net.zalvodex.vaplayer.parser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the player's HTTP request to the local proxy: collects the bytes until the request head
 * is complete, and parses its Range header.
 */
public class StreamDecoder {
    private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");
    private static final Pattern RANGE = Pattern.compile("(?im)^Range:\\s*bytes=(\\d*)-(\\d*)");

    private String localHostPort;
    private String remoteHostPort;
    private ByteArrayOutputStream received = new ByteArrayOutputStream();

    /**
     * remotePort is -1 when the source url has none.
     */
    public StreamDecoder(String remoteHost, int remotePort, String localHost, int localPort) {
        remoteHostPort = remoteHost + ((remotePort == -1) ? "" : ":" + remotePort);
        localHostPort = localHost + ":" + localPort;
    }

    /**
     * Adds len bytes of buf. Returns null until the blank line that ends the request head has
     * arrived, then the head, with its Host header naming the source instead of the proxy.
     */
    public byte[] decode(byte[] buf, int len) {
        received.write(buf, 0, len);
        String text = new String(received.toByteArray(), LATIN_1);
        int end = text.indexOf("\r\n\r\n");
        if (end == -1) return null;
        return text.substring(0, end + 4).replace("Host: " + localHostPort, "Host: " + remoteHostPort).getBytes(LATIN_1);
    }

    /**
     * "Range: bytes=400-" gives start 400. A suffix range ("bytes=-100") counts from the end when
     * the size is known (knownFileSize > 0), otherwise it starts at 0. Without a Range header
     * hasRange is false and start 0.
     */
    public ChunkInfo parseChunk(byte[] request, long knownFileSize) {
        ChunkInfo info = new ChunkInfo();
        Matcher m = RANGE.matcher(new String(request, LATIN_1));
        if (m.find()) {
            info.hasRange = true;
            if (m.group(1).length() > 0) {
                info.start = Long.parseLong(m.group(1));
            } else if (m.group(2).length() > 0 && knownFileSize > 0) {
                info.start = Math.max(knownFileSize - Long.parseLong(m.group(2)), 0);
            }
        }
        return info;
    }

    public static class ChunkInfo {
        public long start = 0;
        public boolean hasRange = false;
    }
}
