/*
 * Shows a list of image tokens full screen in a swipeable pager, with an animated hand-off between
 * a thumbnail rectangle and the pager. onCreate reads the list and the opening index from the
 * intent or from saved state, and closes at once when the list is null or empty. When the intent
 * carries anim_data, the SmoothImageView overlay grows from the thumbnail rectangle and then gives
 * way to the pager. A single tap or the first back press hides the pager and shrinks the overlay
 * toward the grid cell of the page now shown. findViews must run before setupPageListener and
 * initPager, which both use the views it looks up.
 */
package com.share.book.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.share.book.R;
import com.share.book.adapter.recycle.ViewRecyclingPagerAdapter;
import com.share.book.model.Token;
import com.share.book.utils.DeviceUtils;
import com.share.book.utils.ImageLoader;
import com.share.book.view.HackyViewPager;
import com.share.book.view.SmoothImageView;
import com.share.book.view.photoview.PhotoView;
import com.share.book.view.photoview.PhotoViewCallbacks;

import java.util.ArrayList;

public class PreviewPictureActivity extends Activity {
    private HackyViewPager viewPager;
    private LayoutInflater inflater;
    private PictureAdapter adapter;
    /**
     * Images supplied by the caller; each Token's getToken() value is loaded as the picture for
     * its page.
     */
    private ArrayList<Token> images;
    private Context context;
    private Token currentPicture;
    private SmoothImageView smoothImage;
    private int screenWidth;
    /**
     * Size and screen position of the tapped thumbnail, read from anim_data; they anchor both the
     * enter and the exit animation.
     */
    private int imageWidth;
    private int imageHeight;
    private int imageX;
    private int imageY;
    private Bundle animData;
    /**
     * Stays 0 until the first back press; any later press closes the screen without waiting for
     * the animation.
     */
    private int backPressCount;
    /**
     * Index the screen opened on. Page changes do not update it, so runExitAnimation compares it
     * with the pager's current item to work out how far to move.
     */
    private int position;
    /**
     * Grid columns assumed for the thumbnails, set in initPager and read only by runExitAnimation.
     */
    private int pagesPerRow;

    /**
     * Builds each page from a new inflation of the item layout and wires its tap handling.
     */
    class PictureAdapter extends ViewRecyclingPagerAdapter {
        //刷新后剩余需要重建的页面数
        private int pendingRefresh = 0;

        //刷新时让每个页面都返回 POSITION_NONE，以便重新创建
        @Override
        public int getItemPosition(Object object) {
            // Example: with 5 images, notifyDataSetChanged sets the counter to 5, so the next five
            // calls return POSITION_NONE and the pager rebuilds those pages; later calls use the
            // base behavior.
            if (pendingRefresh > 0) {
                pendingRefresh--;
                return POSITION_NONE;
            } else {
                return super.getItemPosition(object);
            }
        }

        @Override
        public int getCount() {
            // A null list yields zero pages instead of throwing.
            return images == null ? 0 : images.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            View view = inflater.inflate(R.layout.item_picture_detail, null);
            final Token pic = images.get(position);
            PhotoView photoView = (PhotoView) view.findViewById(R.id.album_icon);
            pic.getToken();
            photoView.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(context, pic.getToken(), photoView);

            photoView.setOnScaleChangeListener(new PhotoViewCallbacks.OnScaleChangeListener() {
                @Override
                public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                    Log.i("scale", scaleFactor + "");
                    if (photoView.getScale() <= 1.0f) {
                    }
                }
            });

            photoView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                // Returning true reports the double tap as handled by this listener.
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }

                // A confirmed single tap swaps the pager for the overlay and plays the exit
                // animation; unlike back, it does not change backPressCount.
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    viewPager.setVisibility(View.GONE);
                    smoothImage.setVisibility(View.VISIBLE);
                    runExitAnimation();

                    return true;
                }
            });

            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            // The counter must be set before super, because the base call makes the pager query
            // getItemPosition for its pages.
            pendingRefresh = getCount();
            super.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
        //隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_preview_pictrue);

        // A fresh launch reads the intent; a recreation reads what onSaveInstanceState stored
        // under the same keys.
        if (savedInstanceState == null) {
            images = (ArrayList<Token>) getIntent().getSerializableExtra("images");
            position = getIntent().getIntExtra("position", 0);
        } else {
            images = (ArrayList<Token>) savedInstanceState.getSerializable("images");
            position = savedInstanceState.getInt("position", 0);
        }
        screenWidth = DeviceUtils.getScreenWidth(this);
        if (images != null && images.size() > 0) {
            findViews();
            setupPageListener();
            initPager();
        } else {
            finish();
        }
    }

    private void initPager() {
        //如果页数多于4页，就分3列，否则分两列
        if (images.size() > 4) {
            pagesPerRow = 3;
        } else {
            pagesPerRow = 2;
        }

        // setCurrentItem and images.get both expect position within 0 to size-1; an out-of-range
        // index from the intent makes get throw.
        adapter = new PictureAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position);
        currentPicture = images.get(position);

        // The four sizes are read only when the bundle is present; a key missing from it reads as
        // 0.
        animData = getIntent().getBundleExtra("anim_data");
        if (animData != null) {
            imageWidth = animData.getInt("INTENT_IMAGE_W_TAG");
            imageHeight = animData.getInt("INTENT_IMAGE_H_TAG");
            imageX = animData.getInt("INTENT_IMAGE_X_TAG");
            imageY = animData.getInt("INTENT_IMAGE_Y_TAG");
            startEnterAnimation(currentPicture.getToken(), imageWidth, imageHeight, imageX, imageY);
        }
    }

    private void startEnterAnimation(String url, int initialWidth, int initialHeight, int initialX, int initialY) {
        viewPager.setVisibility(View.INVISIBLE);
        // The pager is made INVISIBLE rather than GONE, so it keeps its layout while the overlay
        // animates out of the thumbnail rectangle.
        smoothImage.setOriginalInfo(initialWidth, initialHeight, initialX, initialY);
        smoothImage.transformIn();
        // Glide decodes the picture as a bitmap into the overlay and caches the source data on
        // disk.
        Glide.with(this).load(url).asBitmap().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(smoothImage);

        // Status 1 reveals the pager and hides the overlay, status 2 closes the screen, and any
        // other status is ignored.
        smoothImage.setOnTransformListener(new SmoothImageView.OnTransformListener() {
            @Override
            public void onTransform(int status) {
                if (status == 1) {
                    viewPager.setVisibility(View.VISIBLE);
                    smoothImage.setVisibility(View.GONE);
                } else if (status == 2) {
                    finish();
                }
            }
        });
    }

    private void runExitAnimation() {
        // Unchanged page: the overlay returns to the original rectangle. Otherwise it moves by
        // whole cells plus a 6dp gap per cell. Example with 3 columns, start 1 (row 0, col 1) and
        // current 5 (row 1, col 2): deltaX = imageWidth + gap, deltaY = imageHeight + gap.
        // Without anim_data there is no thumbnail to return to, and the screen closes at once.
        if (animData == null) {
            finish();
        } else if (position != viewPager.getCurrentItem()) {
            //按网格位置计算当前图片相对起始图片的偏移
            float offset = 6.0f;
            int startRow = position / pagesPerRow;
            int startCol = position % pagesPerRow;
            int endRow = viewPager.getCurrentItem() / pagesPerRow;
            int endCol = viewPager.getCurrentItem() % pagesPerRow;
            // Integer division gives row and column, and the deltas turn negative when the current
            // page is earlier: with 3 columns, start 4 (row 1, col 1) and current 0 (row 0, col
            // 0), deltaX = -(imageWidth + gap) and deltaY = -(imageHeight + gap).
            int deltaY = (endRow - startRow) * imageHeight + (endRow - startRow) * DeviceUtils.dpToPx(this, offset);
            int deltaX = (endCol - startCol) * imageWidth + (endCol - startCol) * DeviceUtils.dpToPx(this, offset);
            smoothImage.setOriginalInfo(imageWidth, imageHeight, imageX + deltaX, imageY + deltaY);
        }
        // transformOut runs on every path, including right after finish() when there is no
        // anim_data.
        smoothImage.transformOut();
    }

    private void findViews() {
        inflater = LayoutInflater.from(this);
        viewPager = (HackyViewPager) findViewById(R.id.viewpager);
        smoothImage = (SmoothImageView) findViewById(R.id.smooth_image);
    }

    private void setupPageListener() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the overlay showing the selected page, so the exit animation starts from
                // that picture and not from the opening one.
                currentPicture = images.get(position);
                final String url = currentPicture.getToken();
                ImageLoader.loadImage(context, url, smoothImage);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        if (backPressCount >= 1) {
            finish();
        } else {
            backPressCount += 1;
            viewPager.setVisibility(View.GONE);
            smoothImage.setVisibility(View.VISIBLE);
            runExitAnimation();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the list and the opening index under the keys onCreate reads back on recreation.
        outState.putSerializable("images", images);
        outState.putInt("position", position);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing 0, 0 turns off the system exit transition once the screen is closing.
        if (isFinishing()) {
            overridePendingTransition(0, 0);
        }
    }
}
