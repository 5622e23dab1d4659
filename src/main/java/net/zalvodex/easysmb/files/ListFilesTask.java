/*
 * Flattens a list of files and directories into the plain files they contain, walking directories
 * recursively on an AsyncTask worker thread. The task starts itself in the constructor, and
 * progress followed by success, error or cancellation goes to the ListListener passed in. Input
 * files are kept in the given order, while each directory's contents are sorted with
 * FileOps.FileComparator and visited depth-first. cancelTask acts only while running is true.
 */
package net.zalvodex.easysmb.files;

import android.os.AsyncTask;
import android.util.Log;

import net.zalvodex.easysmb.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ListFilesTask extends AsyncTask {

    /**
     * Placeholder no-op listener; the constructor always replaces it with its argument.
     */
    public ListListener listener = new ListListener() {
        @Override
        public void onSuccess(ArrayList<File> files) {

        }

        @Override
        public void onError(String error) {

        }

        @Override
        public void onProgress(ListProgress progress) {

        }

        @Override
        public void onCancelled() {

        }
    };
    private ArrayList<File> files;
    // true from construction until the result has been delivered
    private boolean running = false;

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Object doInBackground(Object[] strings) {
        return listFiles((String[]) strings);
    }

    @Override
    protected void onPostExecute(Object o) {
         deliverResult((ListResult) o);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after cancel(true), so cancellation is
        // reported here and running is cleared.
        running = false;
        listener.onCancelled();
    }

    public ListFilesTask(ArrayList<File> files, ListListener listener) {
        this.listener = listener;
        this.files=files;
        this.running = true;
        // Because execute runs here, the constructor must be called on the main thread, and the
        // listener is already in place before any work starts; listFiles ignores the empty array.
        this.execute(new String[0]);
    }

    protected ListResult listFiles(String... files) {

            ListResult result = new ListResult();

            Log.i("files", this.files.toString());

            for (int i = 0; i < this.files.size(); i++){

                if (isCancelled()) {
                    result.cancelled=true;
                    break;
                }

                File file = this.files.get(i);

                if (file.isDirectory()){
                    listDirectory(file.getAbsolutePath(), result);
                } else {

                    // Plain input files report progress with their own parent and the top-level
                    // index, e.g. the second of five inputs gives index 1 of 5.
                    String path = file.getParent();
                    if(!path.endsWith("/"))
                        path += "/";
                    if(!path.endsWith("/"))
                        path+="/";

                    ListProgress progress = new ListProgress(path, file.getName(), i, this.files.size());
                    listener.onProgress(progress);

                    result.files.add(file);

                }
            }

            return result;

    }

    // Recursively collects the files below a directory in sorted order
    private void listDirectory(String directory, ListResult result){

        if(!directory.endsWith("/"))
            directory += "/";

        Log.i("files", directory);

        File[] files = new File(directory).listFiles();
        List<File> fileList = new ArrayList<File>();
        // A folder that cannot be read lists as empty.
        if (files != null)
            fileList.addAll(Arrays.asList(files));
        Collections.sort(fileList, new FileOps.FileComparator(Constants.StatusCodes.Extended.running, Constants.Sort.Order.asc));

        for (int j = 0; j < fileList.size(); j++){

            // Cancellation inside a nested call breaks only that level; each caller's own
            // isCancelled check then stops its loop too.
            if (isCancelled()) {
                result.cancelled=true;
                break;
            }

            File f = fileList.get(j);

            if (fileList.get(j).isDirectory()){
                listDirectory(f.getAbsolutePath(), result);
            } else {

                // index and total count the directory's whole sorted list, subfolders included, so
                // a list [sub, a, b] reports a as 1 of 3 and b as 2 of 3.
                ListProgress progress = new ListProgress(directory, f.getName(), j, fileList.size());
                listener.onProgress(progress);

                result.files.add(f);
            }

        }
    }

    protected void deliverResult(ListResult res) {

        String error = "Unknown Error";

        if(res!=null) {
            error = res.error;
        }

        running = false;

        // Files collected before a cancel are dropped; only onCancelled is called.
        if(res.cancelled) {
            listener.onCancelled();
        } else {

            if(error.equals(""))
                listener.onSuccess(res.files);
            else
                listener.onError(res.error);

        }

    }

    public void cancelTask(){
        // The running check skips cancel once the result has been delivered or cancellation
        // already reported.
        if(isRunning())
            cancel(true);
    }

    public boolean isRunning(){
        return running;
    }


    public class ListResult{

        public String error = "";
        public ArrayList<File> files = null;
        public boolean cancelled = false;

        public ListResult(){
            this.error = "";
            this.cancelled = false;
            this.files = new ArrayList<File>();
        }

    }

    public class ListProgress{

        public String directory;
        public String name;
        public int index;
        public int total;

        public ListProgress(String directory, String name, int index, int total) {
            this.directory=directory;
            this.name=name;
            this.index=index;
            this.total=total;
        }
    }

    public interface ListListener {
        void onProgress(ListProgress progress);
        void onSuccess(ArrayList<File> files);
        void onError(String error);
        void onCancelled();
    }


}
