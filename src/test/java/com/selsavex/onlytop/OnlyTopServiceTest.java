/*
 * Robolectric tests that drive the overlay service from its launcher and check the window it adds,
 * reading state only through the window manager's view list and the attributes each window was
 * given. start() must run first in every test, because it sets controller and popup. The helpers
 * find buttons by child-index paths, then read or dispatch to them. The 1000 by 1000 screen from
 * the config qualifiers sets the bounds that the drag and rotation tests assert against.
 */
package com.selsavex.onlytop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h1000dp")
public class OnlyTopServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds the created service, so tests can reach its instance and later destroy it.
	 */
	private ServiceController<OnlyTopService> controller;
	private ViewGroup popup;

	/** Launches MainActivity and creates the service from the intent that it started. */
	private void start() {
		// setup() takes the activity through create, start and resume, and MainActivity finishes
		// inside onCreate, so isFinishing is already true.
		assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(OnlyTopService.class.getName(), started.getComponent().getClassName());
		controller = Robolectric.buildService(OnlyTopService.class, started).create();
		// Runs whatever the service's creation queued on the main looper before the window list is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		List<View> views = windows();
		// The overlay is taken to be the most recently added window.
		popup = (ViewGroup) views.get(views.size() - 1);
	}

	private List<View> windows() {
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		return wm.getViews();
	}

	/** What the window itself was given, not the popup's own params object. */
	private WindowManager.LayoutParams attrs() {
		// Reads a private framework field by name, and needs popup to be attached so that
		// getViewRootImpl is non-null.
		return ReflectionHelpers.getField(popup.getViewRootImpl(), "mWindowAttributes");
	}

	/**
	 * Each index descends one level. An empty path returns popup itself, and the cast fails if a
	 * step lands on a non-group child.
	 */
	private ViewGroup group(int... path) {
		ViewGroup v = popup;
		for (int i : path) {
			v = (ViewGroup) v.getChildAt(i);
		}
		return v;
	}

	private ImageButton button(int... path) {
		return (ImageButton) group(path).getChildAt(0);
	}

	/**
	 * Paths mirror the layout: popup child 0 holds two button groups (two wrappers, then three),
	 * and child 1 holds the web view at index 0 and the resize wrapper at index 1. Each button is
	 * the first child of its wrapper.
	 */
	private ImageButton back() { return button(0, 0, 0); }
	private ImageButton talk() { return button(0, 0, 1); }
	private ImageButton key() { return button(0, 1, 0); }
	private ImageButton extend() { return button(0, 1, 1); }
	private ImageButton close() { return button(0, 1, 2); }
	private ImageButton resize() { return button(1, 1); }
	private WebView web() { return (WebView) group(1).getChildAt(0); }

	private static int icon(View v) {
		// Identifies the icon by the resource id its background drawable was created from.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	private static void touch(View v, int action, float x, float y) {
		// Down and event times and meta state are zero. The event carries no offset, so getRawX
		// and getRawY return the same x and y.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private void assertSize(int width, int height) {
		assertEquals(width, attrs().width);
		assertEquals(height, attrs().height);
	}

	@Test
	public void launchAddsOverlayWithWebView() {
		start();
		WindowManager.LayoutParams p = attrs();
		assertEquals(Gravity.LEFT | Gravity.TOP, p.gravity);
		assertEquals(0, p.x);
		assertEquals(0, p.y);
		assertSize(500, 400);
		assertTrue((p.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
		assertEquals("http://naver.com", shadowOf(web()).getLastLoadedUrl());
		assertEquals(R.drawable.back, icon(back()));
		assertEquals(R.drawable.off, icon(key()));
		assertEquals(R.drawable.ex_on, icon(extend()));
	}

	@Test
	public void dragMovesByRawOffsetAndStopsAtEdge() {
		start();
		touch(popup, MotionEvent.ACTION_DOWN, 5, 5);
		// From down at (5,5), moving to (105,55) is a delta of (100,50), which moves the window to
		// x=100, y=50.
		touch(popup, MotionEvent.ACTION_MOVE, 105, 55);
		assertEquals(100, attrs().x);
		assertEquals(50, attrs().y);
		// Far-off targets are clamped: x to the screen width minus the popup width, y to 0.
		touch(popup, MotionEvent.ACTION_MOVE, 5000, -5000);
		assertEquals(1000 - popup.getWidth(), attrs().x);
		assertEquals(0, attrs().y);
	}

	@Test
	public void resizeGrowsShrinksToFloorAndReloads() {
		start();
		ImageButton handle = resize();
		touch(handle, MotionEvent.ACTION_DOWN, 600, 600);
		// A delta of (-30,-10) from the down point shrinks 500x400 to 470x390.
		touch(handle, MotionEvent.ACTION_MOVE, 570, 590);
		assertSize(470, 390);
		// A further (-30,-10) would give 440x380, which is below the floor, so the size stays put.
		touch(handle, MotionEvent.ACTION_MOVE, 540, 580);
		assertSize(470, 390);
		// The reference point still moved to (540,580), so this step adds (60,20): 470+60=530 and
		// 390+20=410.
		touch(handle, MotionEvent.ACTION_MOVE, 600, 600);
		assertSize(530, 410);
		assertEquals(0, shadowOf(web()).getReloadInvocations());
		// The page reloads only on release, not during the moves.
		touch(handle, MotionEvent.ACTION_UP, 600, 600);
		assertEquals(1, shadowOf(web()).getReloadInvocations());
	}

	@Test
	public void backShowsToastAndGoesBack() {
		start();
		// With two history entries, going back lands on the first one.
		shadowOf(web()).pushEntryToHistory("http://naver.com");
		shadowOf(web()).pushEntryToHistory("http://naver.com/news");
		back().performClick();
		assertEquals("BACK~", ShadowToast.getTextOfLatestToast());
		assertEquals("http://naver.com", web().getOriginalUrl());
	}

	@Test
	public void talkStartsKakaoTalkWhenInstalled() {
		ComponentName kakao = new ComponentName("com.kakao.talk", "com.kakao.talk.Main");
		// Registers a launcher activity for the package so that a lookup of its launch intent
		// resolves.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(kakao);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(kakao, filter);
		start();
		talk().performClick();
		assertEquals(kakao, shadowOf(app).getNextStartedActivity().getComponent());
	}

	@Test
	public void talkWithoutKakaoTalkShowsToast() {
		start();
		talk().performClick();
		assertEquals("Your device does not have kakao talk", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void focusToggleKeepsSizeAndStaysOnThroughCollapse() {
		start();
		// Clears FLAG_NOT_FOCUSABLE and adds FLAG_NOT_TOUCH_MODAL without changing the size.
		key().performClick();
		assertEquals(0, attrs().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		assertTrue((attrs().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0);
		assertEquals(R.drawable.on, icon(key()));
		assertSize(500, 400);
		// Focus survives both collapsing and expanding.
		extend().performClick();
		assertEquals(0, attrs().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		extend().performClick();
		assertEquals(0, attrs().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		key().performClick();
		assertTrue((attrs().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
		assertEquals(R.drawable.off, icon(key()));
	}

	@Test
	public void collapseToggleRestoresSize() {
		start();
		// Collapsing keeps the width and drops the height to 100.
		extend().performClick();
		assertSize(500, 100);
		assertEquals(R.drawable.ex_off, icon(extend()));
		extend().performClick();
		assertSize(500, 400);
		assertEquals(R.drawable.ex_on, icon(extend()));
	}

	@Test
	public void closeStopsServiceAndRemovesWindow() {
		start();
		close().performClick();
		assertEquals("CLOSE", ShadowToast.getTextOfLatestToast());
		// stopSelf only marks the service, and the window disappears once destroy() runs.
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
		assertFalse(windows().contains(popup));
	}

	@Test
	public void rotationMovesWindowOntoSmallerScreen() {
		start();
		touch(popup, MotionEvent.ACTION_DOWN, 5, 5);
		touch(popup, MotionEvent.ACTION_MOVE, 5000, 5000);
		assertEquals(1000 - popup.getWidth(), attrs().x);
		// The window sat at the right and bottom edges of the 1000 by 1000 screen. After switching
		// to 600 by 700 and delivering the configuration change, it is pulled back inside the new
		// bounds.
		RuntimeEnvironment.setQualifiers("w600dp-h700dp");
		controller.get().onConfigurationChanged(app.getResources().getConfiguration());
		assertEquals(600 - popup.getWidth(), attrs().x);
		assertEquals(700 - popup.getHeight(), attrs().y);
	}
}
