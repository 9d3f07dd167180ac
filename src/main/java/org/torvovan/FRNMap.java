/*
 * A string-to-string map that reads and writes a flat tag markup, where each entry is written as
 * <K>value</K> with a one- or two-letter uppercase key, and that crosses process boundaries as a
 * Parcel by carrying that markup as one string.
 */
package org.torvovan;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FRNMap extends HashMap<String,String> implements Parcelable {

	private static final long serialVersionUID = 1L;

	/**
	 * The backreference makes a closing tag match only its own opening tag, and the lazy group
	 * stops the value at the first such closing tag.
	 */
	private static final Pattern    node  = Pattern.compile("<([A-Z]{1,2})>(.*?)</\\1>");

	public FRNMap() {}

	public FRNMap(String s) {
		parse(s);
	}

	public static final Parcelable.Creator<FRNMap> CREATOR
	= new Parcelable.Creator<FRNMap>() {
		public FRNMap createFromParcel(Parcel in) {
			return new FRNMap(in.readString());
		}

		public FRNMap[] newArray(int size) {
			return new FRNMap[size];
		}
	};

	public void parse(String s) {
		Matcher m = node.matcher(s);

		while(m.find()) {
			// A repeated key overwrites the earlier value, so the last occurrence wins.
			put(m.group(1),m.group(2));		
		}
	}

	public String format() {
		String r = "";
		// The output order is the HashMap's iteration order, which is not the insertion order.
		for(Map.Entry<String, String> e : entrySet()) {
			r += String.format("<%s>%s</%s>",e.getKey(),e.getValue(),e.getKey());
		}
		return r;
	}

	public String format(String... params) {
		String r= "";
		for(String key : params){
			// A requested key that is absent is written as the text "null" between its tags.
			r += String.format("<%s>%s</%s>",key,get(key),key);
		}
		return r;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(format());
	}

	public FRNMap(Parcel in) {
		parse(in.readString());
	}
}
