/*
 * Builds request URLs for one PHP endpoint, where the c and a query values pick the controller and
 * action. Each builder joins the fixed base, the shared suffix from commonQuery and the caller's
 * params (when non-empty), then passes the whole string to encrypt. scanIsbnUrl is the one
 * exception: it adds only the userQuery suffix and returns plain text. Both suffix builders and
 * commonParams read static state on ShareApplication when called: location, address, currentUser
 * and version fields. A URL therefore reflects whatever those fields hold at that moment.
 * commonParams returns the same fields as a map and can also start a deferred location init.
 */
package com.share.book.api;

import android.os.Build;
import android.text.TextUtils;

import com.share.book.activity.ShareApplication;
import com.share.book.utils.Crypto;

import java.util.HashMap;
import java.util.Map;

/**
 * Has no fields of its own; every runtime value comes from ShareApplication statics or Build, so
 * the builders can be called from anywhere without setup here.
 */
public class ApiUrls {

    /**
     * Caller params go in as they are, after the last shared field, so they need their own leading
     * '&'; for example "&p=1" yields "...&app_channel=<channel>&p=1" before encryption.
     */
    public static final String searchUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Search&a=search"
                + commonQuery();
        // TextUtils.isEmpty treats null and "" alike, so either leaves the URL as base plus shared
        // suffix.
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        // The whole plain URL, including any Luid and accesskey values, goes into encrypt, and a
        // null from a failed encryption is passed straight back to the caller.
        return encrypt(api);
    }

    /**
     * Controller User, action personPage; the person being viewed has to be named in params,
     * because the suffix only identifies the caller through Luid.
     */
    public static final String personPageUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=User&a=personPage"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String bookDetailPageUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Book&a=bookDetailPage"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    /**
     * Same User controller as personPageUrl with action myPage; when no current user is set, the
     * URL carries no Luid or accesskey at all.
     */
    public static final String myPageUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=User&a=myPage"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String myBookByCategoryUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Book&a=myBookByCategory"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String borrowBookListUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Book&a=borrowBookList"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    /**
     * willReadUrl and willReadListUrl both use controller Book and differ only in the action
     * value.
     */
    public static final String willReadUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Book&a=willRead"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    // Only carries the user query and is returned unencrypted.
    public static final String scanIsbnUrl(String params) {
        // Without commonQuery this URL carries no location, address or version fields. It has only
        // Luid and accesskey, and only when a user with those values is set.
        String api = "https://api.booklending.example/index.php?&c=Book&a=jsscanisbn"
                + userQuery();
        // A non-empty params goes after the user fields; with no user and no params the URL ends
        // right after the action value.
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        // Never null here, because concatenation always yields a string, unlike the encrypted
        // builders.
        return api;
    }

    public static final String addCommentUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Comment&a=addComment"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    /**
     * Pairs with addCommentUrl on the Comment controller; both carry the full shared suffix, so
     * comment requests include location and address whenever those are set.
     */
    public static final String commentListUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Comment&a=getCommentList"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String willReadListUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Book&a=willReadList"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String borrowListUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Book&a=borrowList"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    /**
     * fansListUrl and focusListUrl share controller User and are built the same way, so a change
     * to the suffix affects both.
     */
    public static final String fansListUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=User&a=fansList"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String focusListUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=User&a=focusList"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String bookFriendsUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Book&a=bookFriends"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String myBookStoreUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Book&a=myBookStore"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String bookByCategoryUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Book&a=bookByCategory"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    /**
     * The suffix is added before params, so a params key that repeats a suffix key, such as
     * "&platform=2", appears twice in the query.
     */
    public static final String homePageUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Index&a=homePage"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String doFocusUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=User&a=doFocus"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String usersByHxUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=User&a=getUsersByHx"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String storageListUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Book&a=storagelist"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    /**
     * cartListUrl, delCartItemUrl, addToCartUrl, cartBookNumUrl and orderConfirmUrl all use
     * controller Cart.
     */
    public static final String cartListUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Cart&a=cartList"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String delCartItemUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Cart&a=delCartItem"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String addToCartUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Cart&a=addToCart"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String cartBookNumUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Cart&a=getCartBookNum"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    /**
     * Built like the other User actions; a logged-in user's Luid and accesskey ride along with
     * this request.
     */
    public static final String uploadTokenUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=User&a=getUploadToken"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String delUserBookFromStorageUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Book&a=delUserBookFromStorage"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String editUserUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=User&a=editUser"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String addBookToBookSheetUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Book&a=addBookToBookSheet"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String createBookSheetUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Book&a=createBookSheet"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String bookSheetListUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Book&a=bookSheetList"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String bookSheetInfoUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Book&a=bookSheetInfo"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    /**
     * tradeDetailUrl and tradeFlowListUrl are the only builders on controller Trade.
     */
    public static final String tradeDetailUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Trade&a=tradeDetail"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String tradeFlowListUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Trade&a=tradeFlowList"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    /**
     * freezeOrderListUrl through payAddOrderUrl all use controller Order, while orderConfirmUrl
     * further down uses Cart instead.
     */
    public static final String freezeOrderListUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Order&a=freezeOrderList"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String orderDetailUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Order&a=orderDetail"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String confirmReturnBookUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Order&a=confirmReturnBook"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String confirmGetBookUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Order&a=confirmGetBook"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String delOrderUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Order&a=delOrder"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String cancelOrderUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Order&a=cancelOrder"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String orderListUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Order&a=orderList"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String payAddOrderUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Order&a=payAddOrder"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String orderConfirmUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Cart&a=orderConfirm"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String feedbackUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Index&a=feedback"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    /**
     * chargeUrl and ownTradeStateUrl use controller WxPay and are encrypted like the rest, so they
     * can also return null.
     */
    public static final String chargeUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=WxPay&a=charge"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String ownTradeStateUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=WxPay&a=getOwnTradeState"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String applyForWithDrawUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Index&a=applyForWithDraw"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String scanBookFailUploadUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Book&a=scanBookFailUpload"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String hotwordsUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Search&a=hotwords"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    /**
     * Uses commonQuery like the other builders, so if a user is already set, its Luid and
     * accesskey are sent along with the login request.
     */
    public static final String pfLoginUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=User&a=pfLogin"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    /**
     * Takes params like every builder even when none are needed; passing null gives the base URL
     * with the shared suffix.
     */
    public static final String getAllbookCategoryUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Book&a=getAllBookCategory"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String userBookSheetListUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Book&a=userBookSheetList"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String likeBookListUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Book&a=likeBookList"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    public static final String booksByIsbnsUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Book&a=getBooksByIsbns"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    /**
     * The controller value here is lowercase search, unlike searchUrl's Search; each string goes
     * into the URL exactly as written.
     */
    public static final String searchUserUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=search&a=searchUser"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    /**
     * Last encrypted builder; like storageListUrl and delUserBookFromStorageUrl it uses controller
     * Book.
     */
    public static final String addToStorageUrl(String params) {
        String api = "https://api.booklending.example/index.php?&c=Book&a=addToStorage"
                + commonQuery();
        if (!TextUtils.isEmpty(params)) {
            api += params;
        }
        return encrypt(api);
    }

    // Returns null if encryption fails.
    public static String encrypt(String param) {
        // Starts as null so that any exception thrown by Crypto.encrypt leaves null as the result,
        // since the catch block assigns nothing.
        String result = null;
        try {
            result = Crypto.encrypt(param);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Builds the shared query suffix in a fixed order: location, address, user id, access key,
     * then the platform and version fields. Every field starts with "&". The result is never empty
     * because the platform and version fields are always added. Example with no location, no
     * address and no user on API level 28:
     * "&platform=1&system_version=28&app_version=<versionName>&app_version_code=<versionCode>&app_channel=<channel>".
     */
    public static String commonQuery() {
        // Rebuilt on every call, so changes to location, user or address take effect on the next
        // URL without any reset.
        StringBuilder builder = new StringBuilder();
        // A value of exactly 0 counts as no location and adds nothing; Double.MIN_VALUE is a
        // separate marker that sends the literal text null.
        if (ShareApplication.latitude != 0) {
            builder.append("&longtitude=");
            // For example, a stored value of 31.2 appends "31.2" through Double's string form,
            // while Double.MIN_VALUE appends the word null instead.
            if (Double.MIN_VALUE == ShareApplication.latitude) {
                builder.append("null");
            } else {
                builder.append(ShareApplication.latitude);
            }
        }
        // The second coordinate uses the same two-step test independently, so either one can be
        // present without the other.
        if (ShareApplication.longitude != 0) {
            builder.append("&latitude=");
            if (Double.MIN_VALUE == ShareApplication.longitude) {
                builder.append("null");
            } else {
                builder.append(ShareApplication.longitude);
            }
        }
        // The address and both user fields are skipped when null or empty, so a request
        // without an address or user carries none of them.
        if (!TextUtils.isEmpty(ShareApplication.address)) {
            // The address is added as is, with no URL encoding in this method, so any spaces or
            // '&' in it reach the query unchanged before encryption.
            builder.append("&address=");
            builder.append(ShareApplication.address);
        }
        // The two user fields are tested separately, so a user with a getBookId value but an empty
        // getIntro sends Luid alone.
        if (ShareApplication.currentUser != null && !TextUtils.isEmpty(ShareApplication.currentUser.getBookId())) {
            builder.append("&Luid=");
            builder.append(ShareApplication.currentUser.getBookId());
        }
        if (ShareApplication.currentUser != null && !TextUtils.isEmpty(ShareApplication.currentUser.getIntro())) {
            builder.append("&accesskey=");
            builder.append(ShareApplication.currentUser.getIntro());
        }
        // Platform is the constant 1 and is always added; SDK_INT supplies the device's API level,
        // for example 28.
        builder.append("&platform=" + 1);
        builder.append("&system_version=");
        builder.append(Build.VERSION.SDK_INT);
        builder.append("&app_version=");
        // If versionName or channel is null, StringBuilder writes the text null for it, so the key
        // is still present.
        builder.append(ShareApplication.versionName);
        builder.append("&app_version_code=");
        builder.append(ShareApplication.versionCode);
        builder.append("&app_channel=");
        builder.append(ShareApplication.channel);
        return builder.toString();
    }

    /**
     * Runs the same Luid and accesskey checks as commonQuery, in the same order, and nothing else;
     * it returns an empty string when there is no user or neither value is set.
     */
    public static String userQuery() {
        StringBuilder builder = new StringBuilder();
        if (ShareApplication.currentUser != null && !TextUtils.isEmpty(ShareApplication.currentUser.getBookId())) {
            builder.append("&Luid=");
            builder.append(ShareApplication.currentUser.getBookId());
        }
        if (ShareApplication.currentUser != null && !TextUtils.isEmpty(ShareApplication.currentUser.getIntro())) {
            builder.append("&accesskey=");
            builder.append(ShareApplication.currentUser.getIntro());
        }
        return builder.toString();
    }

    public static Map<String, String> commonParams() {
        // Keys match the query names in commonQuery, so the map and the string suffix describe the
        // same fields, though a HashMap keeps no insertion order.
        Map<String, String> params = new HashMap<String, String>();
        params.put("platform", 1 + "");
        params.put("system_version", Build.VERSION.SDK_INT + "");
        params.put("app_version", ShareApplication.versionName);
        params.put("app_version_code", ShareApplication.versionCode + "");
        params.put("app_channel", ShareApplication.channel);
        if (ShareApplication.latitude != 0) {
            // Unlike commonQuery, meeting the latitude marker here also calls delayInitLocation on
            // the application instance; the longitude marker below does not.
            if (Double.MIN_VALUE == ShareApplication.latitude) {
                ShareApplication.instance.delayInitLocation();
                params.put("longtitude", "null");
            } else {
                params.put("longtitude", ShareApplication.latitude + "");
            }
        }
        if (ShareApplication.longitude != 0) {
            if (Double.MIN_VALUE == ShareApplication.longitude) {
                params.put("latitude", "null");
            } else {
                params.put("latitude", ShareApplication.longitude + "");
            }
        }
        // A missing address or user value leaves its key out of the map rather than mapping it to
        // an empty string.
        if (!TextUtils.isEmpty(ShareApplication.address)) {
            params.put("address", ShareApplication.address);
        }
        if (ShareApplication.currentUser != null && !TextUtils.isEmpty(ShareApplication.currentUser.getBookId())) {
            params.put("Luid", ShareApplication.currentUser.getBookId());
        }
        if (ShareApplication.currentUser != null && !TextUtils.isEmpty(ShareApplication.currentUser.getIntro())) {
            params.put("accesskey", ShareApplication.currentUser.getIntro());
        }
        // A new map is built on each call, so a caller can add its own request entries without
        // touching anything shared.
        return params;
    }
}
