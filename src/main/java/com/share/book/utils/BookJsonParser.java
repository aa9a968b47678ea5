/*
 * Turns fastjson objects and arrays from server responses into the app's model objects, with one
 * static method per response shape and no shared state. A few single-object parsers do the core
 * work. parseUser fills a BookInfo from a user object. parseBookBrief, parseBookFull and
 * parseCartBook fill a Chapter from a book object, each with a different set of fields. The list
 * methods loop over an array and call these parsers for each element, so nested payloads such as
 * orders, bundles and borrow infos combine a user parse with a book parse. Fields are read with
 * fastjson getters, so an absent string key yields null rather than an error.
 */
package com.share.book.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.share.book.R;
import com.share.book.model.BookBundle;
import com.share.book.model.BookContent;
import com.share.book.model.BookDetail2;
import com.share.book.model.BookInfo;
import com.share.book.model.BookItem;
import com.share.book.model.BookMeta;
import com.share.book.model.BookNote;
import com.share.book.model.Bookmark;
import com.share.book.model.BookmarkRef;
import com.share.book.model.Chapter;
import com.share.book.model.ChapterGroup;
import com.share.book.model.ChapterPair;
import com.share.book.model.DownloadTask;
import com.share.book.model.ReadState;
import com.share.book.model.SectionRef;
import com.share.book.model.ShelfData;
import com.share.book.view.looperview.Banner;

import java.util.ArrayList;
import java.util.List;

public class BookJsonParser {
    /**
     * Fills the four fields shared with parseBookBrief, then maps per_rent_fee to updateTime,
     * price to status and cart_id to summary. The paid argument is stored in finished for every
     * book, so the caller chooses it once for the whole response, not per item.
     */
    public static Chapter parseCartBook(JSONObject obj, boolean paid) {
        Chapter b = new Chapter();
        b.setBookId(obj.getString("id"));
        b.setUrl(obj.getString("isbn"));
        b.setCover(obj.getString("image"));
        b.setContent(obj.getString("title"));
        b.setUpdateTime(obj.getString("per_rent_fee"));
        b.setStatus(obj.getString("price"));
        b.setSummary(obj.getString("cart_id"));
        b.setFinished(paid);
        return b;
    }

    /**
     * Each element must hold both a "trade" object and an "obj" object for the other party. That
     * party's "pic" and "name" fill authorName and bookName; its other user fields stay unset.
     */
    public static ArrayList<BookBundle> parseTradeRecords(JSONArray array) {
        ArrayList<BookBundle> list = new ArrayList<>();
        int l = array.size();
        for (int i = 0; i < l; i++) {
            // Index i is read twice, once for "trade" and once for "obj". If either object is
            // absent, getJSONObject returns null and the getString that follows throws a
            // NullPointerException.
            JSONObject obj = array.getJSONObject(i).getJSONObject("trade");
            BookBundle item = new BookBundle();
            BookMeta p = new BookMeta();
            p.setCreateTime(obj.getString("create_time"));
            p.setOrderId(obj.getString("trade_id"));
            p.setFee(obj.getString("money"));
            p.setTradeType(obj.getString("trade_state_str"));
            item.setMeta(p);
            JSONObject book = array.getJSONObject(i).getJSONObject("obj");
            BookInfo b = new BookInfo();
            b.setAuthorName(book.getString("pic"));
            b.setBookName(book.getString("name"));
            item.setInfo(b);
            list.add(item);
        }
        return list;
    }

    /**
     * Expects an object holding a "list" array and stores each element's toString form, so numbers
     * and nested objects also become text. A null element would throw on toString.
     */
    public static ArrayList<String> parseStringList(JSONObject object) {
        ArrayList<String> list = new ArrayList<>();
        JSONArray array = object.getJSONArray("list");
        int l = array.size();
        for (int i = 0; i < l; i++) {
            list.add(array.get(i).toString());
        }
        return list;
    }

    /**
     * Each element pairs a "user" object with two book arrays, and both "avaliable_list" and
     * "not_list" must be present, because getJSONArray returns null for an absent key and size()
     * would then throw. Books from the first array go into recentChapters and books from the
     * second into allChapters. Every book gets the same paid flag through parseCartBook.
     */
    public static List<ShelfData> parseUserBookAvailability(JSONArray array, boolean paid) {
        List<ShelfData> list = new ArrayList<>();
        int len = array.size();
        for (int i = 0; i < len; i++) {
            JSONObject object = array.getJSONObject(i);
            ShelfData item = new ShelfData();
            item.setInfo(parseUser(object.getJSONObject("user")));
            JSONArray ava = object.getJSONArray("avaliable_list");
            List<Chapter> availableBooks = new ArrayList<>();
            int len1 = ava.size();
            for (int j = 0; j < len1; j++) {
                JSONObject book = ava.getJSONObject(j);
                availableBooks.add(parseCartBook(book, paid));
            }
            item.setRecentChapters(availableBooks);
            JSONArray na = object.getJSONArray("not_list");
            List<Chapter> unavailableBooks = new ArrayList<>();
            // len1 is reassigned here so the second loop runs over not_list's size rather than
            // avaliable_list's.
            len1 = na.size();
            for (int j = 0; j < len1; j++) {
                JSONObject book = na.getJSONObject(j);
                unavailableBooks.add(parseCartBook(book, paid));
            }
            item.setAllChapters(unavailableBooks);
            list.add(item);
        }
        return list;
    }

    /**
     * Reads the "list" array of categories. Each category keeps category_id in author,
     * category_name in title and num in count. Its "books" array goes through parseBookBrief, so
     * those books carry only id, isbn, image and title.
     */
    public static ArrayList<ChapterGroup> parseCategories(JSONObject object) {
        ArrayList<ChapterGroup> list = new ArrayList<ChapterGroup>();
        JSONArray array = object.getJSONArray("list");
        int len = array.size();
        for (int i = 0; i < len; i++) {
            JSONObject obj = array.getJSONObject(i);
            ChapterGroup item = new ChapterGroup();
            item.setAuthor(obj.getString("category_id"));
            item.setTitle(obj.getString("category_name"));
            item.setCount(obj.getInteger("num"));
            ArrayList<Chapter> items = new ArrayList<>();
            JSONArray books = obj.getJSONArray("books");
            int len1 = books.size();
            for (int j = 0; j < len1; j++) {
                Chapter b = parseBookBrief(books.getJSONObject(j));
                items.add(b);
            }
            item.setChapters(items);
            list.add(item);
        }
        return list;
    }

    /**
     * Produces one BookInfo per element through parseUser, in array order; an empty array gives an
     * empty list.
     */
    public static List<BookInfo> parseUsers(JSONArray array) {
        List<BookInfo> list = new ArrayList<>();
        int l = array.size();
        for (int i = 0; i < l; i++) {
            list.add(parseUser(array.getJSONObject(i)));
        }
        return list;
    }

    /**
     * Unlike parseBookList, which fills only four fields, each element here goes through
     * parseBookFull and so also carries author, publisher, price, rent fee and the two counts.
     */
    public static ArrayList<Chapter> parseBooks(JSONObject object) {
        ArrayList<Chapter> list = new ArrayList<Chapter>();
        JSONArray array = object.getJSONArray("list");
        int l = array.size();
        for (int i = 0; i < l; i++) {
            list.add(parseBookFull(array.getJSONObject(i)));
        }
        return list;
    }

    /**
     * Each element must hold an "order" object, parsed by parseOrderInfo into record, and a "user"
     * object, parsed by parseUser into info.
     */
    public static List<BookmarkRef> parseOrders(JSONArray array) {
        List<BookmarkRef> list = new ArrayList<>();
        int len = array.size();
        for (int i = 0; i < len; i++) {
            BookmarkRef item = new BookmarkRef();
            JSONObject jsonObject = array.getJSONObject(i);
            item.setRecord(parseOrderInfo(jsonObject.getJSONObject("order")));
            BookInfo user = parseUser(jsonObject.getJSONObject("user"));
            item.setInfo(user);
            list.add(item);
        }
        return list;
    }

    /**
     * Smallest book mapping: id goes to bookId, isbn to url, image to cover and title to content.
     * parseCartBook, parseBookWithErrorCode and parseBookFull repeat these four lines before
     * adding their own fields.
     */
    public static Chapter parseBookBrief(JSONObject obj) {
        Chapter b = new Chapter();
        b.setBookId(obj.getString("id"));
        b.setUrl(obj.getString("isbn"));
        b.setCover(obj.getString("image"));
        b.setContent(obj.getString("title"));
        return b;
    }

    /**
     * Same shape as parseBorrowRecords, but the time comes from will_read_time; each element pairs
     * that time with its parsed "user" object.
     */
    public static List<BookNote> parseWillReadRecords(JSONArray array) {
        List<BookNote> list = new ArrayList<>();
        int len = array.size();
        for (int i = 0; i < len; i++) {
            BookNote item = new BookNote();
            JSONObject jsonObject = array.getJSONObject(i);
            item.setTime(jsonObject.getString("will_read_time"));
            item.setUser(parseUser(jsonObject.getJSONObject("user")));
            list.add(item);
        }
        return list;
    }

    /**
     * Same four fields as parseBookBrief plus errorCode, read with getInteger, so an absent key
     * gives a null Integer.
     */
    public static Chapter parseBookWithErrorCode(JSONObject obj) {
        Chapter b = new Chapter();
        b.setBookId(obj.getString("id"));
        b.setUrl(obj.getString("isbn"));
        b.setCover(obj.getString("image"));
        b.setContent(obj.getString("title"));
        b.setErrorCode(obj.getInteger("errorCode"));
        return b;
    }

    /**
     * Maps id to id, content to kind and create_time to label. The "from_user" object goes through
     * parseUser into extra.
     */
    public static List<SectionRef> parseComments(JSONArray array) {
        List<SectionRef> list = new ArrayList<>();
        int len = array.size();
        for (int i = 0; i < len; i++) {
            SectionRef item = new SectionRef();
            JSONObject jsonObject = array.getJSONObject(i);
            item.setId(jsonObject.getString("id"));
            item.setKind(jsonObject.getString("content"));
            item.setLabel(jsonObject.getString("create_time"));
            item.setExtra(parseUser(jsonObject.getJSONObject("from_user")));
            list.add(item);
        }
        return list;
    }

    /**
     * Extends the brief mapping: author goes to title, publisher to chapter, price to status and
     * per_rent_fee to updateTime. borrow_num and comment_num are read as Integer. parseBooks,
     * parseBookBorrowInfos and parseBookDetails all build on this method.
     */
    public static Chapter parseBookFull(JSONObject obj) {
        Chapter b = new Chapter();
        b.setBookId(obj.getString("id"));
        b.setUrl(obj.getString("isbn"));
        b.setCover(obj.getString("image"));
        b.setContent(obj.getString("title"));
        b.setTitle(obj.getString("author"));
        b.setChapter(obj.getString("publisher"));
        b.setStatus(obj.getString("price"));
        b.setUpdateTime(obj.getString("per_rent_fee"));
        b.setBorrowNum(obj.getInteger("borrow_num"));
        b.setCommentNum(obj.getInteger("comment_num"));
        return b;
    }

    /**
     * Pairs each element's borrow_time string with its parsed "user" object.
     */
    public static List<BookNote> parseBorrowRecords(JSONArray array) {
        List<BookNote> list = new ArrayList<>();
        int len = array.size();
        for (int i = 0; i < len; i++) {
            BookNote item = new BookNote();
            JSONObject jsonObject = array.getJSONObject(i);
            item.setTime(jsonObject.getString("borrow_time"));
            item.setUser(parseUser(jsonObject.getJSONObject("user")));
            list.add(item);
        }
        return list;
    }

    /**
     * Starts from parseBookFull, so the publisher key stays in the chapter field. The method then
     * puts summary into the publisher field, pubdata into pubDate, and adds will_read_num.
     */
    public static Chapter parseBookDetails(JSONObject obj) {
        Chapter b = parseBookFull(obj);
        b.setPublisher(obj.getString("summary"));
        b.setPubDate(obj.getString("pubdata"));
        b.setCommentNum(obj.getInteger("comment_num"));
        b.setBorrowNum(obj.getInteger("borrow_num"));
        b.setWillReadNum(obj.getInteger("will_read_num"));
        // getBooleanValue returns false when is_will_read is absent or null, so visible defaults
        // to false.
        b.setVisible(obj.getBooleanValue("is_will_read"));
        return b;
    }

    /**
     * status is read with getInteger and can_borrow with getBoolean. Both return nullable
     * wrappers, so an absent key yields null rather than a default value.
     */
    public static List<ReadState> parseBorrowStatuses(JSONArray array) {
        List<ReadState> list = new ArrayList<>();
        int len = array.size();
        for (int i = 0; i < len; i++) {
            ReadState item = new ReadState();
            JSONObject jsonObject = array.getJSONObject(i);
            item.setStatus(jsonObject.getInteger("status"));
            item.setFinished(jsonObject.getBoolean("can_borrow"));
            item.setInfo(parseUser(jsonObject.getJSONObject("user")));
            list.add(item);
        }
        return list;
    }

    /**
     * order_id goes into name and the numeric id is read with getLong; parseOrders calls this for
     * each nested "order" object.
     */
    public static Bookmark parseOrderInfo(JSONObject obj) {
        Bookmark order = new Bookmark();
        order.setName(obj.getString("order_id"));
        order.setCreateTime(obj.getString("create_time"));
        order.setId(obj.getLong("id"));
        return order;
    }

    /**
     * Each element must contain a "book" object, parsed in full by parseBookFull, and a "user"
     * object, parsed by parseUser.
     */
    public static List<ChapterPair> parseBookBorrowInfos(JSONArray array) {
        List<ChapterPair> list = new ArrayList<>();
        int len = array.size();
        for (int i = 0; i < len; i++) {
            ChapterPair item = new ChapterPair();
            JSONObject object = array.getJSONObject(i);
            Chapter book = parseBookFull(object.getJSONObject("book"));
            item.setChapter(book);
            BookInfo user = parseUser(object.getJSONObject("user"));
            item.setInfo(user);
            list.add(item);
        }
        return list;
    }

    /**
     * Shared user mapping used by most list parsers: id goes to bookId, hx_id to genre, username
     * to bookName, sex to coverUrl, headpic to authorName, address to lastChapter and distance to
     * updateDate. is_focus is read with getBooleanValue, so a missing key gives false.
     */
    public static BookInfo parseUser(JSONObject object) {
        BookInfo user = new BookInfo();
        user.setBookId(object.getString("id"));
        user.setGenre(object.getString("hx_id"));
        user.setBookName(object.getString("username"));
        user.setCoverUrl(object.getString("sex"));
        user.setAuthorName(object.getString("headpic"));
        user.setLastChapter(object.getString("address"));
        user.setUpdateDate(object.getString("distance"));
        user.setFocus(object.getBooleanValue("is_focus"));
        return user;
    }

    /**
     * Keeps only id and name for each element; pic and the icon resource stay unset, unlike the
     * entries built by parseHomeMenu.
     */
    public static List<BookItem> parseCategoryItems(JSONArray array) {
        List<BookItem> list = new ArrayList<>();
        int len = array.size();
        for (int i = 0; i < len; i++) {
            BookItem item = new BookItem();
            JSONObject jsonObject = array.getJSONObject(i);
            item.setId(jsonObject.getString("id"));
            item.setName(jsonObject.getString("name"));
            list.add(item);
        }
        return list;
    }

    /**
     * Sets the same seven base fields as parseUser but not focus. It adds reg_time to wordTotal
     * and six counts, all read as strings: focus_num to score, fans_num to rating, borrow_num to
     * region, book_num to source, like_book_num to subtitle and book_sheet_num to alias.
     */
    public static BookInfo parseUserDetail(JSONObject object) {
        BookInfo user = new BookInfo();
        user.setBookId(object.getString("id"));
        user.setBookName(object.getString("username"));
        user.setGenre(object.getString("hx_id"));
        user.setCoverUrl(object.getString("sex"));
        user.setAuthorName(object.getString("headpic"));
        user.setLastChapter(object.getString("address"));
        user.setUpdateDate(object.getString("distance"));
        user.setWordTotal(object.getString("reg_time"));
        user.setScore(object.getString("focus_num"));
        user.setRating(object.getString("fans_num"));
        user.setRegion(object.getString("borrow_num"));
        user.setSource(object.getString("book_num"));
        user.setSubtitle(object.getString("like_book_num"));
        user.setAlias(object.getString("book_sheet_num"));
        return user;
    }

    /**
     * Maps a sheet's id to name, title to desc, pic to code, intro to unit, create_time to type
     * and update_time to updateTime. Its "user" object goes through parseUser into detail.
     */
    public static List<BookDetail2> parseBookSheets(JSONArray array) {
        List<BookDetail2> list = new ArrayList<>();
        int len = array.size();
        for (int i = 0; i < len; i++) {
            BookDetail2 item = new BookDetail2();
            JSONObject jsonObject = array.getJSONObject(i);
            item.setName(jsonObject.getString("id"));
            item.setDesc(jsonObject.getString("title"));
            item.setCode(jsonObject.getString("pic"));
            item.setUnit(jsonObject.getString("intro"));
            item.setType(jsonObject.getString("create_time"));
            item.setUpdateTime(jsonObject.getString("update_time"));
            item.setDetail(parseUser(jsonObject.getJSONObject("user")));
            list.add(item);
        }
        return list;
    }

    /**
     * Uses parseUserDetail rather than parseUser, so each owner carries the count fields. The
     * "books" array is parsed with the brief mapping through parseBookArray.
     */
    public static List<BookContent> parseUserBookBundles(JSONArray array) {
        List<BookContent> list = new ArrayList<>();
        int len = array.size();
        for (int i = 0; i < len; i++) {
            BookContent item = new BookContent();
            JSONObject jsonObject = array.getJSONObject(i);
            BookInfo info = parseUserDetail(jsonObject.getJSONObject("user"));
            item.setInfo(info);
            List<Chapter> books = parseBookArray(jsonObject.getJSONArray("books"));
            item.setChapters(books);
            list.add(item);
        }
        return list;
    }

    /**
     * Fills the same four fields as parseBookBrief, but inline, from the "list" array of the given
     * object.
     */
    public static List<Chapter> parseBookList(JSONObject object) {
        List<Chapter> list = new ArrayList<>();
        JSONArray array = object.getJSONArray("list");
        int len = array.size();
        for (int i = 0; i < len; i++) {
            JSONObject jsonObject = array.getJSONObject(i);
            Chapter item = new Chapter();
            item.setBookId(jsonObject.getString("id"));
            item.setUrl(jsonObject.getString("isbn"));
            item.setCover(jsonObject.getString("image"));
            item.setContent(jsonObject.getString("title"));
            list.add(item);
        }
        return list;
    }

    /**
     * Each element is an order with its owner in "user" and its books in "books". create_time goes
     * into path, order_id into name, id into id as a Long, and total_price into label as text.
     */
    public static List<DownloadTask> parseOrderRecords(JSONArray array) {
        List<DownloadTask> list = new ArrayList<>();
        int len = array.size();
        for (int i = 0; i < len; i++) {
            DownloadTask item = new DownloadTask();
            JSONObject object = array.getJSONObject(i);
            BookInfo owner = parseUser(object.getJSONObject("user"));
            item.setUser(owner);
            List<Chapter> books = parseBookArray(object.getJSONArray("books"));
            item.setChapters(books);
            item.setPath(object.getString("create_time"));
            item.setName(object.getString("order_id"));
            item.setId(object.getLong("id"));
            item.setLabel(object.getString("total_price"));
            list.add(item);
        }
        return list;
    }

    /**
     * The array must be non-null. Each element gets the brief four-field mapping, in array order.
     */
    public static List<Chapter> parseBookArray(JSONArray array) {
        List<Chapter> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            Chapter book = parseBookBrief(array.getJSONObject(i));
            list.add(book);
        }
        return list;
    }

    /**
     * Server entries are copied through the public fields id, name and pic. Five fixed entries
     * then follow, each with only a name and a mipmap icon and no id or pic. With 3 server
     * categories the list has 8 entries, the fixed ones at indices 3 to 7; an empty array still
     * yields those 5.
     */
    public static List<BookItem> parseHomeMenu(JSONArray array) {
        List<BookItem> list = new ArrayList<>();
        int len = array.size();
        for (int i = 0; i < len; i++) {
            BookItem item = new BookItem();
            JSONObject jsonObject = array.getJSONObject(i);
            item.id = jsonObject.getString("id");
            item.name = jsonObject.getString("name");
            item.pic = jsonObject.getString("pic");
            list.add(item);
        }
        // fixed entries appended after the server categories
        BookItem item = new BookItem();
        item.setName("最新上架");
        item.setIconRes(R.mipmap.cate_new);
        list.add(item);
        item = new BookItem();
        item.setName("热门排行");
        item.setIconRes(R.mipmap.cate_rank);
        list.add(item);
        item = new BookItem();
        item.setName("精选书单");
        item.setIconRes(R.mipmap.cate_list);
        list.add(item);
        item = new BookItem();
        item.setName("我的书房");
        item.setIconRes(R.mipmap.cate_shelf);
        list.add(item);
        item = new BookItem();
        item.setName("扫码上架");
        item.setIconRes(R.mipmap.cate_scans);
        list.add(item);
        return list;
    }

    /**
     * Copies pic, type and url of each banner as strings; type is kept as text, not parsed into a
     * number.
     */
    public static List<Banner> parseBanners(JSONArray array) {
        List<Banner> list = new ArrayList<>();
        int len = array.size();
        for (int i = 0; i < len; i++) {
            Banner item = new Banner();
            JSONObject jsonObject = array.getJSONObject(i);
            item.setPic(jsonObject.getString("pic"));
            item.setType(jsonObject.getString("type"));
            item.setUrl(jsonObject.getString("url"));
            list.add(item);
        }
        return list;
    }
}
