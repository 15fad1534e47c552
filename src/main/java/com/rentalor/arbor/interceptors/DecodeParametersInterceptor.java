/*
 * Before the standard parameter binding runs, URL-decodes the first value of the scanFile
 * parameter as UTF-8, so a%20b.txt is bound as a b.txt.
 */
package com.rentalor.arbor.interceptors;

import com.opensymphony.xwork2.interceptor.ParametersInterceptor;
import com.opensymphony.xwork2.util.ValueStack;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

public class DecodeParametersInterceptor extends ParametersInterceptor {

	private static final long serialVersionUID = 1L;

	@Override
	protected void setParameters(final Object action, final ValueStack stack, final Map<String, Object> params) {

		if (params.get("scanFile") != null) {

			try {
				String[] tempArray = (String[])params.get("scanFile");
				
				// Only element 0 is decoded, and an empty array passes on unchanged.
				if(tempArray.length > 0) {
				
					tempArray[0] = URLDecoder.decode(tempArray[0], "UTF-8");
				}
				
				params.put("scanFile", tempArray);
			}
			catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}
		}

		// Runs after decoding, so the action receives the decoded value.
		super.setParameters(action, stack, params);

	}
}
