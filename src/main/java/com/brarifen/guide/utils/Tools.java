/*
 * Static helpers used across the app: connectivity checks, phone-number validation, a
 * month-shifting date formatter, a non-cancelable loading dialog, a fire-and-forget location
 * upload through HttpUtils, image download and JPEG saving, and parsing of JSON replies from the
 * server. The methods share no state and take everything they need as arguments. Those given a
 * Context use it for system services or resources.
 */
package com.brarifen.guide.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brarifen.guide.R;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;

public class Tools {
	/**
     * 没有可用的Context，始终返回false
     *
     * @return
     */
    public static boolean netWorkAvailable() {
    	Context context = null;
    	if (context != null) {
    		ConnectivityManager mConnectivityManager = (ConnectivityManager) context
    				.getSystemService(Context.CONNECTIVITY_SERVICE);
    		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
    		if (mNetworkInfo != null) {
    			return mNetworkInfo.isAvailable();
    		}
    	}
    	return false;
    }
    
    /**
     * 检查网络 返回true 有网络 返回false 无网络
     *
     * @param context
     * @return
     */
    public static boolean netWorkAvailable(Context context) {
    	// Returns true only when a non-null context reports an active network that is available;
    	// no active network or a null context gives false.
    	if (context != null) {
    		ConnectivityManager mConnectivityManager = (ConnectivityManager) context
    		.getSystemService(Context.CONNECTIVITY_SERVICE);
    		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
    		if (mNetworkInfo != null) {
    			return mNetworkInfo.isAvailable();
    		}
    	}
    	return false;
    }
    
    //检查网络状态
    public static boolean checkNetWork(Context context) {
        // Unlike netWorkAvailable, this throws on a null context, and when no network is available
        // it also shows the network_error toast.
        boolean result = true;
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo == null || !mNetworkInfo.isAvailable()) {
            Toast.makeText(context, R.string.network_error, Toast.LENGTH_LONG).show();
            result = false;
        }
        return result;
    }

	
	public static boolean isMobile(String s){
		// Requires exactly 11 characters: a 1, one character from the bracket class, then nine
		// digits; s must not be null, or matcher throws.
		Pattern p = Pattern.compile("^[1][3,4,5,8][0-9]{9}$");  
		Matcher m = p.matcher(s);  
		return m.matches(); 
	}
	
	/**
	 * 将日期中的月份加1并格式化
	 * @param day
	 * @return
	 */
	public static String getDay(String day){
		String selectDates = "";
		// The input needs at least two dashes or the substring calls throw; only the text between
		// the first and last dash is treated as the month.
		int f = day.indexOf("-");
		int l = day.lastIndexOf("-");
		
		String y = day.substring(0, f + 1);
		String m = day.substring(f + 1, l);
		String d = day.substring(l);
		
		// The month is raised by one and padded to two digits, so a middle field of 4 becomes 05
		// and 11 becomes 12; the day part keeps its leading dash, and the result always ends with
		// a comma.
		int mm = Integer.parseInt(m);
		mm += 1;
		
		if(mm < 10)
			y += "0" + mm;
		else
			y += mm;
		selectDates += y + d + ",";
		return selectDates;
	}
	
	
	
	
	/**
	 * The returned dialog cannot be dismissed with the back key, so the caller must dismiss it
	 * itself.
	 */
	public static Dialog createLoadingDialog(Context context) {  
	       
        LayoutInflater inflater = LayoutInflater.from(context);  
        View v = inflater.inflate(R.layout.loading, null);// 得到加载view  
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局  
         
        Dialog loadingDialog = new Dialog(context, R.style.loadingDialog);// 创建自定义样式dialog  
       
        loadingDialog.setCancelable(false);// 不可以用“返回键”取消  
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(  
                LinearLayout.LayoutParams.MATCH_PARENT,  
                LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局  
        return loadingDialog;  
  
    }
    
    public static void httpLocation(final int guideId, final double lat, final double lng) {
		// A guideId of 0, which UserKeeper.getGuideId returns when no user is stored, skips the
		// upload.
		if (guideId == 0) {
			return;
		}
		// The coordinates are appended with Java's default double formatting, and every callback
		// is empty, so both failures and the response are ignored.
		HttpUtils.httpGet(Constants.URL_LOCATION + "?guideId=" + guideId
				+ "&lat=" + lat + "&lng=" + lng, new HttpUtils.CallBack() {

					@Override
					public void onTimeOut() {

					}

					@Override
					public void onStart() {

					}

					@Override
					public void onNetError() {

					}

					@Override
					public void onFinish(String s) {

					}
				});
	}
    
    /**
     * Only a 200 response is read into bytes; any other status returns null.
     */
    public static byte[] getImage(String path) throws Exception{    
        URL url = new URL(path);    
        HttpURLConnection conn =(HttpURLConnection)url.openConnection();    
        conn.setConnectTimeout(5 * 1000);    
        conn.setRequestMethod("GET");
        InputStream inStream = conn.getInputStream();//通过输入流获取图片数据    
         
        byte[] data = null;
         
        if(conn.getResponseCode() == 200)    
            data = readStream(inStream);//得到图片的二进制数据  
         
        return data;
         
    }
     
    /**
     * Returns null for any status other than 200; a returned stream is still open and the caller
     * must close it.
     */
    public static InputStream getImageStream(String path) throws Exception{    
        URL url = new URL(path);    
        HttpURLConnection conn =(HttpURLConnection)url.openConnection();    
        conn.setConnectTimeout(5 * 1000);    
        conn.setRequestMethod("GET");   
        InputStream inStream = null;   
        if(conn.getResponseCode() == 200)    
            inStream = conn.getInputStream();//得到图片的输入流  
         
        return inStream;   
    } 
     
    /**
     * Copies the input in 1024-byte chunks until end of stream and then closes it, so callers
     * cannot reuse the stream.
     */
    public static byte[] readStream(InputStream inStream) throws Exception{    
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();    
        byte[] buffer = new byte[1024];    
        int len = -1;    
        while( (len = inStream.read(buffer)) != -1){    
            outStream.write(buffer, 0, len);    
        }    
        outStream.close();    
        inStream.close();    
        return outStream.toByteArray();    
    }
    
    public static void saveFile(Bitmap bm, String ALBUM_PATH, String fileName) throws IOException {
		File dirFile = new File(ALBUM_PATH);
		// mkdir creates only the last directory level, so the parent must already exist.
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}
		// The path is plain concatenation, so ALBUM_PATH must end with a separator, as the result
		// of getAlbumStorageDir does.
		File myCaptureFile = new File(ALBUM_PATH + fileName);
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myCaptureFile));
		// Writes a JPEG at quality 80, overwriting any existing file with the same name.
		bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		bos.flush();
		bos.close();
	}
    
    public static String getAlbumStorageDir(Context context){
		// Prefers the app's own pictures directory and falls back to the external storage root
		// when that is unavailable; the returned path always ends with a slash.
		File f = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if(f == null)
			f = Environment.getExternalStorageDirectory();
		// Make sure the Pictures directory exists.
		if(!f.exists())
			f.mkdirs();
		return f.getPath() + "/";
	}
    
    /**
	 * 读取map
	 * @param result
	 * @return
	 */
	public static Map<String, Object> readMap(Context context, String result){
		try{
			// Blank input returns null without parsing.
			if(StringUtils.isBlank(result)) return null;
			ObjectMapper objectMapper = new ObjectMapper();
			Map<String, Object> m = (Map<String, Object>)objectMapper.readValue(result, Map.class);
			if(m != null){
				// A reply with no ret key throws NullPointerException here, which the catch turns
				// into null. A ret of 1 shows the saturday toast and also returns null, so callers
				// get a map only when parsing succeeds and ret is present and not 1.
				String ret = m.get("ret").toString();
				if("1".equals(ret)){
					Toast.makeText(context, R.string.saturday, Toast.LENGTH_LONG).show();
					return null;
				}
			}
			return m;
		}catch(Exception e){
			return null;
		}
	}
}
