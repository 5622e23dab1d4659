package net.zalvodex.codeeditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Text editor in a WebView. setCode loads the page assets/codeeditor/editor.html with the text in
 * it; the page offers selectRange(), grabCode(), undo(), redo() and selection.*() to
 * loadUrl("javascript:...") and hands the text back to the "JSInterface" object's grabCode(String).
 */
public class CodeView extends WebView {

    private static final String PAGE = "codeeditor/editor.html";

    private String mode = "text";

    @SuppressLint("SetJavaScriptEnabled")
    public CodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }

    /**
     * "text" for plain text, else the language (or the file's extension); only plain text is
     * spell-checked.
     */
    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * Shows code, which must be HTML-escaped (as AppUtils.readFileContent returns it), in the page.
     */
    public void setCode(String code) {
        String page;
        try {
            InputStream is = getContext().getAssets().open(PAGE);
            page = new Scanner(is, "UTF-8").useDelimiter("\\A").next();
            is.close();
        } catch (IOException e) {
            throw new IllegalStateException(PAGE + " is missing from the assets", e);
        }
        page = page.replace("{{spellcheck}}", String.valueOf(mode.equals("text")))
                .replace("{{code}}", code);
        loadDataWithBaseURL("file:///android_asset/codeeditor/", page, "text/html", "UTF-8", null);
    }
}
