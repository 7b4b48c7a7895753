/*
 * Enumerates status results, pairing each with a numeric code and an English description, both
 * readable through public final fields. Codes fall into blocks of ten thousand by area. 0 is
 * success, 1xxxx covers Facebook login and sharing, 2xxxx ads, 3xxxx Google billing and sign-in,
 * 4xxxx Firebase uploads, 5xxxx Samsung IAP and 6xxxx Amazon. 7xxxx covers social sharing, and -1
 * is a default placeholder. Within each block the codes run in steps of one from the block base,
 * so a new code takes the next free number in its area.
 */
package org.cocos2dx.javascript;

public enum Status {
    /**
     * OK is the only constant with code 0, so a caller can test success by comparing against it.
     */
    OK (0, "ok"),

    //facebook
    FB_USER_CANCEL (10000, "facebook user cancel"),
    FB_NOT_LOGIN (10001, "facebook not login"),
    FB_PERMISSION_DENY (10002, "facebook permission deny"),
    FB_GRANT_PERMISSION_ERROR (10003, "facebook grant permission error"),
    FB_GET_PROFILE_ERROR(10004, "facebook get profile error"),
    FB_GET_FRIENDS_ERROR(10005, "facebook get friends error"),
    FB_SEND_GAME_REQUEST_ERROR(10006, "facebook send game request error"),
    FB_READ_GAME_REQUEST_ERROR(10007, "facebook read game request error"),
    FB_DEL_GAME_REQUEST_ERROR(10008, "facebook delete game request error"),
    FB_GAME_REQUEST_DIALOG_IS_NULL(10009, "facebook game request dialog is null"),
    FB_SHARE_DIALOG_IS_NULL(10010, "facebook share dialog is null"),
    FB_SHARE_NOT_SUPPORT_TYPE(10011, "facebook share not support type"),
    FB_SHARE_USER_CANCEL(10012, "facebook share user cancel"),
    FB_SHARE_ERROR(10013, "facebook share error"),
    FB_SHARE_GAMING_IMAGE_ERROR(10014, "facebook share gaming image error"),

    //广告
    REWARDED_VIDEO_IS_NOT_READY(20000, "reward video is not ready"),
    REWARDED_VIDEO_IS_NOT_VALID(20001, "reward video is not valid"),
    REWARDED_VIDEO_SHOW_FAILED(20002, "reward video show failed"),
    INTERSTITIAL_IS_NOT_READY(20003, "interstitial is not ready"),
    INTERSTITIAL_SHOW_FAILED(20004, "interstitial show failed"),

    //谷歌支付
    GOOGLE_IAB_NOT_READY (30000, "google iab billing client is not ready"),
    GOOGLE_IAB_PRODUCT_NOT_EXIST (30001, "google iab product detail is not exist"),
    GOOGLE_IAB_PURCHASE_LIST_EMPTY(30002, "google iab purchase list is empty"),
    GOOGLE_IAB_PURCHASE_NOT_EXIST(30003, "google iab purchase not exist"),
    GOOGLE_IAB_USER_CANCEL(30004, "google iab user cancel"),
    GOOGLE_IAB_ALREADY_OWNED(30005, "google iab item already owned"),
    GOOGLE_IAB_RESP_CODE_ERROR(30006, "google iab responseCode is not ok"),
    GOOGLE_IAB_PURCHASE_STATE_ERROR(30007, "google iab purchase state error"),
    GOOGLE_IAB_PURCHASE_PENDING(30008, "google iab purchase is pending"),
    /**
     * The limit of 64 exists only in this text. Nothing in the enum checks a payload's length.
     */
    GOOGLE_IAB_PAYLOAD_TOO_LONG(30009, "google iab payload is too long, max 64"),
    GOOGLE_SIGN_IN_CANCEL(30010, "google sign in user cancel"),
    GOOGLE_SIGN_IN_ERROR(30011, "google sign in error"),
    GOOGLE_IAB_STORE_VERSION_TOO_OLD(30012, "google iab play store version too old"),
    GOOGLE_IAB_FEATURE_NOT_SUPPORTED(30013, "google iab feature not support"),
    GOOGLE_IAB_BILLING_UNAVAILABLE(30014, "google iab billing unavailable"),
    GOOGLE_IAB_SERVICE_TIMEOUT(30015, "google iab service timeout"),
    GOOGLE_IAB_SERVICE_UNAVAILABLE(30016, "google iab service unavailable"),
    GOOGLE_IAB_SERVICE_DISCONNECTED(30017, "google iab service disconnected"),
    GOOGLE_IAB_ITEM_UNAVAILABLE(30018, "google iab item unavailable"),
    GOOGLE_IAB_DEVELOPER_ERROR(30019, "google iab developer error"),
    GOOGLE_IAB_ERROR(30020, "google iab error"),
    GOOGLE_IAB_ITEM_NOT_OWNED(30021, "google iab item not owned"),
    GOOGLE_IAB_NETWORK_ERROR(30022, "google iab network error"),

    //firebase
    FIREBASE_UPLOAD_FILE_ERROR(40000, "firebase upload file failed"),
    FIREBASE_UPLOAD_STR_ERROR(40001, "firebase upload string failed"),

    //三星IAP
    SAMSUNG_START_PAYMENT_FAILED(50000, "samsung iap start payment failed"),
    SAMSUNG_GET_OWNED_LIST_FAILED(50001, "samsung iap get owned list failed"),
    SAMSUNG_CONSUME_PURCHASED_ITEMS_FAILED(50002, "samsung iap consume purchased items failed"),
    SAMSUNG_IAP_PAYMENT_IS_CANCELED(50003, "samsung iap Payment canceled"),
    SAMSUNG_IAP_ERROR_INITIALIZATION(50004, "samsung iap Failure during IAP initialization"),
    SAMSUNG_IAP_ERROR_NEED_APP_UPGRADE(50005, "samsung iap IAP upgrade is required"),
    SAMSUNG_IAP_ERROR_COMMON(50006, "samsung iap Error while running IAP"),
    SAMSUNG_IAP_ERROR_ALREADY_PURCHASED(50007, "samsung iap Error when a non-consumable item is re-purchased or a subscription is re-purchased before its expiration date"),
    SAMSUNG_IAP_ERROR_WHILE_RUNNING(50008, "samsung iap Error when a payment request is made without any information"),
    SAMSUNG_IAP_ERROR_PRODUCT_DOES_NOT_EXIST(50009, "samsung iap Error when the requested item is not available"),
    SAMSUNG_IAP_ERROR_CONFIRM_INBOX(50010, "samsung iap Error when the app does not receive the purchase result after making a purchase request to the server"),
    SAMSUNG_IAP_ERROR_ITEM_GROUP_DOES_NOT_EXIST(50011, "samsung iap Error when the item group ID does not exist"),
    SAMSUNG_IAP_ERROR_NETWORK_NOT_AVAILABLE(50012, "samsung iap Error when network is not available"),
    SAMSUNG_IAP_ERROR_IOEXCEPTION_ERROR(50013, "samsung iap IOException"),
    SAMSUNG_IAP_ERROR_SOCKET_TIMEOUT(50014, "samsung iap SocketTimeoutException"),
    SAMSUNG_IAP_ERROR_CONNECT_TIMEOUT(50015, "samsung iap ConnectTimeoutException"),
    SAMSUNG_IAP_ERROR_NOT_EXIST_LOCAL_PRICE(50016, "samsung iap The item is not for sale in the country"),
    SAMSUNG_IAP_ERROR_NOT_AVAILABLE_SHOP(50017, "samsung iap IAP is not serviced in the country"),
    SAMSUNG_IAP_OTHER_ERROR(50018, "samsung iap other error"),

    //Amazon SDK
    AMAZON_GET_USER_DATA_FAILED (60000, "amazon get user data failed"),
    AMAZON_GET_USER_DATA_NOT_SUPPORTED (60001, "amazon get user data not supported"),
    AMAZON_GET_PRODUCT_DATA_FAILED (60002, "amazon get product data failed"),
    AMAZON_GET_PRODUCT_DATA_NOT_SUPPORTED(60003, "amazon get product data not supported"),
    AMAZON_PURCHASE_FAILED (60004, "amazon purchase failed"),
    AMAZON_PURCHASE_NOT_SUPPORTED(60005, "amazon purchase not supported"),
    AMAZON_PURCHASE_INVALID_SKU(60006, "amazon purchase invalid sku"),
    AMAZON_PURCHASE_ALREADY_PURCHASED(60007, "amazon purchase already purchased"),
    AMAZON_PURCHASE_PENDING(60008, "amazon purchase pending"),
    AMAZON_PURCHASE_UPDATES_FAILED (60009, "amazon purchase updates failed"),
    AMAZON_PURCHASE_UPDATES_NOT_SUPPORTED(60010, "amazon purchase updates not supported"),
    AMAZON_PURCHASE_CANCELED (60011, "amazon purchase canceled"),
    AMAZON_AUTH_ERROR(60012, "amazon auth error"),
    AMAZON_AUTH_CANCEL(60013, "amazon auth cancel"),
    AMAZON_AUTH_NOT_LOGIN(60014, "amazon auth not login"),
    AMAZON_AUTH_FETCH_USER_INFO_ERROR(60015, "amazon auth fetch user info error"),

    //social share
    SHARE_MESSAGE_FAILED(70000, "share message failed"),

    /**
     * The only negative code. A new constant must go before this one, because its semicolon ends
     * the constant list.
     */
    DO_NOT_USE (-1, "default");

    /**
     * Every code in the list is distinct, but nothing enforces this. A duplicate added later would
     * compile, and a lookup by number would then be ambiguous.
     */
    public final int code;
    public final String desc;

    /**
     * The enum constructor is implicitly private, so Status values exist only as the constants
     * listed above.
     */
    Status(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
