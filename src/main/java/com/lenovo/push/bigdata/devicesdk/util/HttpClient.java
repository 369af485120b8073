/*
 * Sends HTTP/1.0 requests through the Apache fluent API and returns the response body as a string.
 * doPost puts the parameters in a URL-encoded form body, while doGet puts them in the query
 * string. Both treat a status code of 300 or more as a failure and throw HttpResponseException
 * with that code and its reason phrase.
 */
package com.lenovo.push.bigdata.devicesdk.util;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.util.EntityUtils;

public class HttpClient {
	public static String doPost(String url,List<NameValuePair> formParams) throws URISyntaxException, ClientProtocolException, IOException{
		Request request = Request.Post(url).version(HttpVersion.HTTP_1_0);
		// Parameter names and values are percent-encoded as UTF-8 in the form body.
		HttpEntity entity = new UrlEncodedFormEntity(formParams,"UTF-8");
		Response response = request.body(entity).execute();
		
		HttpResponse httpResponse = response.returnResponse();
		
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		// Redirects count as failures too: a 302 throws here, while a 204 falls through to body
		// reading.
		if (statusCode >= 300) {
			throw new HttpResponseException(statusCode, httpResponse.getStatusLine().getReasonPhrase());
		}
		
		// UTF-8 is only the fallback charset, used when the response's Content-Type declares none.
		return EntityUtils.toString(httpResponse.getEntity(), Consts.UTF_8);
	}
	
	public static String doGet(String url,List<NameValuePair> formParams) throws URISyntaxException, ClientProtocolException, IOException{
	    // The parameters become the request's query string.
	    URI uri = new  URIBuilder(url).setParameters(formParams).build();
		Request request = Request.Get(uri).version(HttpVersion.HTTP_1_0);
		Response response = request.execute();
		
		HttpResponse httpResponse = response.returnResponse();
		
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		// This uses the same 300-or-above failure rule as doPost.
		if (statusCode >= 300) {
			throw new HttpResponseException(statusCode, httpResponse.getStatusLine().getReasonPhrase());
		}
		
		return EntityUtils.toString(httpResponse.getEntity(), Consts.UTF_8);
	}

}
