/*
 * Builds one listing entry and fixes at construction the values the list adapter reads: name,
 * size, date, path, directory and parent flags, source type, extension and mime type. All three
 * constructors use the same media rule. Directories get an empty mime type and no media flags. For
 * other entries the mime type comes from the lowercased extension, and substring checks on that
 * mime type set the image, video and audio flags. Only the two File constructors run the binary
 * check for textFile, so SMB entries keep it false. Only the named constructor sets iconName and
 * pinned; the others leave them empty and false.
 */
package net.zalvodex.easysmb.adapters;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import java.io.File;
import java.util.Date;

/**
 * One entry of a file listing, built from a local File, from an SmbFile, or with a caller-given
 * name. Media flags and mime type are fixed at construction.
 */
public class FileItem {
    /**
     * Source tag returned by getType. FileListAdapter checks for TYPE_SMBFILE before it looks for
     * a cached thumbnail.
     */
    public static final int TYPE_FILE = 2;

    public static final int TYPE_SMBFILE = 1;
    private SmbFile smbFile;

    private String name;
    /**
     * Boxed, so it can stay null when the SMB length call throws.
     */
    private Long size;
    private String path;
    private boolean isDirectory;
    private boolean isParent;
    private int type;
    private String extension;
    private boolean isImage;
    private boolean isVideo;
    private boolean isAudio;
    private boolean textFile;
    private Date modified;
    /**
     * Stays "" for directories, because the mime lookup runs only for non-directories.
     */
    private String mimeType;
    private File file;
    private String iconName;
    private boolean pinned;

    public FileItem(File file, boolean isParent) {
        this.file = file;

        // A parent entry always shows as "..", whatever the file's real name.
        this.name = isParent ? ".." : file.getName();
        this.size = file.length();
        this.modified = new Date(file.lastModified());
        this.path = file.getAbsolutePath();
        this.isDirectory = file.isDirectory();
        this.isParent = isParent;
        this.type = FileItem.TYPE_FILE;
        this.extension = net.zalvodex.easysmb.utils.AppUtils.getFileExtension(file);
        this.isImage = false;
        this.isVideo = false;
        this.isAudio = false;
        this.mimeType = "";
        // Directories keep mimeType "" and all media flags false.
        if (!isDirectory) {
            this.mimeType = net.zalvodex.easysmb.utils.AppUtils.getMimeType(extension.toLowerCase());

            if (this.mimeType.toLowerCase().contains("image")) {
                this.isImage = true;
            }

            // Video is also decided by the extension list. A file whose mime type does not say
            // "video" still counts as video if its lowercased extension is in videoExtensions.
            if (this.mimeType.toLowerCase().contains("video") || net.zalvodex.easysmb.Constants.FileTypes.videoExtensions.contains(extension.toLowerCase())) {
                this.isVideo = true;
            }

            if (this.mimeType.toLowerCase().contains("audio")) {
                this.isAudio = true;
            }
        }

        this.textFile = false;
        // isBinaryFile gets a new File for the same absolute path. Directories skip the check and
        // stay non-text.
        if (!isDirectory && !net.zalvodex.easysmb.utils.AppUtils.isBinaryFile(new File(this.path))) {
            this.textFile = true;
        }

        this.iconName = "";

        this.pinned = false;
    }

    /**
     * Builds an entry for a remote file. The path is the one the caller passes, not one read from
     * smbFile.
     */
    public FileItem(SmbFile smbFile, String path, boolean isParent) {
        this.smbFile = smbFile;
        // Strips one trailing slash, so a directory named "photos/" is listed as "photos". smbFile
        // may be null only when isParent is true. In that case this check is skipped, and the null
        // tests below give size 0, no date and an empty extension, while isDirectory is forced
        // true.
        this.name = isParent ? ".." : (smbFile.getName().endsWith("/") ? smbFile.getName().substring(0, smbFile.getName().length() - 1) : smbFile.getName());

        // If SmbException is thrown, fields not yet assigned keep their defaults: size stays null
        // when length() throws, and isDirectory stays false.
        try {
            // The ternary widens 0 to long, so a null smbFile gives a size of 0L, not null.
            this.size = smbFile == null ? 0 : smbFile.length();

            // A parent entry counts as a directory without asking the server.
            this.isDirectory = isParent ? true : smbFile.isDirectory();
        } catch (SmbException e) {
            e.printStackTrace();
        }
        // Stays null when there is no smbFile. FileListAdapter then shows no date text for the
        // directory.
        this.modified = smbFile == null ? null : new Date(smbFile.getLastModified());
        this.path = path;
        this.isParent = isParent;
        this.type = FileItem.TYPE_SMBFILE;
        this.extension = smbFile == null ? "" : net.zalvodex.easysmb.utils.AppUtils.getEntryExtension(smbFile);
        this.isImage = false;
        this.isVideo = false;
        this.isAudio = false;
        this.mimeType = "";
        // If isDirectory threw, the flag is still false, so the entry is treated as a file and
        // gets a mime type from its extension.
        if (!isDirectory) {
            this.mimeType = net.zalvodex.easysmb.utils.AppUtils.getMimeType(extension.toLowerCase());

            if (this.mimeType.toLowerCase().contains("image")) {
                this.isImage = true;
            }

            if (this.mimeType.toLowerCase().contains("video") || net.zalvodex.easysmb.Constants.FileTypes.videoExtensions.contains(extension.toLowerCase())) {
                this.isVideo = true;
            }

            if (this.mimeType.toLowerCase().contains("audio")) {
                this.isAudio = true;
            }
        }

        this.iconName = "";

        this.pinned = false;
    }

    /**
     * Builds an entry whose label and icon are given by the caller, for example a pinned shortcut.
     * The date, path, directory flag and extension still come from the file.
     */
    public FileItem(String name, String iconName, File file, boolean isParent, boolean pinned) {
        this.file = file;
        this.name = name;
        // The size is not read from the file and is always 0 for these entries.
        this.size = 0L;
        this.modified = new Date(file.lastModified());
        this.path = file.getAbsolutePath();
        this.isDirectory = file.isDirectory();
        this.isParent = isParent;
        this.type = FileItem.TYPE_FILE;
        this.extension = net.zalvodex.easysmb.utils.AppUtils.getFileExtension(file);
        this.isImage = false;
        this.isVideo = false;
        this.isAudio = false;
        this.mimeType = "";
        if (!isDirectory) {
            this.mimeType = net.zalvodex.easysmb.utils.AppUtils.getMimeType(extension.toLowerCase());

            if (this.mimeType.toLowerCase().contains("image")) {
                this.isImage = true;
            }

            if (this.mimeType.toLowerCase().contains("video") || net.zalvodex.easysmb.Constants.FileTypes.videoExtensions.contains(extension.toLowerCase())) {
                this.isVideo = true;
            }

            if (this.mimeType.toLowerCase().contains("audio")) {
                this.isAudio = true;
            }
        }

        this.textFile = false;
        if (!isDirectory && !net.zalvodex.easysmb.utils.AppUtils.isBinaryFile(new File(this.path))) {
            this.textFile = true;
        }

        // A non-empty iconName makes FileListAdapter use this icon instead of picking one from the
        // mime type.
        this.iconName = iconName;

        this.pinned = pinned;
    }

    public String getName() {
        return name;
    }

    public Long getSize() {
        return size;
    }

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public boolean isParent() {
        return isParent;
    }

    public int getType() {
        return type;
    }

    public String getExtension() {
        return extension;
    }

    public boolean isImage() {
        return isImage;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isAudio() {
        return isAudio;
    }

    public boolean isTextFile() {
        return textFile;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Date getModified() {
        return modified;
    }

    public String getIconName() {
        return iconName;
    }
}
