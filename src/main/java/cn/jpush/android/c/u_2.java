/*
 * Collects every package reported by the package manager into a JSON array, one object per package
 * holding its label, package name, version name and version code. Method a first copies each
 * PackageInfo into an m holder, then writes each holder as a JSONObject. The object keys come from
 * the four-entry table that the static initializer fills once, when the class loads, so a always
 * sees a complete table.
 */
package cn.jpush.android.c;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class u_2 {

	/**
	 * Holds the four JSON keys. a reads slots 2, 1, 0 and 3 for the label, package name, version
	 * name and version code.
	 */
	private static final String[] strings;
	
	// Decodes the obfuscated string table with a rotating XOR key
	static {
		String[] s = new String[4];
		String encrypted = "";
		int index = -1;
		String[] array = s;
		int l = 0;
		outer:
		while (true) {
			char[] chars = encrypted.toCharArray();
			int length = chars.length;
			int j;
			int i;
			if (length <= 1) {
				j = 0;
				i = 0;
			} else {
				j = 0;
				i = 1;
			}
			while (true) {
				if (i == 0) {
					int current = j;
					char[] currentArray = chars;
					while (true) {
						char c = currentArray[j];
						int key;
						// The key repeats every five characters; position 7 gives 7 % 5 = 2, so
						// key 46.
						switch (current % 5) {
						case 0:
							key = 125;
							break;
						case 1:
							key = 18;
							break;
						case 2:
							key = 46;
							break;
						case 3:
							key = 114;
							break;
						default:
							key = 1;
							break;
						}
						currentArray[j] = (char) (key ^ c);
						j = current + 1;
						if (length != 0) {
							break;
						}
						currentArray = chars;
						current = j;
						j = length;
					}
					i = 1;
					continue;
				}
				if (length <= j) {
					String str = new String(chars).intern();
					// The state starts at -1. The default case fills slot 0, then cases 0, 1 and 2
					// fill slots 1, 2 and 3 in turn, and case 2 ends the loop.
					switch (index) {
					case 0:
						array[l] = str;
						encrypted = "";
						l = 2;
						array = s;
						index = 1;
						continue outer;
					case 1:
						array[l] = str;
						l = 3;
						array = s;
						encrypted = "";
						index = 2;
						continue outer;
					case 2:
						array[l] = str;
						// The table is published only after all four slots are set.
						strings = s;
						break outer;
					default:
						array[l] = str;
						encrypted = "";
						l = 1;
						array = s;
						index = 0;
						continue outer;
					}
				}
				i = 0;
			}
		}
	}

	public static JSONArray a(Context context) {
		ArrayList<m> packages = new ArrayList<m>();
		List<PackageInfo> installed = context.getPackageManager()
				.getInstalledPackages(0);
		for (int i = 0;; i++) {
			if (i >= installed.size()) {
				break;
			}
			PackageInfo info = installed.get(i);
			m item = new m();
			item.a = info.applicationInfo.loadLabel(
					context.getPackageManager()).toString();
			item.b = info.packageName;
			item.c = info.versionName;
			// The version code is an int, so it is stored as a JSON number rather than a string.
			item.d = info.versionCode;
			packages.add(item);
		}
		JSONArray array = new JSONArray();
		try {
			Iterator<m> iterator = packages.iterator();
			while (true) {
				if (!iterator.hasNext()) {
					return array;
				}
				m item = iterator.next();
				JSONObject object = new JSONObject();
				object.put(strings[2], item.a);
				object.put(strings[1], item.b);
				object.put(strings[0], item.c);
				object.put(strings[3], item.d);
				array.put(object);
			}
		} catch (JSONException e) {
		}
		return array;
	}
}
