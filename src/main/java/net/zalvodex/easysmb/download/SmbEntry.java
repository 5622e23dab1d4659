package net.zalvodex.easysmb.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import net.zalvodex.easysmb.utils.SmbDatabaseHelper;

public class SmbEntry {
    public Context context;

    public String name;
    public String domain;
    public String host;
    public String path;

    public String username;
    public String password;

    public String color;

    public int id;

    /**
     * Neither constructor sets this; it stays null until setAuth is called.
     */
    public NtlmPasswordAuthentication auth;

    public String buildUrl(String remoteFolder) {
        if (remoteFolder.equals("/"))
            remoteFolder = "";

        if (remoteFolder.startsWith("/")) {
            remoteFolder = remoteFolder.substring(1);
        }

        String url = "smb://" + host + remoteFolder;

        return url;
    }

    public String toRelativePath(String absolutePath) {
        return absolutePath.replace("smb://" + host, "/");
    }

    public SmbEntry(
            String nameC,
            String domainC,
            String host,
            String path,
            String usernameC,
            String passwordC,
            String colorC,
            Context ctx
    ) {
        name = nameC;
        domain = domainC;
        this.host = host;
        this.path = buildUrl(path);
        username = usernameC;
        password = passwordC;
        color = colorC;

        // These settings are static jcifs configuration shared by all entries, not per-entry
        // state.
        Config.setProperty( "jcifs.smb.client.dfs.disabled", "true" );

        Config.setProperty("jcifs.resolveOrder", "DNS");
        Config.setProperty("resolveOrder", "DNS");
        Config.setProperty("jcifs.smb.client.rcv_buf_size", "262144");
        Config.setProperty("jcifs.smb.client.snd_buf_size", "262144");

        context = ctx;
    }

    /**
     * Reads the row whose id_smb matches. Only this constructor sets id; entries built from fields
     * keep id 0.
     */
    public SmbEntry(int ID, Context ctx) {
        String selectQuery = "SELECT * FROM smb WHERE id_smb = '" + ID + "'";

        SmbDatabaseHelper helper = new SmbDatabaseHelper(ctx);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        c.moveToFirst();

        id = ID;
        name = c.getString(c.getColumnIndex("smb_name"));
        domain = c.getString(c.getColumnIndex("smb_domain"));
        host = c.getString(c.getColumnIndex("smb_host"));
        path = buildUrl(c.getString(c.getColumnIndex("smb_path")));
        username = c.getString(c.getColumnIndex("smb_username"));
        password = c.getString(c.getColumnIndex("smb_password"));
        color = c.getString(c.getColumnIndex("smb_color"));

        // Cursor, database and helper are closed once the fields are copied, so the entry holds no
        // database handle.
        c.close();
        db.close();
        helper.close();

        Config.setProperty( "jcifs.smb.client.dfs.disabled", "true" );
        Config.setProperty("jcifs.resolveOrder", "DNS");
        Config.setProperty("resolveOrder", "DNS");

        Config.setProperty("jcifs.smb.client.rcv_buf_size", "262144");
        Config.setProperty("jcifs.smb.client.snd_buf_size", "262144");
        
        context = ctx;
    }

    public SmbFile createSmbFile(String path) {
        try {

            // Any failure here, such as a malformed URL, is rethrown unchecked, so callers can
            // catch IOException even though createSmbFile declares nothing.
            NtlmPasswordAuthentication fileAuth = new NtlmPasswordAuthentication(domain, username, password);
            return new SmbFile(path, fileAuth);
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    public Context getContext() {
        return context;
    }

    public void setAuth(NtlmPasswordAuthentication auth){
        this.auth = auth;
    }

    //rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is erased, so the original throwable propagates unchanged. The RuntimeException
        // return type only lets callers write throw rethrowUnchecked(th) so the compiler sees the
        // path end.
        throw (T) thrown;
    }
}
