/*
 * Lays out text tags in wrapping rows, with an optional text field after them for adding tags. The
 * view is a vertical LinearLayout of horizontal rows. Each tag is a TextView in a FrameLayout. A
 * new row starts when the running row width, minus the last gap, would exceed maxRowWidth. The
 * list tags is the model, and refreshTags rebuilds every row from it and then appends the input.
 * Typing text and pressing done adds a tag and triggers that rebuild, as do setTags, clearTags and
 * the clickable and add-button setters.
 */
package com.share.book.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.share.book.R;
import com.share.book.utils.DeviceUtils;

import java.util.ArrayList;

/**
 * 标签控件，可添加或删除标签
 * 
 */
public class MultiTagView extends LinearLayout {

	/**
	 * These dp defaults are converted with dpToPx at layout time; addTagView and addInputView size
	 * tags from them directly.
	 */
	private final int defaultParentMargin = 12;
	private final int defaultTagPadding = 12; // dp where Tag content begins.
	private final int defaultVerticalPadding = 3; // dp
	private final int defaultTagMargin = 12; // dp
	private final int defaultTagHeight = 28; // dp
	private final int defaultPaddingSmall = 10; // dp

	// customizable
	private int parentMargin;
	private String buttonAddColor;
	private String buttonAddClickColor;
	private String tagTextColor; // Color for Tag text content.
	private String tagClickColor; // Color for Tag on click value.
	private int tagPadding; // dp where Tag content begins.
	private int tagPaddingTop;
	private int tagPaddingBottom;
	private int tagPaddingRight;
	private int tagPaddingLeft;
	private int tagMargin; // dp gap between adjacent tags
	private int tagHeight; // dp
	private int tagMarginTop;
	private String[] tagColors;

	private Drawable deleteDrawable;
	private int addButtonWidth;

	// internal vars
	private boolean showAddButton;
	/**
	 * Model of the tags in display order; refreshTags redraws exactly these.
	 */
	private ArrayList<Tag> tags;
	/**
	 * Row that receives the next tag or input; replaced whenever an added view would overflow it.
	 */
	private LinearLayout currentRow;
	/**
	 * In pixels, set once in initViews from the screen width.
	 */
	private int maxRowWidth;
	/**
	 * Sum, in pixels, of each tag's width plus its right margin in the current row.
	 */
	private int currentRowWidth = 0;
	private Context context;
	/**
	 * edit mode为0时初始化时添加输入框.
	 */
	private int editMode = 0;
	private boolean tagClickable;
	public int tagBackground = 0;
	/**
	 * Set by setTags and applied to every tag view; the color is passed to setTextColor, which
	 * takes a color value.
	 */
	public int tagTextColorRes = 0;

	/**
	 * View constructor
	 *
	 * @param context
	 *            Context
	 */
	public MultiTagView(Context context) {
		this(context, null);
	}

	/**
	 * View constructor
	 *
	 * @param context
	 *            Context
	 */
	public MultiTagView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * View constructor
	 *
	 * @param context
	 *            Context
	 */
	public MultiTagView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Vertical so that each row sits below the previous one.
		setOrientation(LinearLayout.VERTICAL);
		this.context = context;

		// initViews runs only here, and tags and currentRow are first assigned there, so every
		// method that rebuilds or reads tags depends on it having run.
		if (attrs != null) {
			TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
					R.styleable.MultiTagView,
					defStyle, 0);
			if (styledAttrs != null) {
				// getDimensionPixelSize returns the default as given, so a missing attribute
				// yields 12 pixels, not 12 dp.
				this.setParentMargin(styledAttrs.getDimensionPixelSize(
						R.styleable.MultiTagView_mtvParentMargin,
						defaultParentMargin));
				this.setButtonAddColor(styledAttrs
						.getString(R.styleable.MultiTagView_mtvButtonAddColor));
				this.setButtonAddClickColor(styledAttrs
						.getString(R.styleable.MultiTagView_mtvButtonAddClickColor));
				this.setTagTextColor(styledAttrs
						.getString(R.styleable.MultiTagView_mtvTagTextColor));
				this.setTagClickColor(styledAttrs
						.getString(R.styleable.MultiTagView_mtvTagClickColor));
				this.setTagPading(styledAttrs.getDimensionPixelSize(R.styleable.MultiTagView_mtvTagPadding,
						defaultTagPadding));
				// Each padding reads the mtvTagPadding attribute, falling back to its own default
				// when it is absent.
				this.setTagPaddingTop(styledAttrs.getDimensionPixelSize(R.styleable.MultiTagView_mtvTagPadding,
						defaultVerticalPadding));
				this.setTagPaddingBottom(styledAttrs.getDimensionPixelSize(R.styleable.MultiTagView_mtvTagPadding,
						defaultVerticalPadding));
				this.setTagPaddingRight(styledAttrs.getDimensionPixelSize(R.styleable.MultiTagView_mtvTagPadding,
						defaultTagPadding));
				this.setTagPaddingLeft(styledAttrs.getDimensionPixelSize(R.styleable.MultiTagView_mtvTagPadding,
						defaultTagPadding));

				this.setTagMarginTop(styledAttrs
						.getDimensionPixelSize(
								R.styleable.MultiTagView_mtvTagMarginTop,
								defaultTagHeight));

				this.setDeleteDrawable(styledAttrs
						.getDrawable(R.styleable.MultiTagView_mtvDeleteDrawable));
				// Recycled before initViews, which needs nothing more from the attributes.
				styledAttrs.recycle();
				initViews();
			}

		}
	}

	private int dpToPx(float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel. Example: 28 dp at density 1.5 gives 42 + 0.5, truncated to
		// 42.
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Draw a single Tag and add to view
	 *
	 * @param tag
	 *            the tag to draw
	 */
	private void addTagView(Tag tag) {
		final TextView tagView = new TextView(context);
		tagView.setText(tag.text);
		tagView.setTextColor(tagTextColorRes);
		tagView.setTextSize(12);
		tagView.setGravity(Gravity.CENTER);
		tagView.setBackgroundResource(tagBackground);
		tagView.setTag(tag.text);
		
		tagView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A frame holding more than the text view is emptied and the whole layout is
				// rebuilt; otherwise the click goes to the listener.
				FrameLayout tagFrame = (FrameLayout) tagView.getParent();
				if (tagFrame.getChildCount() > 1) {
					tagFrame.removeAllViews();
					refreshTags();
				} else {
					// Used without a null check, so setonClick must be called before a clickable
					// tag is tapped.
					onTagClickListener.onTagClick(tag.text, (TextView) v);
				}
			}
		});
		// When disabled, the click listener above does not fire.
		tagView.setEnabled(tagClickable);
		// Find Tag width

		int tagWidth = (int) (dpToPx(defaultTagPadding) * 2 + tagView
				.getPaint().measureText(tagView.getText().toString()));
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				tagWidth, dpToPx(defaultTagHeight));
		FrameLayout tagFrame = new FrameLayout(context);
		tagFrame.setLayoutParams(layoutParams);
		tagFrame.addView(tagView);

		// Gap to the next tag
		layoutParams.rightMargin = dpToPx(defaultTagMargin);

		// Check if the current Tag fits in the current row
		currentRowWidth += dpToPx(defaultTagMargin) + tagWidth;
		if (currentRowWidth - dpToPx(defaultTagMargin) > maxRowWidth) {
			currentRow = new LinearLayout(context);
			LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Only wrapped rows get this top margin; the first row sits flush.
			rowParams.topMargin = dpToPx(defaultTagMargin);
			currentRow.setLayoutParams(rowParams);
			addView(currentRow);
			currentRowWidth = dpToPx(defaultTagMargin) + tagWidth;
		}
		currentRow.addView(tagFrame, layoutParams);
	}

	/**
	 * Initialize view defaults
	 * 
	 */
	private void initViews() {

		int rowPaddings = getResources().getDimensionPixelSize(
				R.dimen.activity_horizontal_margin);
		// Fixed for the life of the view; it does not follow later changes of screen width.
		maxRowWidth = DeviceUtils.getScreenWidthFromContext(context)
				- rowPaddings * 2;

		// Fields
		tags = new ArrayList<MultiTagView.Tag>();
		currentRow = new LinearLayout(context);
		currentRow.setLayoutParams(new LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		addView(currentRow);
		tagClickable = true;
		showAddButton = true;
		 if (editMode == 0) {
		addInputView();
		 }
	}

	private void addInputView() {

		if (showAddButton) {
			final EditText input = new EditText(context);
			// In pixels; lets the empty field stay narrow, since its layout width is WRAP_CONTENT.
			input.setMinimumWidth(2);
			input.setSingleLine();
			input.setImeOptions(EditorInfo.IME_ACTION_DONE);
			input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						// Blank or whitespace-only input is ignored and returns false. Text is
						// trimmed, and duplicates are accepted.
						if (!TextUtils.isEmpty(input.getText().toString()
								.trim())) {
							Tag tag = new Tag(tags.size() , input
									.getText().toString().trim());
							tags.add(tag);
							// The rebuild replaces this EditText with a new empty one, so the
							// typed text goes with it.
							refreshTags();
							handled = true;
						}
					}
					return handled;
				}
			});

			input.setPadding(DeviceUtils.dpToPx(context, 12),
					dpToPx(defaultVerticalPadding),
					dpToPx(defaultTagPadding), dpToPx(defaultVerticalPadding));
			input.setHint("添加");
			input.setGravity(Gravity.CENTER);
			input.setHintTextColor(getResources().getColor(R.color.tag_edit_hint));
			input.setBackgroundResource(R.drawable.tag_edit_bg);
			input.setTextColor(getResources().getColor(android.R.color.black));
			input.setTextSize(12);
			// Find input width
			addButtonWidth = (int) (dpToPx(defaultTagPadding) * 2 + input
					.getPaint().measureText("添加"));
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, dpToPx(defaultTagHeight));
			// Check if addButton fits on existing view. If not, create new row
			currentRowWidth += dpToPx(defaultTagMargin) + addButtonWidth;
			if (currentRowWidth - dpToPx(defaultTagMargin) > maxRowWidth) {
				currentRow = new LinearLayout(context);

				LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rowParams.topMargin = dpToPx(defaultTagMargin);
				currentRow.setLayoutParams(rowParams);
				addView(currentRow);

				currentRowWidth = dpToPx(defaultTagMargin) + addButtonWidth;
			}
			currentRow.addView(input, layoutParams);
			// Each rebuild moves focus to the fresh input.
			input.requestFocus();

			// The input's width is not kept in the row width
			currentRowWidth -= dpToPx(defaultTagMargin) + addButtonWidth;
		}
	}

	/**
	 * Clear tags views and add them again
	 */
	public void refreshTags() {

		// Every row is discarded and rebuilt from tags, so the cost grows with the tag count on
		// each add.
		this.removeAllViews();
		currentRow = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		currentRow.setLayoutParams(layoutParams);
		addView(currentRow);
		currentRowWidth = 0;
		for (Tag tag : tags) {

			addTagView(tag);
		}
		addInputView();

	}

	/**
	 * Appends to the existing tags rather than replacing them; bg and color then apply to every
	 * tag on the rebuild.
	 */
	public void setTags(ArrayList<String> strings, int bg, int color) {
		tagBackground = bg;
		tagTextColorRes = color;
		for (String string : strings) {
			Tag tag = new Tag(tags.size()  , string);
			tags.add(tag);
		}
		refreshTags();
	}

	public void clearTags() {
		this.tags.clear();
		refreshTags();
	}

	// GETTERS / SETTERS
	public String getButtonAddClickColor() {
		return buttonAddClickColor;
	}

	public String getButtonAddColor() {
		return buttonAddColor;
	}

	public Drawable getDeleteDrawable() {
		return deleteDrawable;
	}

	public int getParentMargin() {
		return parentMargin;
	}

	public String getTagClickColor() {
		return tagClickColor;
	}

	public String[] getTagColors() {
		return tagColors;
	}

	public int getTagHeight() {
		return tagHeight;
	}

	public int getTagMargin() {
		return tagMargin;
	}

	public int getTagMarginTop() {
		return tagMarginTop;
	}

	public int getTagPaddingBottom() {
		return tagPaddingBottom;
	}

	public int getTagPaddingLeft() {
		return tagPaddingLeft;
	}

	public int getTagPaddingRight() {
		return tagPaddingRight;
	}

	public int getTagPaddingTop() {
		return tagPaddingTop;
	}

	public int getTagPading() {
		return tagPadding;
	}

	public String getTagTextColor() {
		return tagTextColor;
	}

	public ArrayList<String> getTags() {

		// A new list of the texts in order; changing it does not affect the view.
		ArrayList<String> tagsString = new ArrayList<String>();

		for (Tag tag : tags) {
			tagsString.add(tag.text);
		}
		return tagsString;
	}

	public void setButtonAddClickColor(String buttonAddClickColor) {
		this.buttonAddClickColor = buttonAddClickColor;
	}

	public void setButtonAddColor(String buttonAddColor) {
		this.buttonAddColor = buttonAddColor;
	}

	public void setDeleteDrawable(Drawable deleteDrawable) {
		this.deleteDrawable = deleteDrawable;
	}

	public void setParentMargin(int parentMargin) {
		this.parentMargin = parentMargin;
	}

	public void setShowAddButton(boolean showAddButton) {
		this.showAddButton = showAddButton;
		// Takes effect at once through a full rebuild.
		refreshTags();
	}

	public void setTagClickColor(String tagClickColor) {
		this.tagClickColor = tagClickColor;
	}

	public void setTagClickable(boolean tagClickable) {
		this.tagClickable = tagClickable;
		refreshTags();
	}

	public void setTagColors(String[] tagColors) {
		this.tagColors = tagColors;
	}

	public void setTagHeight(int tagHeight) {
		this.tagHeight = tagHeight;
	}

	public void setTagMargin(int tagMargin) {
		this.tagMargin = tagMargin;
	}

	public void setTagMarginTop(int tagMarginTop) {
		this.tagMarginTop = tagMarginTop;
	}

	public void setTagPaddingBottom(int tagPaddingBottom) {
		this.tagPaddingBottom = tagPaddingBottom;
	}

	public void setTagPaddingLeft(int tagPaddingLeft) {
		this.tagPaddingLeft = tagPaddingLeft;
	}

	public void setTagPaddingRight(int tagPaddingRight) {
		this.tagPaddingRight = tagPaddingRight;
	}

	public void setTagPaddingTop(int tagPaddingTop) {
		this.tagPaddingTop = tagPaddingTop;
	}

	public void setTagPading(int tagPading) {
		this.tagPadding = tagPading;
	}

	public void setTagTextColor(String tagTextColor) {
		this.tagTextColor = tagTextColor;
	}

	/**
	 * Model to describe the properties of a single Tag
	 *
	 */
	class Tag {
		public String text;
		/**
		 * Set to the list size at insertion, so it matches the tag's position while tags are only
		 * appended.
		 */
		public int index;

		public Tag(int index, String text) {
			this.index = index;
			this.text = text;
		}
	}

	OnTagClickListener onTagClickListener = null;

	public void setonClick(OnTagClickListener onTagClickListener) {
		this.onTagClickListener = onTagClickListener;
	}

	public interface OnTagClickListener {
		void onTagClick(String tagName, TextView view);
	}

}
