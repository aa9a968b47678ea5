package com.share.book.fragment;

/**
 * CategoryDetail's tabs "热门" and "最新": the category's books with their owners, as the "附近" tab shows them
 * (Book/bookByCategory with the arguments "category_id" and "type" hot or new).
 */
public class CategoryBookListFragment extends CategoryBookFragment {
}
