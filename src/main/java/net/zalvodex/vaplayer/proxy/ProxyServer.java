/*
 * Runs a loopback HTTP server that stands in for a media url, so a player can read an smb file
 * over http while it is cached. setup picks the source and cache files, getProxyUrl rewrites the
 * url to this server and records the upstream host and port, and start runs one thread that
 * accepts and fully serves one request at a time. Each request is answered from the finished cache
 * file, from the partial file, or by streaming from the share while writing each chunk at its
 * offset in the partial file, which is renamed once the recorded ranges cover the whole file.
 */
package net.zalvodex.vaplayer.proxy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.NtlmPasswordAuthentication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import net.zalvodex.easysmb.account.UserSync;
import net.zalvodex.easysmb.utils.PreferenceStore;
import net.zalvodex.vaplayer.parser.StreamDecoder;
import net.zalvodex.vaplayer.services.VAPlayerService;
import net.zalvodex.vaplayer.util.AppUtils;

public class ProxyServer {
    /**
     * Bound only in the constructor; stop sets it to null, so an instance cannot accept again
     * after stop.
     */
    private ServerSocket serverSocket = null;
    /**
     * Keeps the accept loop running; stop clears it.
     */
    private boolean serving;
    /**
     * Upstream port taken from the source url, -1 when the url has none; passed with host to each
     * request's decoder.
     */
    private int port = -1;
    /**
     * Loopback port the system picked for serverSocket; proxy urls point here.
     */
    private int localPort;
    /**
     * Path of partialFile, captured when a request first sees a new source.
     */
    private String partialPath;
    /**
     * Cache file named after the source with an -ml suffix; streamed bytes are written into it at
     * their own offsets until it is complete.
     */
    public File partialFile;
    /**
     * Complete cached copy; once it exists, requests are served from it instead of the share.
     */
    private File localFile;
    /**
     * Size of the source, 0 while unknown; reset when a request sees a new source and filled from
     * the share's length.
     */
    private long fileSize = 0;
    private boolean isSmb;
    /**
     * True only when fileSize is positive and the partial file opened for writing; only then are
     * chunks cached.
     */
    private boolean sizeKnown;
    /**
     * localPath of the source that the shared request state (fileSize, ranges, useLocalFile)
     * belongs to; the serve loops stop once setup moves localPath away from it.
     */
    private String currentSource;
    private String localPath;
    private String sourceUrl;
    /**
     * Upstream host from the source url, set by getProxyUrl.
     */
    private String host;
    /**
     * Handler of the latest request; the accept loop closes it before waiting for the next one.
     */
    private ClientHandler clientHandler = null;
    /**
     * Half-open byte ranges streamed into the partial file for the current source; cleared when
     * the source changes.
     */
    private ArrayList<ByteRange> ranges = new ArrayList<ByteRange>();
    /**
     * Set after a failed share access so the next request may serve the partial file; cleared when
     * a request is served from cache or streamed from the share.
     */
    private boolean useLocalFile = false;
    /**
     * True while chunks from the share are being passed to the client.
     */
    private boolean streaming = false;
    /**
     * Held at this level, not in the handler, so closeClient can close it.
     */
    private InputStream input = null;
    private String fileName;
    private String cacheDir;
    private String smbDomain;
    private String smbUser;
    private String smbPassword;
    private Context context;
    /**
     * Share credentials built lazily from smbDomain, smbUser and smbPassword; setup resets them.
     */
    NtlmPasswordAuthentication smbAuth = null;
    /**
     * Checked before each chunk of the share stream; when true the stream loop ends.
     */
    public boolean seekRequested = false;


    public ProxyServer(Context context) {

        this.context = context;
        try {

            serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            localPort = serverSocket.getLocalPort();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the path of the fully cached file if it exists, otherwise the source url
     * rewritten to point at this proxy (smb urls are served as http).
     */
    public String getProxyUrl() {
        String proxyUrl;
        // A complete cached copy wins: the player gets a plain file path and the proxy is
        // bypassed.
        File f = new File(cacheDir + "/" + fileName);
        if (f.exists()) {
            proxyUrl = f.getAbsolutePath();
        } else {
            Uri uri = Uri.parse(sourceUrl);
            // Each request's StreamDecoder needs host and port, and they are set only here, so
            // this must run before the first request arrives.
            host = uri.getHost();
            port = uri.getPort();
            String hostPort = host + ((port == -1) ? "" : ":" + port);


            proxyUrl = sourceUrl.replace(hostPort, "127.0.0.1:" + localPort);

            if (proxyUrl.toLowerCase().contains("smb://")) {
                if (proxyUrl.contains("smb://")) proxyUrl = proxyUrl.replaceFirst("smb://", "http://");
                else if (proxyUrl.contains("SMB://")) proxyUrl = proxyUrl.replaceFirst("SMB://", "http://");
                // handle streams from the share only when isSmb is true; it is updated only when
                // no complete copy exists.
                isSmb = true;
            } else {
                isSmb = false;
            }
        }


        return proxyUrl;
    }

    /**
     * Call when finished with the ProxyServer
     */
    public void stop() {
        // Clearing the flag first lets the accept loop exit when closing the socket makes accept
        // throw.
        serving = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
                serverSocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Configuring the proxy, giving it the required necessities such as the url of the current media and the cache limit
     *
     * @param cacheDirLocation The cache directory where all proxy files are stored
     * @param limit            The cache limit in MB
     * @param url              The current media's url
     */
    public void setup(String cacheDirLocation, int limit, String url, String domain, String username, String password) {
        cacheDir = cacheDirLocation;
        smbDomain = domain;
        smbUser = username;
        smbPassword = password;
        // Made again from these credentials by the next request.
        smbAuth = null;
        // mkdirs also creates missing parent folders and does nothing if the folder exists.
        new File(cacheDir).mkdirs();
        sourceUrl = url;
        Log.i("player4", url);

        fileName = url;
        // The last path segment is decoded and any slash produced by decoding is cut off again, so
        // fileName names a single file: a%2Fb.mp3 decodes to a/b.mp3 and gives b.mp3.
        fileName = Uri.decode(fileName.substring(fileName.lastIndexOf("/") + 1));
        fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        localPath = cacheDirLocation + "/" + fileName;
        localFile = new File(localPath);
        // The -ml suffix keeps an incomplete copy apart, so localFile exists only once streaming
        // has covered the whole source.
        partialFile = new File(cacheDirLocation + "/" + fileName + "-ml");
        // The MB limit is turned into bytes as a long so large limits do not overflow int: 500
        // gives 524288000.
        AppUtils.trimCache(cacheDir, limit * 1024L * 1024L);
        // A new source first tries the share rather than the partial file.
        useLocalFile = false;


    }

    /**
     * Proxy server implementation begins serving
     */
    public void start() {


        // The flag is set before the thread starts so the loop runs at least one accept.
        serving = true;
        Thread t = new Thread() {
            public void run() {
                while (serving) {
                    try {

                        // Several handle paths return without closing, so the previous request's
                        // socket and share stream are closed here before the next accept.
                        if (clientHandler != null) clientHandler.closeClient();
                        Socket client = serverSocket.accept();
                        // The ClientHandler constructor serves the whole request on this thread,
                        // so requests are handled one after another, never at the same time.
                        if (serving) clientHandler = new ClientHandler(client);

                    } catch (IOException e) {
                        // After stop closes serverSocket, accept throws and the loop ends on the
                        // cleared flag.
                        e.printStackTrace();
                    }
                }


            }
        };
        t.start();
    }

    public void notifyMediaScanner(Uri fileUri) {
        // Asks the media scanner to index the file; called when a partial file becomes the
        // complete copy.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(fileUri);
        context.sendBroadcast(intent);

    }

    /**
     * Serves one HTTP request from its constructor; its buffers, reader, writer and byte count
     * belong to that request alone.
     */
    private class ClientHandler {
        private Socket clientSocket = null;
        private Socket upstreamSocket = null;
        private StreamDecoder decoder = null;
        /**
         * Buffer for copying cached files to the client.
         */
        private byte[] buffer = new byte[1448];
        /**
         * Buffer for reading the incoming request bytes.
         */
        private byte[] readBuffer = new byte[1024];
        /**
         * Buffer for one chunk of the share stream, which is written to the cache and then to the
         * client.
         */
        private byte[] chunkBuffer = new byte[72400];
        /**
         * Start offset and range flag of the parsed request.
         */
        private StreamDecoder.ChunkInfo chunkInfo = null;
        private boolean localExists = false;
        private int bytesRead;
        private String header = "";
        private RandomAccessFile cacheWriter = null;
        private RandomAccessFile reader = null;

        /**
         * Bytes read from the share in this request; charged against the stored limit and recorded
         * as a cached range.
         */
        private long bytesCached = 0;

        private SmbFile smbFile = null;
        private File currentFile;
        private File partialFileRef;

        public ClientHandler(Socket client) {
            clientSocket = client;
            handle();
        }

        /**
         * Closes the client socket and the source stream, which holds an open file on the share.
         */
        public void closeClient() {
            // Nulling the fields makes a second call do nothing, since the accept loop may call
            // this after handle already did.
            try {
                if (clientSocket != null) {

                    clientSocket.close();
                    clientSocket = null;
                }
                if (input != null) {
                    Log.i("player4", "closeSockets");
                    input.close();
                    input = null;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns whether the credentials were set up; the callers fall back to serveLocalFile when
         * they were not.
         */
        private boolean createSmbAuth() {

            try {

                // If the constructor throws, smbAuth keeps its previous value and the return value
                // reflects that.
                smbAuth = new NtlmPasswordAuthentication(smbDomain, smbUser, smbPassword);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return smbAuth != null;

        }

        /**
         * Serves the partial file from the requested offset when the share cannot be read; with no
         * partial file nothing is sent and the accept loop later closes the socket.
         */
        private void serveLocalFile() {
            if (partialFile.exists()) {
                try {
                    reader = new RandomAccessFile(partialFile, "r");
                    if (chunkInfo.start > 0 || chunkInfo.hasRange) {
                        // Example: a 1000-byte partial file and start 400 give Content-Length 600
                        // and Content-Range bytes 400-999/1000.
                        header = "HTTP/1.1 206 Partial Content\r\nAccept-Ranges: bytes\r\nContent-Length: " + Long.toString(partialFile.length() - chunkInfo.start) +
                                "\r\nContent-Range: bytes " + Long.toString(chunkInfo.start) + "-" + Long.toString(partialFile.length() - 1) + "/" + partialFile.length() +
                                "\r\nContent-Type: application/octet-stream\r\n\r\n";
                        reader.seek(chunkInfo.start);
                    } else {
                        header = "HTTP/1.1 200 OK\r\nAccept-Ranges: bytes\r\nContent-Length: " + Long.toString(partialFile.length()) +
                                "\r\nContent-Disposition: attachment\r\nContent-Type: application/octet-stream\r\n\r\n";

                    }
                    Log.i("player4", header);
                    clientSocket.setSoTimeout(1500);
                    // The header is all ASCII, so its char count equals its byte count.
                    clientSocket.getOutputStream().write(header.getBytes(), 0, header.length());
                    // The copy stops at end of file, on a closed socket, or once setup has
                    // switched to another source.
                    while (((bytesRead = reader.read(buffer)) != -1) && !clientSocket.isClosed() && localPath.equals(currentSource)) {
                        clientSocket.getOutputStream().write(buffer, 0, bytesRead);
                    }

                    clientSocket.getOutputStream().flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (reader != null) {
                    try {

                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        public void handle() {
            // A new source (setup changed localPath) resets the per-source state; requests for the
            // same source keep fileSize and ranges.
            if (!localPath.equals(currentSource)) {
                useLocalFile = false;
                fileSize = 0;
                ranges.clear();
                ranges.trimToSize();
                currentSource = localPath;
                partialPath = partialFile.getAbsolutePath();
            }
            try {
                decoder = new StreamDecoder(host, port, "127.0.0.1", localPort);

                // Bytes are fed to the decoder until it returns a full request; parseChunk then
                // gives the start offset using the known fileSize.
                while (((bytesRead = clientSocket.getInputStream().read(readBuffer)) != -1) && localPath.equals(currentSource)) {
                    byte[] request = decoder.decode(readBuffer, bytesRead);
                    if (request != null) {
                        chunkInfo = decoder.parseChunk(request, fileSize);
                        break;
                    }
                }
                localExists = localFile.exists();
                // Cached serving happens when the complete copy exists, or when the partial file
                // exists and the last share access failed.
                if ((localExists || (partialFile.exists() && useLocalFile)) && localPath.equals(currentSource)) {
                    try {
                        // The complete copy is preferred; the partial file is used only when the
                        // complete one is missing.
                        if (!partialFile.exists() || !useLocalFile || localExists) {
                            reader = new RandomAccessFile(localFile, "r");
                            // Example: a 5000-byte file and start 1000 give 206 with
                            // Content-Length 4000 and Content-Range bytes 1000-4999/5000; start 0
                            // without a range gives 200 with the full length.
                            if (chunkInfo.start > 0 || chunkInfo.hasRange) {
                                header = "HTTP/1.1 206 Partial Content\r\nAccept-Ranges: bytes\r\nContent-Length: " + Long.toString(localFile.length() - chunkInfo.start) +
                                        "\r\nContent-Range: bytes " + Long.toString(chunkInfo.start) + "-" + Long.toString(localFile.length() - 1) + "/" + localFile.length() +
                                        "\r\nContent-Type: application/octet-stream\r\n\r\n";
                                reader.seek(chunkInfo.start);
                            } else {
                                header = "HTTP/1.1 200 OK\r\nAccept-Ranges: bytes\r\nContent-Length: " + Long.toString(localFile.length()) +
                                        "\r\nContent-Disposition: attachment\r\nContent-Type: application/octet-stream\r\n\r\n";

                            }
                        } else {
                            reader = new RandomAccessFile(partialFile, "r");
                            if (chunkInfo.start > 0 || chunkInfo.hasRange) {
                                header = "HTTP/1.1 206 Partial Content\r\nAccept-Ranges: bytes\r\nContent-Length: " + Long.toString(partialFile.length() - chunkInfo.start) +
                                        "\r\nContent-Range: bytes " + Long.toString(chunkInfo.start) + "-" + Long.toString(partialFile.length() - 1) + "/" + partialFile.length() +
                                        "\r\nContent-Type: application/octet-stream\r\n\r\n";
                                reader.seek(chunkInfo.start);
                            } else {
                                header = "HTTP/1.1 200 OK\r\nAccept-Ranges: bytes\r\nContent-Length: " + Long.toString(partialFile.length()) +
                                        "\r\nContent-Disposition: attachment\r\nContent-Type: application/octet-stream\r\n\r\n";

                            }
                        }
                        // The next request tries the share again instead of the partial file.
                        useLocalFile = false;
                        clientSocket.getOutputStream().write(header.getBytes(), 0, header.length());
                        while (((bytesRead = reader.read(buffer)) != -1) && !clientSocket.isClosed() && localPath.equals(currentSource)) {
                            clientSocket.getOutputStream().write(buffer, 0, bytesRead);
                        }

                        clientSocket.getOutputStream().flush();

                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    } finally {
                        if (reader != null) {

                            reader.close();
                        }
                    }
                    // Returns without closeClient; the accept loop closes the socket before the
                    // next accept.
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only smb sources are streamed from upstream; the steps below try the share twice,
            // then fall back to the partial file.
            if (isSmb) {
                if (smbAuth == null) {
                    if (!createSmbAuth()) {
                        useLocalFile = true;
                        serveLocalFile();
                        return;
                    }
                }
                Log.i("player4", "start smb " + sourceUrl);
                try {
                    smbFile = new SmbFile(sourceUrl, smbAuth);

                    Log.i("player4", "try get stream");
                    // The limit check and size lookup run while fileSize is still 0, normally on
                    // the first request for a source.
                    if (fileSize == 0) {
                        Log.i(VAPlayerService.TAG, "onabe smb try read " + net.zalvodex.easysmb.utils.AppUtils.formatFileSize(PreferenceStore.getStoredLong(context)));
                        // Without the unlimited flag, when the file is larger than the quota,
                        // the request ends without a response, and the accept loop closes the
                        // socket.
                        if (PreferenceStore.getStoredLong(context) < smbFile.length() && !PreferenceStore.getFlagU(context))
                        {
                            ((VAPlayerService) context).showTransferLimitNotification(PreferenceStore.getStoredLong(context));
                            // Example: with 100 MB left, a 150 MB file stops here while a 90 MB
                            // file continues.
                            return;
                        }
                        if (smbFile.isFile()) {
                            // A directory keeps fileSize at 0, which leads to the retry and then
                            // to the partial-file fallback.
                            fileSize = smbFile.length();
                        }
                        Log.i("player4", "urlsize " + fileSize);
                    }
                    sizeKnown = fileSize > 0;
                    if (sizeKnown) {
                        try {
                            // rwd writes each chunk's content to storage before write returns; if
                            // the file cannot be opened the stream is still served, just not
                            // cached.
                            cacheWriter = new RandomAccessFile(partialFile, "rwd");
                        } catch (FileNotFoundException e1) {
                            sizeKnown = false;
                            e1.printStackTrace();
                        }
                    }

                    input = new SmbFileInputStream(smbFile);
                    // Skipping the stream and seeking the writer to the same offset keeps cached
                    // bytes at their file positions: a request from 500000 is written from offset
                    // 500000.
                    if (chunkInfo.start > 0) {
                        input.skip(chunkInfo.start);
                        if (sizeKnown) {
                            cacheWriter.seek(chunkInfo.start);
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    // A null stream sends control into the retry below.
                    input = null;
                }
                try {
                    // Retries with freshly built credentials and a new SmbFile when the first
                    // attempt failed or found no size.
                    if (input == null || fileSize == 0) {


                        if (!createSmbAuth()) {
                            useLocalFile = true;
                            serveLocalFile();
                            return;
                        }

                        Log.i("player4", sourceUrl);
                        smbFile = new SmbFile(sourceUrl, smbAuth);
                        if (fileSize == 0 && smbFile.isFile()) {
                            fileSize = smbFile.length();

                        }
                        sizeKnown = fileSize > 0;
                        if (sizeKnown) {
                            try {

                                cacheWriter = new RandomAccessFile(partialFile, "rwd");
                            } catch (FileNotFoundException e1) {
                                sizeKnown = false;
                                e1.printStackTrace();
                            }
                        }
                        input = new SmbFileInputStream(smbFile);
                        if (chunkInfo.start > 0) {
                            input.skip(chunkInfo.start);
                            if (sizeKnown) {
                                cacheWriter.seek(chunkInfo.start);
                            }
                        }
                        // If the size is still unknown, the request is served from the partial
                        // file instead.
                        if (input == null || fileSize == 0) {


                            useLocalFile = true;
                            serveLocalFile();
                            return;

                        }
                    }
                } catch (Exception e) {
                    // Any failure in the retry also falls back to the partial file.
                    e.printStackTrace();
                    useLocalFile = true;
                    serveLocalFile();
                    return;
                }
                // The share works, so the next request will not take the partial-file path.
                useLocalFile = false;
                try {


                    Log.i("player4", "try read stream");

                    // Example: fileSize 5000000 and start 1000000 give Content-Length 4000000 and
                    // Content-Range bytes 1000000-4999999/5000000.
                    if (chunkInfo.start > 0 || chunkInfo.hasRange) {
                        header = "HTTP/1.1 206 Partial Content\r\nAccept-Ranges: bytes\r\nContent-Length: "
                                + Long.toString(fileSize - chunkInfo.start) +
                                "\r\nContent-Range: bytes " + Long.toString(chunkInfo.start) + "-" + Long.toString(fileSize - 1) + "/" + fileSize
                                + "\r\nContent-Type: application/octet-stream\r\n\r\n";

                    } else {
                        header = "HTTP/1.1 200 OK\r\nAccept-Ranges: bytes\r\nContent-Length: "
                                + Long.toString(fileSize) +
                                "\r\nContent-Disposition: attachment\r\nContent-Type: application/octet-stream\r\n\r\n";

                    }

                    Log.i("player4", "read strean header " + header);
                    clientSocket.getOutputStream().write(header.getBytes(), 0, header.length());
                    // Cleared right before the loop, so a seek flagged earlier does not end this
                    // transfer.
                    seekRequested = false;
                    Log.i("player4", "read strean " + sourceUrl);
                    streaming = false;
                    while (true) {
                        // The loop ends on a seek, a source switch, or end of stream; a client
                        // disconnect ends it through the write's IOException.
                        if (seekRequested || !localPath.equals(currentSource)) {
                            Log.i("player4", "break seek or " + seekRequested + " ");
                            break;
                        }
                        Log.i("player4", chunkBuffer + " ");
                        if ((bytesRead = input.read(chunkBuffer)) == -1) {
                            Log.i("player4", "break read");
                            break;
                        }
                        if (sizeKnown) {
                            // The chunk is cached and counted before it is sent, so bytes read are
                            // kept and charged even if the client write then fails.
                            cacheWriter.write(chunkBuffer, 0, bytesRead);
                        }
                        bytesCached += bytesRead;
                        streaming = true;
                        clientSocket.getOutputStream().write(chunkBuffer, 0, bytesRead);
                    }
                    Log.i("player4", "getOutputStream flushing file size: " + partialFile.length() + " -> " + localPath + " - " + currentSource);

                    clientSocket.getOutputStream().flush();

                    streaming = false;

                } catch (IOException e) {
                    Log.i("player4", "stream exception");
                    e.printStackTrace();
                }
            }

            if(!PreferenceStore.getFlagU(context)){
                // Without the unlimited flag, the bytes this request read from the share are
                // charged against the limit.
                long newLimit = PreferenceStore.getStoredLong(context) - bytesCached;
                // Example: 200 MB stored and 30 MB streamed leave 170 MB, which is also passed to
                // UserSync below.
                PreferenceStore.setStoredLong(newLimit, context);

                UserSync userLogger = new UserSync(context);
                userLogger.setAvailableBytes(newLimit);
            }

            // Closing here ends the share stream before the partial file is checked for
            // completion.
            closeClient();

            try {
                if (cacheWriter != null) {

                    cacheWriter.close();

                    currentFile = new File(currentSource);
                    partialFileRef = new File(partialPath);
                    // A range is recorded only while no complete copy exists and this request
                    // cached bytes; end is exclusive, so start 0 with 1000 bytes gives [0, 1000).
                    if (!currentFile.exists() && chunkInfo != null && bytesCached > 0) {
                        ByteRange r = new ByteRange();
                        r.setStart(chunkInfo.start);
                        r.setEnd(chunkInfo.start + bytesCached);
                        ranges.add(r);
                        // End of the cached prefix that starts at offset 0.
                        long last = 0;
                        if (fileSize > 0) {
                            // extend the contiguous cached prefix as far as the recorded ranges reach
                            for (int i = 0; i < ranges.size(); i++) {
                                for (int j = 0; j < ranges.size(); j++) {
                                    if ((ranges.get(j).start <= last) && (ranges.get(j).end > last)) {
                                        last = ranges.get(j).end;
                                    }
                                }
                            }
                            // For smb the file is complete when the prefix reaches fileSize:
                            // ranges [0, 2000000) and [2000000, 5000000) with fileSize 5000000
                            // give last 5000000, so the partial file is renamed.
                            if ((isSmb && fileSize == last) || (!isSmb && fileSize == (last - 1))) {

                                // After the rename localFile exists, so later requests and
                                // getProxyUrl use the complete copy.
                                partialFileRef.renameTo(currentFile);
                                notifyMediaScanner(Uri.fromFile(currentFile));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Half-open byte range [start, end) of the partial file filled by one streamed request; handle
     * reads the fields directly.
     */
    public class ByteRange {
        long start = 0;
        long end = 0;

        public void setStart(long value) {
            start = value;
        }

        public void setEnd(long value) {
            end = value;
        }
    }
}
