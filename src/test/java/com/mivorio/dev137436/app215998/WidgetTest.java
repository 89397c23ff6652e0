package com.mivorio.dev137436.app215998;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadow.api.Shadow.extract;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private final Context context = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void bannerIsAddedToTheAnchorAndSlidesOutAfter20Seconds() {
		Activity activity = (Activity) context;
		FrameLayout anchor = new FrameLayout(activity);
		activity.setContentView(anchor);
		SlideInBanner banner = new SlideInBanner() {
			protected boolean canShow() { return true; }
			protected boolean setupView(Activity a, View view) { ((TextView) view).setText("New episode"); return true; }
			protected int getLayoutResId() { return android.R.layout.simple_list_item_1; }
		};
		assertTrue(banner.show(activity, anchor, Animations.SlideDirection.UP));
		View view = anchor.getChildAt(0);
		assertEquals("New episode", ((TextView) view).getText().toString());
		ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, view.getVisibility());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(View.GONE, view.getVisibility());
	}

	@Test
	public void scrimIsPaintedOverTheInsets() {
		for (Class<? extends ViewGroup> type : new Class[] {ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class}) {
			ViewGroup layout = ReflectionHelpers.callConstructor(type,
					ReflectionHelpers.ClassParameter.from(Context.class, context),
					ReflectionHelpers.ClassParameter.from(android.util.AttributeSet.class, Robolectric.buildAttributeSet()
							.addAttribute(R.attr.insetForeground, "#80000000").build()));
			assertTrue(layout.willNotDraw());
			layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
					.setSystemWindowInsets(Insets.of(10, 24, 0, 48)).build());
			assertFalse(layout.willNotDraw());
			layout.layout(0, 0, 100, 200);
			Canvas canvas = new Canvas(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
			layout.draw(canvas);
			ShadowLegacyCanvas shadow = extract(canvas);
			assertEquals(4, shadow.getRectPaintHistoryCount());
			assertRect(0, 0, 100, 24, shadow.getDrawnRect(0));
			assertRect(0, 152, 100, 200, shadow.getDrawnRect(1));
			assertRect(0, 24, 10, 152, shadow.getDrawnRect(2));
			assertRect(100, 24, 100, 152, shadow.getDrawnRect(3));
		}
	}

	@Test
	public void tintFollowsTheViewState() {
		TintableImageView view = new TintableImageView(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.tintColors, "@android:color/primary_text_light").build());
		ColorStateList list = AppCompatResources.getColorStateList(context, android.R.color.primary_text_light);
		int enabled = list.getColorForState(view.getDrawableState(), 0);
		assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
		view.setEnabled(false);
		int disabled = list.getColorForState(view.getDrawableState(), 0);
		assertNotEquals(enabled, disabled);
		assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
	}

	@Test
	public void panelTextTextureAndWebViewWidgets() {
		SlidingPanel panel = new SlidingPanel(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.animationDuration, "750").build());
		assertEquals(750, (int) ReflectionHelpers.getField(panel, "duration"));
		assertEquals(300, (int) ReflectionHelpers.getField(new SlidingPanel(context, null), "duration"));

		ScrollingTextView text = new ScrollingTextView(context, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.ellipsize, "marquee").build());
		text.onWindowFocusChanged(false);
		assertTrue(text.isFocused());

		MaxTextureSizeLinearLayout textures = new MaxTextureSizeLinearLayout(context, null);
		assertFalse(textures.willNotDraw());
		textures.draw(new Canvas() {
			@Override public boolean isHardwareAccelerated() { return true; }
			@Override public int getMaximumBitmapWidth() { return 4096; }
			@Override public int getMaximumBitmapHeight() { return 2048; }
		});
		assertEquals(4096, TextureSizeLimits.width);
		assertEquals(2048, TextureSizeLimits.height);
		assertTrue(textures.willNotDraw());

		NestedParent parent = new NestedParent(context);
		NestedScrollWebView web = new NestedScrollWebView(context, Robolectric.buildAttributeSet().build());
		parent.addView(web);
		((Activity) context).setContentView(parent);
		web.scrollTo(0, 10);
		web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 100, 0));
		assertEquals(View.SCROLL_AXIS_VERTICAL, parent.axes);
		// The parent takes the whole drag and moves the page up by it.
		parent.move = 40;
		web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 5, 60, 0));
		assertEquals(40, parent.preScrolled);
		// Dragging down by 30 scrolls the page back by 10 to the top; the caller's event stays as it was.
		parent.move = 0;
		MotionEvent move = MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 5, 130, 0);
		web.onTouchEvent(move);
		assertEquals(130f, move.getY(), 0f);
		assertEquals(-10, parent.scrolled);
		web.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 5, 130, 0));
		assertTrue(parent.stopped);
	}

	@Test
	public void dividerOffsetsAndDrawing() {
		RecyclerView list = list(LinearLayoutManager.VERTICAL, true, true, null, true);
		SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL);
		list.addItemDecoration(decoration);
		lay(list);
		int pad = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		int h = ((android.graphics.drawable.Drawable) ReflectionHelpers.getField(decoration, "divider")).getIntrinsicHeight();
		// Position 0 (header) never gets a divider; 1 gets edge padding + spacing + divider; 2 has
		// no filter and dividers are off by default; the last gets spacing + divider before it and
		// edge padding after it.
		assertOffsets(list, 0, 0, 0);
		assertOffsets(list, 1, 2 * pad + h, 0);
		assertOffsets(list, 2, 0, 0);
		assertOffsets(list, 3, pad + h, pad);
		// The divider is drawn in the reserved space right above the last decorated item.
		list.draw(new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888)));
		View last = list.getChildAt(3);
		assertEquals(new Rect(0, last.getTop() - h, 400, last.getTop()), dividerBounds(decoration));
	}

	@Test
	public void dividerEdgeCases() {
		int pad = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		// Two items with a header: position 1 is first and last, and takes only the leading padding.
		RecyclerView list = list(LinearLayoutManager.VERTICAL, null, true);
		SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL);
		int h = ((android.graphics.drawable.Drawable) ReflectionHelpers.getField(decoration, "divider")).getIntrinsicHeight();
		list.addItemDecoration(decoration);
		lay(list);
		assertOffsets(list, 1, 2 * pad + h, 0);

		// With dividers on by default, a filter saying false still suppresses one.
		list = list(LinearLayoutManager.VERTICAL, true, false, null);
		decoration = new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL);
		ReflectionHelpers.setField(decoration, "defaultDivider", true);
		list.addItemDecoration(decoration);
		lay(list);
		assertOffsets(list, 1, pad, 0);
		assertOffsets(list, 2, pad + h, pad);

		// Horizontal: offsets and drawing use the divider's width.
		list = list(LinearLayoutManager.HORIZONTAL, true, true, true);
		decoration = new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.HORIZONTAL);
		android.graphics.drawable.GradientDrawable divider = new android.graphics.drawable.GradientDrawable();
		divider.setSize(3, 2);
		ReflectionHelpers.setField(decoration, "divider", divider);
		list.addItemDecoration(decoration);
		lay(list);
		Rect offsets = new Rect();
		list.getLayoutManager().calculateItemDecorationsForChild(list.getChildAt(2), offsets);
		assertEquals(new Rect(pad + 3, 0, pad, 0), offsets);
		list.draw(new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888)));
		View last = list.getChildAt(2);
		assertEquals(new Rect(last.getLeft() - 3, 0, last.getLeft(), 800), divider.getBounds());

		try {
			new SelectiveDividerItemDecoration(context, null, 7);
			throw new AssertionError("orientation 7 accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	private static Rect dividerBounds(SelectiveDividerItemDecoration decoration) {
		return ((android.graphics.drawable.Drawable) ReflectionHelpers.getField(decoration, "divider")).getBounds();
	}

	private static void assertOffsets(RecyclerView list, int position, int top, int bottom) {
		Rect offsets = new Rect();
		list.getLayoutManager().calculateItemDecorationsForChild(list.getChildAt(position), offsets);
		assertEquals("position " + position, new Rect(0, top, 0, bottom), offsets);
	}

	private static void assertRect(int left, int top, int right, int bottom, ShadowCanvas.RectPaintHistoryEvent rect) {
		assertEquals(new Rect(left, top, right, bottom), new Rect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom));
	}

	private static void lay(RecyclerView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 400, 800);
	}

	/** A list whose rows say through DividerFilter whether they want a divider; null: no filter. */
	private RecyclerView list(int orientation, final Boolean... selectable) {
		RecyclerView list = new RecyclerView(context);
		list.setLayoutManager(new LinearLayoutManager(context, orientation, false));
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
				View row = new View(context);
				row.setLayoutParams(new RecyclerView.LayoutParams(50, 50));
				if (type == 2) {
					return new RecyclerView.ViewHolder(row) {};
				}
				return new FilterHolder(row, type == 1);
			}
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}
			public int getItemCount() { return selectable.length; }
			public int getItemViewType(int position) {
				return selectable[position] == null ? 2 : selectable[position] ? 1 : 0;
			}
		});
		return list;
	}

	static class FilterHolder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerFilter {
		final boolean selectable;
		FilterHolder(View view, boolean selectable) { super(view); this.selectable = selectable; }
		public boolean isSelectable() { return selectable; }
	}

	static class NestedParent extends FrameLayout {
		int axes;
		int preScrolled;
		int move;
		int scrolled;
		boolean stopped;
		NestedParent(Context context) { super(context); }
		@Override public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) { axes = nestedScrollAxes; return true; }
		@Override public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
			preScrolled += dy;
			consumed[1] = move;
			target.offsetTopAndBottom(-move);
		}
		@Override public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
			scrolled += dyConsumed;
		}
		@Override public void onStopNestedScroll(View child) { stopped = true; }
	}
}
