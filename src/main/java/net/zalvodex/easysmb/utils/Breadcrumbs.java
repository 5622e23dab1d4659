/*
 * Builds a clickable path bar inside the activity's breadcrumbs_box. Each listed directory either
 * equals the current path or is not contained in it, and each gets an icon and a label tagged with
 * that directory. A click fades the view and then passes the tag to the activity's onFolderClick.
 * Nothing is built unless the activity implements OnFolderClickListener. The bar scrolls to its
 * right end shortly after it is built.
 */
package net.zalvodex.easysmb.utils;

import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.zalvodex.easysmb.ActMain;
import net.zalvodex.easysmb.ActServerView;
import net.zalvodex.easysmb.R;
import net.zalvodex.icomoon.IcomoonText;
import net.zalvodex.icomoon.IcomoonTextUtils;

public class Breadcrumbs {

    /**
     * Set by bindViews; the box and scroll view stay null when the layout has no R.id.breadcrumbs.
     */
    AppCompatActivity activity;
    LinearLayout breadcrumbsBox;
    HorizontalScrollView scrollView;

    /**
     * The activity that built these breadcrumbs receives their clicks. Until it is set this
     * default ignores clicks.
     */
    private OnFolderClickListener clickListener = new OnFolderClickListener() {
        @Override
        public void onFolderClick(String absoluteFilePath) {

        }
    };

    public Breadcrumbs(AppCompatActivity activity, ArrayList<String> strDirs, String currentPath) {

        bindViews(activity);

        String title = activity.getString(R.string.homepage);
        String iconCode = "icon_mobile";
        // The root is labeled home when currentPath contains the external storage path, and SD
        // card otherwise.
        if (!currentPath.contains(Environment.getExternalStorageDirectory().toString())) {
            title = activity.getString(R.string.sd_card);
            iconCode = "icon_sd_storage";
        }

        String iconColor;

        if (activity instanceof OnFolderClickListener) {
            clickListener = (OnFolderClickListener) activity;

            String dir = "";
            String folderName = "";

            // Clears crumbs from an earlier build so that rebuilding in the same activity does not
            // duplicate them.
            if (breadcrumbsBox.getChildCount() > 0) {
                breadcrumbsBox.removeAllViews();
            }

            int pad10 = (int) AppUtils.dpToPx(10, activity);
            int pad5  = (int) AppUtils.dpToPx(5, activity);

            for (int i = 0; i < strDirs.size(); i++) {

                dir = strDirs.get(i);
                Log.i("path", dir + " -> " + currentPath);

                // Skips any dir that is a substring of currentPath but not equal to it. With
                // currentPath "/a/b" and dirs "/a", "/a/b/c" and "/a/b", "/a" is skipped, "/a/b/c"
                // shows as "c" and "/a/b" gets the root label.
                if (currentPath.contains(dir) && !dir.equals(currentPath))
                    continue;

                String iconString;

                // The crumb equal to currentPath is labeled by activity type: ActMain uses the
                // storage title and icon, ActServerView the homepage text with a drive icon, and
                // any other activity the homepage text with a folder icon.
                if (dir.equals(currentPath)) {

                    folderName = activity.getString(R.string.homepage);

                    if (activity instanceof ActMain) {
                        iconString = iconCode;
                        folderName = title;
                    } else if (activity instanceof ActServerView) {
                        iconString = "icon_drive";
                    } else {
                        iconString = "icon_folder";
                    }
                } else {
                    String separator = "/";
                    String[] arDirs = dir.split(separator);

                    // Labels with the last segment after "/"; split drops trailing empty strings,
                    // so "/a/b/" also gives "b".
                    folderName = arDirs[arDirs.length - 1];

                    iconString = "icon_folder";
                }

                IcomoonText iconMoon = new IcomoonText(activity);

                // Writes the ARGB color as hex digits; an opaque color such as 0xFFEEEEEE becomes
                // "#ffeeeeee".
                iconColor = "#" + Integer.toHexString(ContextCompat.getColor(activity, R.color.white_light));
                IcomoonTextUtils.setTextFromResource(iconMoon, iconString, iconColor, activity);
                // The tag holds the directory path that the click handler reports back.
                iconMoon.setTag(dir);

                // icon
                breadcrumbsBox.addView(iconMoon);
                iconMoon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Fades from full to half opacity, and the folder click is reported only
                        // when the animation ends.
                        AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.5F);
                        buttonClick.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                clickListener.onFolderClick(v.getTag().toString());
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        v.startAnimation(buttonClick);
                    }
                });

                // text
                TextView dirTextView = new TextView(activity);
                dirTextView.setTag(dir);
                dirTextView.setText(folderName);
                dirTextView.setTextColor(ContextCompat.getColor(activity, R.color.white_light));

                // The last crumb gets no right padding.
                dirTextView.setPadding(pad5, pad10, i == strDirs.size() - 1 ? 0 : pad10, pad10);
                dirTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.5F);
                        buttonClick.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                clickListener.onFolderClick(v.getTag().toString());
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        v.startAnimation(buttonClick);
                    }
                });
                breadcrumbsBox.addView(dirTextView);
            }
            // The 100 ms delay gives the new views a chance to be laid out before scrolling to the
            // rightmost crumb.
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_RIGHT);
                }
            }, 100L);
        }

    }

    private void bindViews(AppCompatActivity activity) {
        this.activity = activity;
        // The views are looked up only when the layout contains the breadcrumbs scroll view.
        if (activity.findViewById(R.id.breadcrumbs) != null) {
            breadcrumbsBox = (LinearLayout) activity.findViewById(R.id.breadcrumbs_box);
            scrollView = (HorizontalScrollView) activity.findViewById(R.id.breadcrumbs);
        }
    }

    // for interface area ----------------------------------------------------------------------------------------------

    public interface OnFolderClickListener
    {
        void onFolderClick(String path);
    }
    
}
