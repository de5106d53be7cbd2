/*
 * Wraps one shared Apache HttpClient for GET and form-encoded POST requests that return the
 * response body as a string. The blocking methods run on the calling thread and return null for
 * any status other than 200. The callback variants wrap them in an AsyncTask so the request runs
 * in the background and the CallBack learns the outcome on the main thread. Every caller shares
 * the same lazily built client and its pool of connections.
 */
package com.brarifen.guide.utils;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpUtils {
	/**
	 * 编码格式。发送编码格式统一用UTF-8
	 **/
	private static final String http_content_encoding = "utf-8";
	/**
	 * 最大连接数
	 **/
	private static final int max_total_connections = 10;
	/**
	 * 服务器连接超时时间－毫秒
	 **/
	private static final int connection_timeout = 2000;
	/**
	 * 服务器数据传输超时时间－毫秒
	 **/
	private static final int so_timeout = 4000;
	/**
	 * 从连接池中获取连接的超时时间－毫秒
	 **/
	private static final int timeout = 1000;
	
	/**
	 * HTTP客户端。
	 */
	private static HttpClient httpClient;
	
	/**
	 * 创建HttpClient实例。
	 * 
	 * @return HttpClient 实例
	 */
	private static synchronized HttpClient getInstance() {
		// Builds the single client on first use; the method is synchronized so two threads
		// arriving together cannot each create one.
		if (httpClient == null) {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, http_content_encoding);
			// With expect-continue on, a POST first sends its headers and waits for the server's
			// go-ahead before sending the body.
			HttpProtocolParams
				.setUseExpectContinue(params, true);
			// At most 10 pooled connections. A request that cannot get one within the 1000 ms pool
			// timeout fails with ConnectionPoolTimeoutException, and the 2000 ms connect and 4000
			// ms read timeouts follow.
			ConnManagerParams.setMaxTotalConnections(params,
					max_total_connections);
			ConnManagerParams.setTimeout(params, timeout);
			HttpConnectionParams.setConnectionTimeout(params,
					connection_timeout);
			HttpConnectionParams.setSoTimeout(params, so_timeout);

			SchemeRegistry schReg = new SchemeRegistry();
			schReg.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schReg.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));

			// The thread-safe manager lets concurrent AsyncTasks share the single client.
			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
					params, schReg);

			httpClient = new DefaultHttpClient(conMgr, params);
		}
		return httpClient;
	}
	
	/**
	 * POST请求
	 * @param uri
	 * @param params
	 * @return
	 * @throws ConnectionPoolTimeoutException
	 * @throws ConnectTimeoutException
	 * @throws SocketTimeoutException
	 * @throws IOException
	 */
	private static String httpPost(String uri, List<NameValuePair> params) throws ConnectionPoolTimeoutException, ConnectTimeoutException, SocketTimeoutException, IOException{
		HttpClient httpClient = getInstance();
		HttpPost post = new HttpPost(uri);
		// With null params the POST is sent without a body.
		if (params!=null) {
			post.setEntity(new UrlEncodedFormEntity(params, http_content_encoding));
		}
		HttpResponse response = httpClient.execute(post);
		// A non-200 status returns null instead of throwing, so callers must handle null; abort
		// ends the request so its connection is not left occupied.
		if(response.getStatusLine().getStatusCode() != 200){
			post.abort();
			return null;
		}
		
		HttpEntity entity = response.getEntity();
		String s = EntityUtils.toString(entity);
		// Aborting once the body is fully read frees the connection for the next request.
		post.abort();
		return s;
	}
	
	/**
	 * GET请求
	 * @param uri
	 * @return
	 * @throws ConnectionPoolTimeoutException
	 * @throws ConnectTimeoutException
	 * @throws SocketTimeoutException
	 * @throws IOException
	 */
	public static String httpGet(String uri) throws ConnectionPoolTimeoutException, ConnectTimeoutException, SocketTimeoutException, IOException{
		HttpClient httpClient = getInstance();
		HttpGet get = new HttpGet(uri);
		HttpResponse response = httpClient.execute(get);
		
		if(response.getStatusLine().getStatusCode() != 200){
			get.abort();
			return null;
		}
		
		HttpEntity entity = response.getEntity();
		String s = EntityUtils.toString(entity);
		get.abort();
		return s;
	}
	
	/**
	 * POST 异步请求，结果通过回调返回
	 * @param uri
	 * @param params
	 * @param callBack
	 */
	public static void httpPost(final String uri, final List<NameValuePair> params, final CallBack callBack){
		// onStart runs synchronously on the caller's thread before anything else.
		callBack.onStart();
		// The background request starts only when Tools.netWorkAvailable() returns false;
		// otherwise onNetError is the only callback after onStart.
		if(Tools.netWorkAvailable()){
			callBack.onNetError();
			return;
		}
		new AsyncTask<Object, Void, String>(){
			protected String doInBackground(Object... p) {
				try{
					// All the declared timeout exceptions extend IOException, so every network
					// failure here becomes the sentinel "4".
					return httpPost(uri, params);
				}catch (IOException e) {
					return "4";
				}
			};

			protected void onPostExecute(String result) {
				// Runs on the main thread. A non-200 response arrives as null and is passed to
				// onFinish, not onTimeOut.
				if("4".equals(result))
					callBack.onTimeOut();
				else
					callBack.onFinish(result);
			};
		}.execute();
	}
	
	/**
	 * GET 异步请求
	 * @param uri
	 * @param callBack
	 */
	public static void httpGet(final String uri, final CallBack callBack){
		callBack.onStart();
		if(Tools.netWorkAvailable()){
			callBack.onNetError();
			return;
		}
		new AsyncTask<Object, Void, String>(){
			protected String doInBackground(Object... params) {
				// ConnectionPoolTimeoutException extends ConnectTimeoutException, so its catch
				// must come first; its empty body leaves the default code "1".
				String retMsg = "1";
				try {
					return httpGet(uri);
				} catch (ConnectionPoolTimeoutException e) {
		        } catch (ConnectTimeoutException e) {
					retMsg = "2";
				} catch (SocketTimeoutException e) {
					retMsg = "3";
				} catch (IOException e) {
					retMsg = "4";
				}
				return retMsg;
			};
			
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// All four codes map to onTimeOut, so callers cannot tell a pool timeout from a
				// read timeout; a non-200 response again reaches onFinish as null.
				if("1".equals(result) || "2".equals(result) || "3".equals(result) || "4".equals(result))
					callBack.onTimeOut();
				else
					callBack.onFinish(result);
			};
        }.execute();
	}
	
	/**
	 * onStart is called on the thread that starts the request, and the other three methods on the
	 * main thread from onPostExecute; each request then ends with one of onFinish, onTimeOut or
	 * onNetError.
	 */
	public interface CallBack{
		/**
		 * 请求开始
		 */
		public void onStart();
		/**
		 * 结束
		 * @param s
		 */
		public void onFinish(String s);
		/**
		 * 连接超时
		 */
		public void onTimeOut();
		
		/**
		 * 网络错误
		 */
		public void onNetError();
	}
}
