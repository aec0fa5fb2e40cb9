/*
 * Exercises the photo gallery under Robolectric on a 360x640dp xhdpi screen: the grid activity,
 * the pager viewer it opens, the shared ImageLoader cache, the thumbnail load task, the column
 * grid layout manager and the aspect-ratio image view. setUp clears the loader's singleton by
 * reflection and sets a 64 MB memory class, so each test starts with an empty cache. Tests wait on
 * asynchronous loads through host.runUntil with a 20000 limit, then compare shown drawables by
 * identity with what the cache returns. Small helpers find a cell's thumbnail, the pager's visible
 * page and its title, and drive a swipe frame by frame.
 */
package com.mivorio.dev628657.app616871;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GalleryTest {
    /**
     * Asset folder that the expected thumb_N.png and photo_N.png names are built under, with N
     * counting from 1 for adapter position 0.
     */
    private static final String DIR = "Gallery91342/gallery_3/";
    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        // ImageLoader is one per process: start each test with a new, empty cache sized for a
        // device-like memory class, so it holds every photo a test shows.
        Field instance = ImageLoader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The first null is the receiver, as the field is static; the second clears it, so the
        // next getInstance builds a new loader.
        instance.set(null, null);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(64);
        host = new ServiceHost();
    }

    private static ImageView thumb(RecyclerView grid, int position) {
        // Works only for positions the grid has laid out; otherwise
        // findViewHolderForAdapterPosition returns null and this throws NullPointerException.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.thumbnail);
    }

    /** The cached drawable of an asset (a miss fails with an NPE: no task is given). */
    private static BitmapDrawable cached(String asset) {
        // Called only after a load has finished, so the lookup is a hit and returns the very
        // drawable the view should be showing.
        return ImageLoader.getInstance(RuntimeEnvironment.getApplication()).loadDrawable(asset, null);
    }

    private static Intent viewerAt(int position) {
        // "index_position" is the extra the viewer opens on, the same one the grid's click is
        // checked to send.
        return new Intent(RuntimeEnvironment.getApplication(), Gallery91342_Content.class).putExtra("index_position", position);
    }

    /** The page the pager shows: the child at its scroll position. */
    private static View page(View pager) {
        ViewGroup group = (ViewGroup) pager;
        for (int i = 0; i < group.getChildCount(); i++) {
            // Pages lie side by side, so the visible one is the child whose left edge equals
            // scrollX: with 720-pixel pages, scrollX 1440 picks the child at left 1440. Only an
            // exact match counts, so call this after the pager has settled.
            if (group.getChildAt(i).getLeft() == pager.getScrollX()) return group.getChildAt(i);
        }
        throw new AssertionError("no page at " + pager.getScrollX());
    }

    private static String title(View page) {
        return ((TextView) page.findViewById(R.id.title)).getText().toString();
    }

    /** Drags a finger across most of the pager, then runs the frames of the settle animation. */
    private static void swipe(View pager, boolean forward) {
        // A forward swipe goes from 90% of the width to 10% (to = width - from), dragging left to
        // bring the next page in; backward mirrors it. At width 720, forward runs from 648 to 72.
        float from = pager.getWidth() * (forward ? 0.9f : 0.1f), to = pager.getWidth() - from, y = pager.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int s = 1; s <= 10; s++) {
            // Ten moves, 10 ms apart and a tenth of the distance each, give the pager a steady
            // drag with a measurable velocity.
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * s, MotionEvent.ACTION_MOVE, from + (to - from) * s / 10, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
        for (int frame = 0; frame < 100; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Nothing draws the view here, so each 16 ms frame calls computeScroll itself to
            // advance the scroll; 100 frames give 1.6 s for the settle.
            pager.computeScroll();
        }
    }

    @Test
    public void gridShowsTitleAndThumbnailsFromAssetsThenFromCache() throws Exception {
        Gallery91342 gallery = Robolectric.buildActivity(Gallery91342.class).setup().get();
        assertEquals("Photos", gallery.getTitle().toString());
        RecyclerView grid = gallery.findViewById(R.id.recycler);
        // The adapter holds four photos, so the grid has cells 0 to 3.
        assertEquals(4, grid.getAdapter().getItemCount());
        assertTrue(host.runUntil(() -> {
            for (int i = 0; i < 4; i++) if (thumb(grid, i).getDrawable() == null) return false;
            return true;
        }, 20000));
        for (int i = 0; i < 4; i++) {
            assertSame(cached(DIR + "thumb_" + (i + 1) + ".png"), thumb(grid, i).getDrawable());
            // A finished load leaves no asset path in the tag, unlike the recycled view in
            // imageLoaderCachesOnMissAndRecycledViewKeepsItsImage.
            assertNull(thumb(grid, i).getTag());
        }
        // A second bind takes the cached drawables at once, before any task could run.
        RecyclerView again = Robolectric.buildActivity(Gallery91342.class).setup().get().findViewById(R.id.recycler);
        // No wait here: the second grid is checked straight after setup, so its drawables can only
        // have come from the cache.
        for (int i = 0; i < 4; i++) assertSame(thumb(grid, i).getDrawable(), thumb(again, i).getDrawable());
    }

    @Test
    public void tappingThumbnailOpensViewerAtThatPhoto() {
        Gallery91342 gallery = Robolectric.buildActivity(Gallery91342.class).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.recycler);
        // Position 2 is the third photo, whose title is "Green triangle".
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent started = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery91342_Content.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("index_position", -1));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The intent the grid sent is fed to a new viewer, which must open on that same page.
        View pager = Robolectric.buildActivity(Gallery91342_Content.class, started).setup().get().findViewById(R.id.pager);
        assertEquals(2, ((PhotoViewPager) pager).getCurrentItem());
        assertEquals("Green triangle", title(page(pager)));
    }

    @Test
    public void swipingMovesBetweenPhotosWithCaptionsHidden() throws Exception {
        Gallery91342_Content viewer = Robolectric.buildActivity(Gallery91342_Content.class, viewerAt(0)).setup().get();
        assertEquals("Photos", viewer.getTitle().toString());
        PhotoViewPager pager = viewer.findViewById(R.id.pager);
        String[] titles = viewer.getResources().getStringArray(R.array.Gallery91342_photo_titles);
        // The path goes forward twice and then back once; each swipe's direction comes from
        // comparing a step with the one before it.
        int[] path = {0, 1, 2, 1};
        for (int step = 0; step < path.length; step++) {
            int position = path[step];
            // Step 0 is the page the viewer opens on, so no swipe comes before it.
            if (step > 0) swipe(pager, position > path[step - 1]);
            assertEquals(position, pager.getCurrentItem());
            View page = page(pager);
            assertEquals(titles[position], title(page));
            assertEquals(View.GONE, page.findViewById(R.id.caption).getVisibility());
            ImageView photo = page.findViewById(R.id.photo);
            // Each page's photo loads on its own, so the wait is repeated at every step.
            assertTrue(host.runUntil(() -> photo.getDrawable() != null, 20000));
            assertSame(cached(DIR + "photo_" + (position + 1) + ".png"), photo.getDrawable());
        }
    }

    @Test
    public void captionStateSurvivesRecreate() {
        ActivityController<Gallery91342_Content> controller = Robolectric.buildActivity(Gallery91342_Content.class, viewerAt(1)).setup();
        // recreate saves the state and restores it into a new instance; the hidden captions must
        // carry over.
        controller.recreate();
        View pager = controller.get().findViewById(R.id.pager);
        assertEquals("Blue square", title(page(pager)));
        assertEquals(View.GONE, page(pager).findViewById(R.id.caption).getVisibility());
        // A saved state without the key restores with captions shown.
        pager = Robolectric.buildActivity(Gallery91342_Content.class, viewerAt(1)).setup(new Bundle()).get().findViewById(R.id.pager);
        // setup(Bundle) hands the bundle to onCreate as saved state, so the viewer takes its
        // restore path, not the fresh start where captions begin hidden.
        assertEquals(View.VISIBLE, page(pager).findViewById(R.id.caption).getVisibility());
    }

    @Test
    public void upOnViewerReturnsToGrid() {
        Gallery91342_Content viewer = Robolectric.buildActivity(Gallery91342_Content.class, viewerAt(3)).setup().get();
        assertTrue((viewer.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(viewer).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Gallery91342.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // After starting the grid, the viewer finishes itself rather than staying on the back
        // stack.
        assertTrue(viewer.isFinishing());
        // The grid is a top-level screen: no Up, and home starts nothing.
        Gallery91342 gallery = Robolectric.buildActivity(Gallery91342.class).setup().get();
        assertEquals(0, gallery.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertFalse(shadowOf(gallery).clickMenuItem(android.R.id.home));
        assertNull(shadowOf(gallery).getNextStartedActivity());
        assertFalse(gallery.isFinishing());
    }

    @Test
    public void imageLoaderCachesOnMissAndRecycledViewKeepsItsImage() throws Exception {
        ImageLoader loader = ImageLoader.getInstance(RuntimeEnvironment.getApplication());
        String asset = DIR + "thumb_1.png";
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ThumbnailLoadTask task = new ThumbnailLoadTask(view, asset);
        view.setTag(DIR + "thumb_2.png"); // recycled for another photo before the load ends
        // A miss returns null and starts the given task.
        assertNull(loader.loadDrawable(asset, task));
        assertTrue(host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 20000));
        // When the load ends, the view's tag names another asset, so the decoded image is not set
        // on it.
        assertNull(view.getDrawable());
        assertEquals(DIR + "thumb_2.png", view.getTag());
        // The decoded image was cached anyway: a hit returns it and starts nothing.
        ThumbnailLoadTask unused = new ThumbnailLoadTask(view, asset);
        assertNotNull(loader.loadDrawable(asset, unused));
        assertEquals(AsyncTask.Status.PENDING, unused.getStatus());
    }

    /** Span count of a 2-column grid laid out twice as wide as the screen, then detached and attached again. */
    private static int spanCountOfDoubleWidthGrid() {
        // A bare Activity hosts the grid, so only the layout manager's span logic is tested.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        FrameLayout root = new FrameLayout(activity);
        // The grid is twice the screen width and 100 pixels tall.
        root.addView(grid, new FrameLayout.LayoutParams(2 * activity.getResources().getDisplayMetrics().widthPixels, 100));
        activity.setContentView(root); // attached before layout: the count waits for the first layout
        // Runs the pending layout pass, which fixes the span count.
        shadowOf(Looper.getMainLooper()).idle();
        root.removeView(grid);
        // Detaching and attaching again checks that the count stays right through reattachment.
        root.addView(grid, new FrameLayout.LayoutParams(2 * activity.getResources().getDisplayMetrics().widthPixels, 100));
        shadowOf(Looper.getMainLooper()).idle();
        // Expected to stay 2 on a normal screen and widen to 4 when the configuration is xlarge.
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    public void columnGridWidensSpanCountOnlyOnLargeScreen() {
        assertEquals(2, spanCountOfDoubleWidthGrid());
        // "+xlarge" adds the large-screen qualifier to the current configuration; the helper
        // builds a new activity, so it sees it.
        RuntimeEnvironment.setQualifiers("+xlarge");
        assertEquals(4, spanCountOfDoubleWidthGrid());
    }

    /** Measured size of an AspectRatioImageView with these adjust flags and a 200x100 picture. */
    private static String measured(String adjust, int widthSpec, int heightSpec) {
        Context context = RuntimeEnvironment.getApplication();
        ImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build());
        // A 200x100 bitmap gives the view a 2:1 aspect ratio.
        view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-xhdpi")
    public void aspectRatioImageViewMeasure() throws Exception {
        // Landscape viewer: the 480x320 photo (height|width) is held to 70% of its pager's height.
        View pager = Robolectric.buildActivity(Gallery91342_Content.class, viewerAt(0)).setup().get().findViewById(R.id.pager);
        ImageView photo = page(pager).findViewById(R.id.photo);
        // Waits both for the photo and for its layout to finish, so its height and width are
        // final.
        assertTrue(host.runUntil(() -> photo.getDrawable() != null && !photo.isLayoutRequested(), 20000));
        // Math.round mirrors the view's rounding of 70% of the pager height.
        assertEquals(Math.round(pager.getHeight() * 0.7), photo.getHeight());
        // A 480x320 photo has a 1.5 ratio; the 1-pixel tolerance absorbs rounding.
        assertEquals(photo.getHeight() * 1.5, photo.getWidth(), 1.0);
        // One flag: height follows width (1), width follows height (2).
        assertEquals("300x150", measured("height", MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST)));
        // Exact height 150 gives width 150 * 200 / 100 = 300.
        assertEquals("300x150", measured("width", MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY)));
    }
}
