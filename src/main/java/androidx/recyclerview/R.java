package androidx.recyclerview;

public final class R {

	private R() {
	}

	public static final class attr {

		private attr() {
		}

		public static int fastScrollEnabled = 2130969017;
		public static int fastScrollHorizontalThumbDrawable = 2130969018;
		public static int fastScrollHorizontalTrackDrawable = 2130969019;
		public static int fastScrollVerticalThumbDrawable = 2130969020;
		public static int fastScrollVerticalTrackDrawable = 2130969021;
		public static int layoutManager = 2130969165;
		public static int recyclerViewStyle = 2130969437;
		public static int reverseLayout = 2130969443;
		public static int spanCount = 2130969497;
		public static int stackFromEnd = 2130969503;
	}

	public static final class dimen {

		private dimen() {
		}

		public static int fastscroll_default_thickness = 2131165328;
		public static int fastscroll_margin = 2131165329;
		public static int fastscroll_minimum_range = 2131165330;
		public static int item_touch_helper_max_drag_scroll_per_frame = 2131165339;
		public static int item_touch_helper_swipe_escape_max_velocity = 2131165340;
		public static int item_touch_helper_swipe_escape_velocity = 2131165341;
	}

	public static final class id {

		private id() {
		}

		public static int item_touch_helper_previous_elevation = 2131296540;
	}

	public static final class styleable {

		private styleable() {
		}

		public static int[] RecyclerView = {
				android.R.attr.orientation, android.R.attr.clipToPadding,
				android.R.attr.descendantFocusability, 2130969017,
				2130969018, 2130969019, 2130969020,
				2130969021, 2130969165, 2130969443,
				2130969497, 2130969503
		};
		// SIZE -> 12 items [0,11]

		public static int RecyclerView_android_clipToPadding = 1;
		public static int RecyclerView_android_descendantFocusability = 2;
		public static int RecyclerView_android_orientation = 0;
		public static int RecyclerView_fastScrollEnabled = 3;
		public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
		public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
		public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
		public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
		public static int RecyclerView_layoutManager = 8;
		public static int RecyclerView_reverseLayout = 9;
		public static int RecyclerView_spanCount = 10;
		public static int RecyclerView_stackFromEnd = 11;
	}
}
