/*
 * Wraps the WeChat open SDK for an Android app: checking the installed client, sharing content,
 * paying and starting login. The constructor creates and registers one IWXAPI handle that every
 * later call goes through. shareMethod reads the share way from a ShareContent and dispatches to
 * one private builder per media type. Each builder fills a WXMediaMessage, attaches a thumbnail
 * shrunk by GetValidthumbBmp where it has a bitmap, wraps it in a SendMessageToWX.Req with a
 * time-based transaction id and the content's scene, and returns sendReq's result. The check
 * methods report failure with a Toast as well as a false return.
 */
package com.cc.chiChaoKeJi.chichaolibrary.WXManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import com.cc.chiChaoKeJi.chichaolibrary.CommonMethodHelper;
import com.cc.chiChaoKeJi.chichaolibrary.CustomLogManager;
import com.cc.chiChaoKeJi.chichaolibrary.GlobleConstant;
import com.cc.chiChaoKeJi.chichaolibrary.ImageUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

public class WXAPIManager {
	private Context context;
	private IWXAPI mWXApi;
	// 判断当前微信是否支持分享到朋友圈！
    private static final int TIMELINE_SUPPORTED_VERSION = com.tencent.mm.opensdk.constants.Build.TIMELINE_SUPPORTED_SDK_INT;
    /**
     * Starting edge length in pixels of the square thumbnail; GetValidthumbBmp also steps down by
     * a fifteenth of it, which is 10 px.
     */
    private static final int THUMB_SIZE = 150;

    /**
     * Base directory for the files named by getFilename() in the music, video, web page and emoji
     * shares; read once when the manager is constructed.
     */
    private String ImagePath = GlobleConstant.ImagePath;
    public WXAPIManager(Context _context) {
    	context = _context;
    	// The handle is registered here, once, so every send below uses the APP_Id value read at
    	// construction; changing APP_Id later does not affect this instance.
    	mWXApi = WXAPIFactory.createWXAPI(context, WXManagerConstant.APP_Id);
    	mWXApi.registerApp(WXManagerConstant.APP_Id);
    }
    
    /**
     * 判断微信是否安装
     * @return true 已安装、否则false
     */
    public boolean isWXAppInstalled() {
    	// A false result also shows a long Toast, so callers get user feedback without showing
    	// their own.
    	if(mWXApi.isWXAppInstalled() == false) {
    		Toast.makeText(context, "没有安装微信", Toast.LENGTH_LONG).show();
        	return false;
    	}
    	return true;
    }


    /**
     * 打开微信
     * @return 是否成功
     */
    public boolean openWXApp(){
        // The SDK result is shown to the user as a success or failure Toast and also returned
        // unchanged.
        boolean res=mWXApi.openWXApp();
        if(res)
            Toast.makeText(context,"打开微信成功", Toast.LENGTH_LONG).show();
        else
            Toast.makeText(context,"打开微信失败", Toast.LENGTH_LONG).show();
        return res;
    }

    public boolean checkWXTimelineSupported(){
        // getWXAppSupportAPI gives the API level of the installed client; any level below the
        // SDK's timeline constant is rejected with a Toast.
        int wxSdkVersion = mWXApi.getWXAppSupportAPI();
        if(wxSdkVersion < TIMELINE_SUPPORTED_VERSION) {
    		Toast.makeText(context, "当前微信版本，不支持分享到朋友圈！", Toast.LENGTH_LONG).show();
        	return false;
        }
        return true;
    }
    public boolean checkWXPaySupported(){
        // Same pattern as the timeline check, against the SDK's payment support level.
        boolean supported = mWXApi.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.PAY_SUPPORTED_SDK_INT;
        if(!supported) {
            Toast.makeText(context, "当前微信版本，不支持微信支付！", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
    /**
     * 分享
     */
    public boolean shareMethod(ShareContent _content) {
        if(_content == null) return false;
		boolean res = false;
    	try {
            // Any share way without a case leaves res false, so nothing is sent.
            switch (_content.getShareWay()) {
                case WECHAT_SHARE_WAY_TEXT:
                    res = shareText(_content);
                    break;
                case WECHAT_SHARE_WAY_PICTURE:
                    res = sharePicture(_content);
                    break;
                case WECHAT_SHARE_WAY_WEBPAGE:
                    res = shareWebPage(_content);
                    break;
                case WECHAT_SHARE_WAY_MUSIC:
                    res = shareMusic(_content);
                    break;
                case WECHAT_SHARE_WAY_VIDEO:
                    res = shareVideo(_content);
                    break;
                case WECHAT_SHARE_WAY_APP:
                    res = shareAppData(_content);
                    break;
                case WECHAT_SHARE_WAY_EMOJI:
                    res = shareEmoji(_content);
                    break;
            }
        }
        catch (Exception ex) {
    		// Any exception thrown while building or sending a share ends here and is reported as
    		// false.
    		Log.e(ex.getMessage(),"shareMethod: ");
    	}
    	return  res;
    }
    private String buildTransaction(final String type) {
        // Appends the current milliseconds to the type, e.g. "textshare" becomes "textshare" plus
        // the millis digits; a null type gives the bare millis.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    // 文本
    private boolean shareText(ShareContent _content){
        if(_content == null) return false;
		WXTextObject textObject = new WXTextObject();
		// The same text fills both the text object and the message description.
		textObject.text = _content.getContent();
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObject;
		msg.title=_content.getTitle();
		msg.description =_content.getContent();


		//分享信息
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("textshare");
        req.message = msg;
        // scene comes from getShareType() and selects where WeChat delivers the message, such as a
        // chat or the timeline.
        req.scene =_content.getShareType();
        return  mWXApi.sendReq(req);
    }
    // 图片
    private boolean sharePicture(ShareContent _content) {
        if(_content == null) return false;

		Bitmap bmp=null;
        // A resource id of -1 or 0 means none was given; the bitmap then comes from a local file
        // if the filename is non-blank, otherwise from the URL.
        int resourceID = _content.getPictureResource();
        if(resourceID == -1 || resourceID == 0) {
            if(!CommonMethodHelper.IsEmptyOrWhite(_content.getFilename()))
                bmp= ImageUtil.getLocalBitmap(_content.getFilename());
            else
                bmp = ImageUtil.getImage(_content.getURL());
        }
        else
            bmp = BitmapFactory.decodeResource(context.getResources(), resourceID); //加载图片资源
        WXImageObject imgObj = new WXImageObject(bmp);
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;//设置图片

        msg.title=_content.getTitle();
        msg.description =_content.getContent();

		// Thumbnail failures are logged and swallowed, so the image is still sent, only without
		// thumbData.
		if(bmp!=null) {
			try {
		        msg.thumbData = Util.bmpToByteArray(GetValidthumbBmp(bmp), true); // 设置缩略图
			} catch (Exception e) {
				CustomLogManager.LogWrite(e);
			}

		}

		//构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();

        //transaction字段用于唯一标识一个请求
        req.transaction = buildTransaction("imgshareappdata");
        req.message = msg;
        req.scene=_content.getShareType();
        return  mWXApi.sendReq(req);
    }
    // 音乐
    private boolean shareMusic(ShareContent _content) {
        if(_content == null) return false;

		//初始化一个WXMusicObject，填写url
		WXMusicObject music = new WXMusicObject();

        music.musicUrl = _content.getURL();

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = music;
        msg.title=_content.getTitle();
        msg.description =_content.getContent();


        try {
            int resourceID = _content.getPictureResource();  //缩略图
            Bitmap bmp;
            if(resourceID == -1 || resourceID == 0){
                // Without a resource id the thumbnail is read from ImagePath joined with the
                // filename; decodeFile returns null for a missing or undecodable file, which skips
                // the thumbnail.
                bmp = BitmapFactory.decodeFile(ImagePath + File.separator + _content.getFilename());
            }
            else
                bmp = BitmapFactory.decodeResource(context.getResources(), resourceID); //加载图片资源

            if(bmp!=null) {
                msg.thumbData = Util.bmpToByteArray(GetValidthumbBmp(bmp), true); // 设置缩略图
            }
        } catch (Exception e) {
            CustomLogManager.LogWrite(e);
        }

		//构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();

        //transaction字段用于唯一标识一个请求
        req.transaction = buildTransaction("music"); // transaction字段用于唯一标识一个请求(必须在所有请求种唯一)
        req.message = msg;
        req.scene=_content.getShareType();
		//调用api接口发送数据到微信
        return  mWXApi.sendReq(req);

    }
    // 视频
    private boolean shareVideo(ShareContent _content) {
        if(_content == null) return false;

		//初始化WXVideoObject，填写url
		WXVideoObject video = new WXVideoObject();

        video.videoUrl = _content.getURL();

		//用 WXVideoObject 对象初始化一个 WXMediaMessage 对象
		WXMediaMessage msg = new WXMediaMessage(video);
        msg.title=_content.getTitle();
        msg.description =_content.getContent();

        // Same thumbnail lookup as shareMusic: resource id if set, otherwise the file under
        // ImagePath, errors logged and ignored.
        try {
            int resourceID = _content.getPictureResource();  //缩略图
            Bitmap bmp;
            if(resourceID == -1 || resourceID == 0){
                bmp = BitmapFactory.decodeFile(ImagePath + File.separator + _content.getFilename());
            }
            else
                bmp = BitmapFactory.decodeResource(context.getResources(), resourceID); //加载图片资源

            if(bmp!=null) {
                msg.thumbData = Util.bmpToByteArray(GetValidthumbBmp(bmp), true); // 设置缩略图
            }
        } catch (Exception e) {
            CustomLogManager.LogWrite(e);
        }

		//构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();

        //transaction字段用于唯一标识一个请求
        req.transaction = buildTransaction("video"); // transaction字段用于唯一标识一个请求(必须在所有请求种唯一)
        req.message = msg;
        req.scene=_content.getShareType();
		//调用api接口发送数据到微信
        return  mWXApi.sendReq(req);
    }

    // 链接
    private boolean shareWebPage(ShareContent _content) {
        if(_content == null) return false;
		//初始化WXWebpageObject，填写url
		WXWebpageObject webpage = new WXWebpageObject();

            webpage.webpageUrl = _content.getURL();

		//用 WXWebpageObject 对象初始化一个 WXMediaMessage 对象
		WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title=_content.getTitle();
        msg.description =_content.getContent();

        // Same thumbnail lookup as shareMusic, so a web page link is still shared when no image is
        // found.
        try {
            int resourceID = _content.getPictureResource();  //缩略图
            Bitmap bmp;
            if(resourceID == -1 || resourceID == 0){
                bmp = BitmapFactory.decodeFile(ImagePath + File.separator + _content.getFilename());
            }
            else
                bmp = BitmapFactory.decodeResource(context.getResources(), resourceID); //加载图片资源

            if(bmp!=null) {
                msg.thumbData = Util.bmpToByteArray(GetValidthumbBmp(bmp), true); // 设置缩略图
            }
        } catch (Exception e) {
            CustomLogManager.LogWrite(e);
        }

		//构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();

        //transaction字段用于唯一标识一个请求
        req.transaction = buildTransaction("webpage"); // transaction字段用于唯一标识一个请求(必须在所有请求种唯一)
        req.message = msg;
        req.scene=_content.getShareType();
		//调用api接口发送数据到微信
        return  mWXApi.sendReq(req);
    }
	// 逐步缩小缩略图，直到压缩后大小在约16k以内；无法满足时返回null
	private Bitmap GetValidthumbBmp(Bitmap bmp){
		if(bmp==null)
			return null;
		Bitmap thumbBmp = null;
        // Tries edges 150, 140, 130 and so on down to 10 px, fifteen sizes in all; once curWidth
        // reaches 0 the loop ends and null is returned.
        int curWidth = THUMB_SIZE;
        while(curWidth > 0) {
            // Scales to a square, so a 300x200 source becomes 150x150 and its aspect ratio is not
            // kept.
            thumbBmp = Bitmap.createScaledBitmap(bmp, curWidth, curWidth, true);
            byte[] b = Util.bmpToByteArray(thumbBmp, true);
            // Integer division puts the limit at 33 * 512 = 16896 bytes: 16895 bytes gives 32 and
            // is accepted, 17000 bytes gives 33 and shrinks the edge.
            if(b.length / 512 > 32) {
                curWidth = curWidth - THUMB_SIZE / 15;
                // The rejected thumbnail is recycled before the next, smaller attempt, so only the
                // accepted one stays alive.
                thumbBmp.recycle();
            }
            else {
            	if(thumbBmp.isRecycled())
            		thumbBmp = Bitmap.createScaledBitmap(bmp, curWidth, curWidth, true);

                return thumbBmp;
            }
        }
        return null;
	}
    // 应用数据分享
    private boolean shareAppData(ShareContent _content) {
        if(_content == null) return false;
        WXAppExtendObject appdata = new WXAppExtendObject();
        // extInfo is the same fixed string for every share; only title and description come from
        // the content.
        appdata.extInfo= "this is test info";

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = appdata;
        msg.title=_content.getTitle();
        msg.description =_content.getContent();

        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();

        //transaction字段用于唯一标识一个请求
        req.transaction = buildTransaction("appdata");
        req.message = msg;
        req.scene=_content.getShareType();
		//调用api接口发送数据到微信
        return  mWXApi.sendReq(req);
    }

    // 动态表情
    private boolean shareEmoji(ShareContent _content) {
        if(_content == null) return false;

        // Both paths name the same file: it is passed as the emoji path, and its whole contents
        // are read as thumbData.
        final String emojiPath = ImagePath + File.separator + _content.getFilename();
        final String filePath = ImagePath + File.separator + _content.getFilename();

    	//初始化 WXEmojiObject，填写本地路径
		WXEmojiObject emoji = new WXEmojiObject();
        emoji.emojiPath = emojiPath;

		//用 WXEmojiObject 对象初始化一个 WXMediaMessage 对象
		WXMediaMessage msg = new WXMediaMessage(emoji);
        msg.title=_content.getTitle();
        msg.description =_content.getContent();
        // 缩略图
        msg.thumbData = Util.readFromFile(filePath, 0, (int) new File(filePath).length());

		//构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();

        //transaction字段用于唯一标识一个请求
        req.transaction = buildTransaction("emoji"); // transaction字段用于唯一标识一个请求(必须在所有请求种唯一)
        req.message = msg;
        req.scene=_content.getShareType();
		//调用api接口发送数据到微信
        return  mWXApi.sendReq(req);
    }
    /**
     * 微信支付
     */
    public boolean PayRequest(WXPayRequest _data) {
        if(_data==null)
            return false;
        PayReq request = new PayReq();
        // appId always comes from WXManagerConstant and the other fields are copied unchanged from
        // the caller's WXPayRequest; nothing is validated or re-signed here.
        request.appId = WXManagerConstant.APP_Id;
        request.partnerId = _data.getPartnerid();
        request.prepayId= _data.getPrepayid();
        request.packageValue = _data.getPackageStr();
        request.nonceStr= _data.getNoncestr();
        request.timeStamp= _data.getTimestamp();
        request.sign= _data.getSign();
        // The boolean reflects sendReq, not the outcome of the payment.
        return  mWXApi.sendReq(request);
    }

    /**
     * Builds the signature string from every entry whose value is non-null and non-blank; e.g.
     * {b=2, a=1, c=""} with key K gives "a=1&b=2&key=K", which is then hashed.
     */
    private String getSign(Map<String, Object> map, String _key) {
        ArrayList<String> attributes = new ArrayList<String>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if(value != null && (!CommonMethodHelper.IsEmptyOrWhite(value.toString())))
                attributes.add(entry.getKey() + "=" + entry.getValue() + "&");
        }

        int size = attributes.size();
        String[] array = attributes.toArray(new String[size]);
        // Sorting makes the result independent of the map's iteration order; the order ignores
        // case, so "B=" sorts between "a=" and "c=".
        Arrays.sort(array, String.CASE_INSENSITIVE_ORDER);
        StringBuilder sb = new StringBuilder();
        for (String item : array) {
            sb.append(item);
        }
        String result = sb.toString();
        System.out.println(result);
        // Each pair already ends in "&", so the key follows directly without another separator.
        result += "key=" + _key;
        // 生成的签名结果
        result = MD5.MD5Encode(result).toUpperCase();
        return result;
    }

    /**
     * Returns _count characters, each drawn independently from the 62 letters and digits; a count
     * of 0 gives an empty string.
     */
    private String Create_nonce_str(int _count) {
        String nonce_str = "";  //随机产生的字符串
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        for (int i = 0; i < _count; i++) {
            nonce_str += chars.charAt(new Random().nextInt(chars.length()));
        }

        return nonce_str;
    }

    public void wxLogin() {
        // The SDK's own check, so that a missing WeChat gets this branch's one Toast.
        if(!mWXApi.isWXAppInstalled() )
            Toast.makeText(context, "没有安装微信", Toast.LENGTH_LONG).show();
        else {
            SendAuth.Req req = new SendAuth.Req();
            // snsapi_userinfo asks the user to authorize access to their profile, not only a
            // silent login.
            req.scope = "snsapi_userinfo";
            // state is echoed back with the authorization response, so the reply can be matched to
            // this request.
            req.state = WXManagerConstant.authRequestContent;
            // The return value of sendReq is ignored, so a failed send gives no feedback here.
            mWXApi.sendReq(req);
        }
    }
}
