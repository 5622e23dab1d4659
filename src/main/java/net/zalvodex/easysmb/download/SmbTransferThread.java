/*
 * Copies one file between local storage and an SMB share on its own thread, downloading or
 * uploading according to the direction passed in. run first checks the stored byte quota against
 * file_size, unless the PreferenceStore.getFlagU flag is set. It then opens both streams and lets
 * the TransferProgress constructor do the whole copy, which reports progress at most once per
 * updateIntervalMs and lowers the quota when the file is complete. The finally block then calls
 * onFinished with a summary object or onError with a TransferState. onStart fires from the
 * constructor on the creating thread; every other callback fires on this thread.
 */
package net.zalvodex.easysmb.download;

import android.util.Log;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import net.zalvodex.easysmb.Constants;
import net.zalvodex.easysmb.account.UserSync;
import net.zalvodex.easysmb.services.SmbDownloadService;
import net.zalvodex.easysmb.utils.AppUtils;
import net.zalvodex.easysmb.utils.PreferenceStore;

public class SmbTransferThread extends Thread {

	//speed parameters
    private long lastUpdateTime = System.currentTimeMillis(); //main member that controls speed
    private long timeoutMs = 20000;
    /**
     * Progress and speed reports are throttled to once per this many milliseconds. reportStart and
     * the copy loop both measure against lastUpdateTime.
     */
    private long updateIntervalMs = 1000; //interval for speed update in ms

    //counts transferred bytes
    public long bytesTransferred = 0;

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    private int mode;
    private JsonObject params;
    //execute control
    private boolean running = false;
    
    private SmbEntry smbEntry;
	private String interruption;

	//callbacks
    public interface TransferListener {
        void onStart();
        void onProgress(JsonObject progress);
        void onFinished(JsonObject pushResult, SmbEntry smb);
        void onBytesSpeed(Long speed);
        void onError(TransferState state, String interruption, SmbEntry smb);
    }

    public TransferListener listener = new TransferListener() {

        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(JsonObject progress) {

        }

        @Override
        public void onError(TransferState state, String interruption, SmbEntry smb) {

        }

        @Override
        public void onFinished(JsonObject record, SmbEntry smb) {

        }

        @Override
        public void onBytesSpeed(Long speed) {

        }

    };

    //constructor
    public SmbTransferThread(SmbEntry smb, JsonObject smbParams, int direction, TransferListener tListener) {

    	smbEntry = smb;
    	listener = tListener;
    	
    	Log.i(SmbDownloadService.logTag,"new SmbGetPut");
        this.params = smbParams;

        //set internal values
        bytesTransferred = 0;
        // The reporting clock starts at construction, not at start(), so a thread started late can
        // emit a first report from reportStart.
        lastUpdateTime = System.currentTimeMillis();
        running = true;
        mode = direction;


        //signal UI for start
        listener.onStart();
    }

    public void run() {
    	TransferState state = new TransferState();
    	File localFile = null;
    	String url;
    	running = true;
    	interruption = Constants.Transfer.Interruption.noInterruption;
    	// folder_to is used as a plain prefix: the local folder on download, the remote folder URL
    	// on upload. It must end with its separator, as in "/sdcard/Download/" + "a.txt".
    	String path = params.get("folder_to").getAsString();
    	try{
    		//single transfer
    		SmbFile remoteFile;
    		//check for remaining bytes
    	    if( PreferenceStore.getStoredLong(smbEntry.getContext()) < params.get("file_size").getAsLong() && !PreferenceStore.getFlagU(smbEntry.getContext())){
    	    	// With too few stored bytes, the remaining count is reported through onBytesSpeed
    	    	// and the copy is skipped. The return still runs the finally block with an empty
    	    	// error, so onFinished is called as well, with an empty name and ab_path.
    	    	listener.onBytesSpeed(PreferenceStore.getStoredLong(smbEntry.getContext()));
    	    	return;
    	    } else if (mode == Constants.Transfer.Direction.download) {
    	    	String remotePath = params.get("file_path").getAsString();
    	    	String[] pathArray = remotePath.split("/");
    	    	String filename = pathArray[pathArray.length - 1];
    	    	String remoteDir = AppUtils.getParentDir(remotePath, "/");
    	    	localFile = new File( path + filename);
    	    	state.file = localFile;
    	    	remoteFile = new SmbFile(remotePath, smbEntry.auth);
    	    	// Connecting first makes authentication or network failures throw before the local
    	    	// file is opened and truncated.
    	    	remoteFile.connect();
    	    	// The copy starts from the first remote byte, so an existing local file with the same
    	    	// name is replaced rather than extended.
    	    	OutputStream os = new FileOutputStream(localFile);
    	    	InputStream is = new SmbFileInputStream(remoteFile);
    	    	// The constructor runs the entire copy synchronously. It returns only when the
    	    	// input ends or the thread is interrupted.
    	    	new TransferProgress(is, os, localFile,params);
    	    	os.close();
    	    	is.close();
    	    } else {
    	    	// On upload, file_path is the local source, and the remote name is the local file
    	    	// name appended to folder_to.
    	    	localFile = new File( params.get("file_path").getAsString());
    	    	url = params.get("folder_to").getAsString() + localFile.getName();
    	    	state.file = localFile;
    	    	Log.i(SmbDownloadService.logTag,params.get("file_path").getAsString() + " " + url);
    	    	remoteFile = new SmbFile(url, smbEntry.auth);
    		remoteFile.connect();
    		Log.i(SmbDownloadService.logTag,params.get("file_path").getAsString() + " " + url);
    		// false opens the remote file for overwriting rather than appending.
    		OutputStream os = new SmbFileOutputStream(remoteFile, false);
    		Log.i(SmbDownloadService.logTag,params.get("file_path").getAsString() + " " + url);
    		FileInputStream is = new FileInputStream(localFile);
    		new TransferProgress(is, os, localFile,params);
    		Log.i(SmbDownloadService.logTag,params.get("file_path").getAsString() + " " + url);
    		os.close();
    		is.close();
    	        }
    	    // A copy stopped short by an interrupt is an error, not a finished transfer.
    	    if (isInterrupted() && bytesTransferred < params.get("file_size").getAsLong()) {
    	    	throw new IOException("Transfer interrupted");
    	    }

        } catch(IOException e) {
        	// Fallback for an exception without a message. It keeps error non-empty, so finally
        	// takes the onError branch.
        	state.error = "IOException ";
        	if(e.getMessage() != null){
        		state.error = e.getMessage();
        	}
        } finally {
        	// An empty error is the only success test; the quota early return never sets one.
        	if(state.error.equals("")) {
        		JsonObject result = new JsonObject();
        		result.addProperty("folder", path);
        		result.addProperty("name", (localFile != null ? localFile.getName() : ""));
	        	if(mode == Constants.Transfer.Direction.download){
	        		result.addProperty("ab_path", (localFile != null ? localFile.getAbsolutePath() : ""));
	        	}else{
	        		// On upload, ab_path is the remote URL, folder_to plus the name, not a local
	        		// path.
	        		result.addProperty("ab_path", (localFile != null ? path + localFile.getName() : ""));
	        	}
        		result.addProperty("size", params.get("file_size").getAsLong());
        		// params must carry "file_size" and "file_extension"; if either is missing these
        		// getters throw.
        		result.addProperty("extension", params.get("file_extension").getAsString());
	        	//final reporting
		        listener.onFinished(result, smbEntry);
        	} else {
        		// interruption is always the noInterruption constant here, since run() sets it before
        		// anything can fail.
        		listener.onError(state, interruption, smbEntry);
        		running = false;
        		return;
        	}

        }


    }
    
    /**
     * Performs the copy inside its constructor, reading and writing 8 KiB chunks. fileBytes and
     * intervalBytes are per-copy counters, while bytesTransferred and lastUpdateTime belong to the
     * outer thread.
     */
    public class TransferProgress {
    	long lastTime;
    	File file = null;
    	long fileBytes = 0;
    	long intervalBytes = 0;
    	JsonObject params = null;
    	
    	public TransferProgress(InputStream is, OutputStream os, File localFile, JsonObject smbParams) throws IOException {
        	file = localFile;
        	params = smbParams;
            //set internal values
        	fileBytes = 0;
            intervalBytes = 0;
            
            Log.i(SmbDownloadService.logTag,"go");
            reportStart();
            
            Log.i(SmbDownloadService.logTag,"go");
            byte[] buffer = new byte[8192]; //8k buffer
            int bytesRead;
            // The interrupt check comes after each chunk, so an interrupt stops the copy after at
            // most one more 8 KiB write. run then turns the short byte count into an error.
            do {
            	if ((bytesRead = is.read(buffer)) == -1) {
            		break;
            	}
            	os.write(buffer, 0, bytesRead);
            	Log.i(SmbDownloadService.logTag,fileBytes + "");
            	
            	//update bytesTransferred
                lastTime = System.currentTimeMillis();
                bytesTransferred += bytesRead;
                fileBytes += bytesRead;
                intervalBytes += bytesRead;
                
	            long bytesSpeed = 0;
	            //speed and progress update
	            if(System.currentTimeMillis() - lastUpdateTime >= updateIntervalMs) {
	            	
			        // Both percentages divide by file_size. With one file per thread,
			        // bytesTransferred and fileBytes are equal: 250,000 of 1,000,000 bytes gives
			        // 25.
			        int percent = (int) (bytesTransferred * 100 / params.get("file_size").getAsLong());
			        int fileProgress = (int) (fileBytes * 100 / params.get("file_size").getAsLong());
	                long interval = System.currentTimeMillis() - lastUpdateTime;
	                // Bytes since the last report, scaled to one second: 2,000,000 bytes over
	                // 1,250 ms gives 1,600,000 bytes per second.
	                bytesSpeed = (long)(1000.0f * intervalBytes / interval);
	                lastUpdateTime = System.currentTimeMillis();
	                intervalBytes = 0;
	                
	            	//reporting
	            	
	            	JsonObject result = new JsonObject();
	            	result.addProperty("percentage", percent);
	                result.addProperty("bytes_speed", bytesSpeed);
	                result.addProperty("bytes_transferred", bytesTransferred);
	                result.addProperty("bytes_total", params.get("file_size").getAsLong());
	                result.addProperty("current_file_name", localFile.getName());
	                result.addProperty("current_file_progress", "1/1");
	                result.addProperty("current_file_percentage", fileProgress);
	                listener.onProgress(result);
	            }
            } while(!isInterrupted());
            Log.i(SmbDownloadService.logTag,fileBytes + "");

            // The quota is lowered only for a complete copy; an interrupted one leaves it
            // unchanged.
            if(fileBytes >= params.get("file_size").getAsLong()){
            	updateQuota();
            }
    	}
    	

        public void reportStart() {

            // Emits a zero-percent report only if an interval has already passed since
            // construction. intervalBytes was just reset, so the speed reported here is 0.
            if(!isInterrupted() && System.currentTimeMillis() - lastUpdateTime >= updateIntervalMs){
            	
		        int percent = (int) (bytesTransferred * 100 / params.get("file_size").getAsLong());
	            long interval = System.currentTimeMillis() - lastUpdateTime;
	            long bytesSpeed = (long)(1000.0f * intervalBytes / interval);
	            lastUpdateTime = System.currentTimeMillis();
	            intervalBytes = 0;
	            
	        	//reporting
	        	
	        	JsonObject result = new JsonObject();
	        	result.addProperty("percentage", percent);
	            result.addProperty("bytes_speed", bytesSpeed);
	            result.addProperty("bytes_transferred", bytesTransferred);
	            result.addProperty("bytes_total", params.get("file_size").getAsLong());
	            result.addProperty("current_file_name", file.getName());
	            result.addProperty("current_file_progress", "1/1");
	            result.addProperty("current_file_percentage", 0);
	            listener.onProgress(result);
            }
        	Log.i(SmbDownloadService.logTag,"started");
            lastTime = System.currentTimeMillis();
        }
        
        public void updateQuota(){
            //update remaining bytes upon file finish
            if(!PreferenceStore.getFlagU(smbEntry.getContext())){
	            // Skipped under the same flag that lets run bypass the quota check. Otherwise the
	            // stored count drops by file_size, for example 5,000,000 minus 1,200,000 leaves
	            // 3,800,000, which is saved locally and passed to UserSync.
	            long storedBytes = PreferenceStore.getStoredLong(smbEntry.getContext());
	            storedBytes = storedBytes - params.get("file_size").getAsLong();
	            PreferenceStore.setStoredLong(storedBytes,smbEntry.getContext());
	            UserSync userSync = new UserSync(smbEntry.getContext());
	            userSync.setAvailableBytes(storedBytes);
            }
        }
    }


    /**
     * Carries the outcome to onError. error is empty on success or holds the exception text, and
     * file is the local file involved; nothing in this file changes count.
     */
    public class TransferState {
    	public String error;
    	public int count;
    	public File file;
    	public TransferState() {
    		error = "";
    		count = 0;
    		file = null;
    	}
    }
}
