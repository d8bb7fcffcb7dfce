/*
 * Starts a share to a named third-party target and then records the share with the platform. share
 * builds a web share URL for twitter, vk and line and opens it with ACTION_VIEW, sends an image
 * through a chooser for instagram, or sends plain text through a chooser for mobile. The listener
 * is held in a static field until onActivityResult receives request code 1015. After any
 * recognised target, recordShareData posts a share:send event on a background thread.
 */
package com.bravalio.platform.android.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydInterface;
import com.bravalio.platform.android.config.XinydNetwork;
import com.bravalio.platform.android.utils.XinydFileUtils;
import com.bravalio.platform.android.utils.XinydUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class XinydShareUtils {
    /**
     * Static and single, so a second share call replaces the first call's listener before that
     * listener is notified.
     */
    private static XinydInterface.onThirdPartyShareListener mListener;

    public static void share(String thirdPartyName, String actionType, String title, String text, String image, String redirect_url, String hashtags, XinydInterface.onThirdPartyShareListener listener) {
        mListener = listener;
        // Instagram is checked before the switch and only receives the image path, so title, text
        // and redirect_url are ignored for it.
        if (thirdPartyName.equals("instagram")) {
            instagramShare(image);
        } else {
            String share_url = "";
            try {
                switch (thirdPartyName) {
                    case "twitter":
                        if (!TextUtils.isEmpty(hashtags)) {
                            // Removes every # mark, so "#fun,#game" becomes "fun,game".
                            hashtags = hashtags.replaceAll("#", "");
                        }
                        // The inner query values of the platform twitter_share URL are encoded
                        // first. The whole URL is then encoded again so it travels as the single
                        // url parameter of the tweet intent.
                        share_url = "https://twitter.com/intent/tweet?text=" + Uri.encode(text) + "&hashtags=" + Uri.encode(hashtags) + "&url=" + URLEncoder.encode(Constant.platformURL + "home/twitter_share?&title=" + URLEncoder.encode(title, "UTF-8") + "&image=" + URLEncoder.encode(image, "UTF-8") + "&redirect_url=" + URLEncoder.encode(redirect_url, "UTF-8"), "UTF-8");
                        break;
                    case "vk":
                        share_url = "https://vk.com/share.php?url=" + URLEncoder.encode(Constant.platformURL + "home/vk_share?&title=" + URLEncoder.encode(title, "UTF-8") + "&image=" + Uri.encode(image) + "&redirect_url=" + Uri.encode(redirect_url), "UTF-8");
                        break;
                    case "line":
                        String shareUrl = Constant.platformURL + "home/line_share?title=" + Uri.encode(title) + "&description=" + Uri.encode(text) + "&image=" + Uri.encode(image) + "&redirect_url=" + Uri.encode(redirect_url);
                        // shareUrl already holds encoded values and is encoded once more to become
                        // one parameter of the line share link.
                        share_url = "https://social-plugins.line.me/lineit/share?url=" + Uri.encode(shareUrl);
                        break;
                    case "mobile":
                        // share_url stays empty, so no view intent is started below. The chooser
                        // is opened without a request code, so onActivityResult does not notify
                        // the listener for this target.
                        shareTextToOtherApp(text);
                        break;
                    default:
                        // An unknown target clears the listener and returns before
                        // recordShareData, so nothing is sent to the platform.
                        mListener = null;
                        return;
                }

                XinydUtils.logE(thirdPartyName + " share url:" + share_url);
                if (!TextUtils.isEmpty(share_url)) {
                    Uri uri = Uri.parse(share_url);
                    Intent shareIntent = new Intent(Intent.ACTION_VIEW, uri);
                    // 1015 is the share request code checked in onActivityResult
                    Constant.activity.startActivityForResult(shareIntent, 1015);
                }
            } catch (UnsupportedEncodingException e) {
                // If encoding fails, nothing is launched, but execution falls through to
                // recordShareData.
                e.printStackTrace();
            }
        }
        recordShareData(thirdPartyName, actionType);
    }

    public static void recordShareData(final String thirdPartyName, final String actionType) {
        // A null or empty action type skips recording entirely.
        if (TextUtils.isEmpty(actionType)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int retryCount = 0;
                HashMap<String, String> params = new HashMap<>();
                params.put("timestamp", String.valueOf(System.currentTimeMillis()));
                params.put("event_name", "share:send");
                params.put("device_id", Constant.deviceID);
                // Constant.currentUser is dereferenced directly, so a user must be set before any
                // share is recorded.
                params.put("uid", Constant.currentUser.getUserID());
                params.put("player_id", Constant.currentPlayerID);
                params.put("value_1", actionType);
                params.put("value_2", "android");
                params.put("value_3", thirdPartyName);
                String result;
                // retry only when the server answers with a non-zero error_code
                while (retryCount++ < 3) {
                    try {
                        result = XinydNetwork.makeRequest(Constant.platformURL, params, "record_share_data");
                        XinydUtils.logE("record_share_data result: " + result);
                        JSONObject json = new JSONObject(result);
                        int error_code = json.optInt("error_code", -1);
                        if (error_code == 0) {
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }).start();
    }

    /*
        * 分享文字内容
        * @param content 分享的内容
        * */
    public static void shareTextToOtherApp(String content) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.setType("text/plain");
        Constant.activity.startActivity(Intent.createChooser(intent, ""));
    }

    private static void instagramShare(String filePath) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        File media = new File(filePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = XinydFileUtils.getImageContentUriFromInternal(media);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        } else {
            Uri uri = Uri.fromFile(media);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        // Uses the same request code as the web shares, so one onActivityResult branch covers
        // both.
        Constant.activity.startActivityForResult(Intent.createChooser(shareIntent, "Share to"), 1015);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code is compared and resultCode is not read, so every return with 1015
        // reaches onSuccessed.
        if (requestCode == 1015) {
            if (mListener != null) {
                mListener.onSuccessed();
                // Clearing the field limits notification to once per share call.
                mListener = null;
            }
        }
    }
}
