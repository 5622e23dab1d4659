/*
 * Shows a swipeable gallery of images, from local storage or from an SMB server, with a page
 * indicator, a caption and rotate buttons. onCreate picks the local or remote set-up, depending on
 * whether the "activity" extra names ActServerView; both set up an ImageLoader and read the path
 * list from the intent before calling setupPager. The pager adapter and page fragments are static
 * classes, so they reach the path list and loader through static fields that the activity fills.
 * Each page tags its root view with its position, which lets rotateCurrentImage find the image on
 * the current page.
 */
package net.zalvodex.easysmb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import net.zalvodex.easysmb.cache.ImageLoader;
import net.zalvodex.easysmb.download.SmbEntry;
import net.zalvodex.easysmb.utils.BitmapProcessor;
import net.zalvodex.icomoon.IcomoonButton;

public class ActGallery extends FragmentActivity {

    /**
     * These static fields are the shared state between the activity and the static adapter and
     * fragment classes. They are overwritten each time a gallery is opened.
     */
    public static ImageLoader imageLoader;
    private static SmbEntry smbClient;
    protected static ArrayList<String> imagePaths;
    private static ProgressBar progressBar;
    private static TextView messageText;
    ViewPager mPager;
    ImagePagerAdapter imageAdapter;
    static LinearLayout imageInfoLayout;
    static TextView infoText;
    static IcomoonButton rotateLeftButton;
    static IcomoonButton rotateRightButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_gallery);

        // Clears loaders left by an earlier gallery before choosing which kind to create.
        smbClient = null;
        imageLoader = null;

        // initiate image loader according to source (local or remote files), extras contain required parameters
        Intent intent = getIntent();
        // Without an "activity" extra, neither set-up runs and the pager gets no adapter.
        if (intent.hasExtra("activity")) {
            if (intent.getStringExtra("activity").equals(ActServerView.class.getSimpleName())) {
                initRemoteViewer();
            }

            // images on SD card
            else {
                initViewer();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((App) getApplication()).handleResume(this);
    }

    public void initViewer() {
        Intent intent = getIntent();
        // get bitmap, arraylist of images and choose current image
        imageLoader = new ImageLoader(this);

        progressBar = (ProgressBar) findViewById(R.id.prg_loading);
        messageText = (TextView) findViewById(R.id.txt_message);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setVisibility(View.VISIBLE);

        progressBar.setVisibility(View.GONE);
        messageText.setVisibility(View.GONE);

        String currentImagePath = intent.getStringExtra("current_image_path");

        // Without an "images" extra, the static list keeps whatever an earlier gallery stored.
        if (intent.hasExtra("images"))
            imagePaths = (ArrayList<String>) intent.getSerializableExtra("images");

        // init pages
        setupPager(currentImagePath);
    }

    /**
     * Like initViewer, but the loader is built with the server id from the "id_smb" extra, which
     * defaults to 0.
     */
    public void initRemoteViewer() {
        Intent intent = getIntent();
        // get bitmap, arraylist of images and choose current image
        int smbIdInt = intent.getIntExtra("id_smb", 0);
        smbClient = new SmbEntry(smbIdInt, this);
        imageLoader = new ImageLoader(smbClient.id, this);

        progressBar = (ProgressBar) findViewById(R.id.prg_loading);
        messageText = (TextView) findViewById(R.id.txt_message);
        mPager = (ViewPager) findViewById(R.id.pager);
        // before loading image list
        progressBar.setVisibility(View.VISIBLE);
        mPager.setVisibility(View.GONE);
        messageText.setVisibility(View.GONE);

        // After these calls the views end in the same state as in initViewer: pager visible,
        // progress bar and message hidden.
        mPager.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        messageText.setVisibility(View.GONE);

        String currentImagePath = intent.getStringExtra("current_image_path");

        if (intent.hasExtra("images"))
            imagePaths = (ArrayList<String>) intent.getSerializableExtra("images");

        // init pages
        setupPager(currentImagePath);
    }

    // initialize ViewPager and indicator
    public void setupPager(String currentImagePath) {
        // Must run after imagePaths is set, since the adapter's page count and each page's path
        // are read from that list.
        imageAdapter = new ImagePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(imageAdapter);

        // change page listener
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Do nothing
            }

            @Override
            public void onPageSelected(int position) {
                updateInfo(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Do nothing
            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_dots);
        tabLayout.setupWithViewPager(mPager, true);

        // init image info & buttons
        imageInfoLayout = (LinearLayout) findViewById(R.id.image_info);
        infoText = (TextView) findViewById(R.id.info_text);

        rotateLeftButton = (IcomoonButton) findViewById(R.id.btn_rotate_left);
        // mutate gives this button its own copy of the background, so recolouring it does not
        // change other views sharing the same drawable resource.
        final GradientDrawable leftBackground = (GradientDrawable) rotateLeftButton.getBackground().mutate();
        leftBackground.setColor(ContextCompat.getColor(this, R.color.white_light));
        leftBackground.invalidateSelf();
        rotateLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateCurrentImage(-90);
            }
        });

        rotateRightButton = (IcomoonButton) findViewById(R.id.btn_rotate_right);

        final GradientDrawable rightBackground = (GradientDrawable) rotateRightButton.getBackground().mutate();
        rightBackground.setColor(ContextCompat.getColor(this, R.color.white_light));
        rightBackground.invalidateSelf();
        rotateRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateCurrentImage(90);
            }
        });

        // currentImagePath is expected to be an entry of imagePaths. Its index sets both the
        // starting caption and the starting page.
        int currentImageIndex = indexOfImage(currentImagePath);
        updateInfo(currentImageIndex);
        // set a current selected image
        mPager.setCurrentItem(currentImageIndex, true);
    }

    @Override
    public void onPause() {
        // Any pending image loads are cancelled when the gallery leaves the foreground.
        super.onPause();
        ((App) getApplication()).scheduleLock();
        // cancel loading image
        if (imageLoader != null)
            imageLoader.cancelLoading();
    }


    /**
     * Pager adapter class
     */
    public static class ImagePagerAdapter extends FragmentPagerAdapter {

        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public int getCount() {
            // The page count follows the size of the static path list at the time the pager asks
            // for it.
            return imagePaths.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Only the position is stored; the fragment looks up the path and loader in the static
            // fields when its view is created.
            return ImagePageFragment.newInstance(position);

        }

    }


    /**
     * Fragment class for separate fragment for every image in ViewPager.
     * Use method: ImagePageFragment.newInstance(position) for instantiation
     */
    public static class ImagePageFragment extends Fragment {
        public ImagePageFragment() {
        }

        /**
         * The position is kept in the arguments bundle, so a fragment recreated by the framework
         * through the empty constructor still knows its page.
         */
        static ImagePageFragment newInstance(int position) {
            ImagePageFragment f = new ImagePageFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            f.setArguments(args);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // inflate the layout corresponding to this fragment
            View rootView = inflater.inflate(R.layout.act_gallery_fragment, container, false);
            int position = getArguments().getInt("position");
            // The tag "swipe_view_<position>" is the key rotateCurrentImage uses to find this
            // page's image in the pager.
            rootView.setTag("swipe_view_" + String.valueOf(position));
            LinearLayout image_container = (LinearLayout) rootView.findViewById(R.id.image_container);
            // load image
            imageLoader.displayImage(imagePaths.get(position), image_container, 1024, 768); // get the right image path


            return rootView;
        }


    }


    public int indexOfImage(String imagePath) {
        return imagePaths.indexOf(imagePath);
    }

    public void updateInfo(int position) {
        // Builds the caption from the 1-based position, the total and the last "/" segment of the
        // path. For example, position 2 of 5 with "/sdcard/pics/cat.jpg" gives "3/5 - cat.jpg".
        String[] parts = imagePaths.get(position).split("/");
        String fileName = parts[parts.length - 1]; // last path part
        infoText.setText(String.valueOf(position + 1) + "/" + imagePaths.size() + " - " + fileName);
    }

    /**
     * The angle is -90 for the left button and 90 for the right button. The current page is found
     * by its "swipe_view_" tag, and its image is rotated by a background task.
     */
    public void rotateCurrentImage(int angle) {
        // get current view
        ImageView imageView = (ImageView) mPager.findViewWithTag("swipe_view_" + mPager.getCurrentItem()).findViewById(R.id.image);

        // start task to process and rotate current image
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        // Nothing happens while the page has no drawable or bitmap yet, for example before its
        // image has loaded.
        if (drawable != null) {
            Bitmap bitmap = drawable.getBitmap();

            if (bitmap != null)
                new BitmapProcessor.RotateImageTask(imageView, bitmap, angle).execute();
        }
    }

}
